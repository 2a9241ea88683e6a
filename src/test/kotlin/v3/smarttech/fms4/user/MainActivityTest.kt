/*
 * Checks MainActivity after sign-in. Each drawer item puts its fragment in flContent and sets the
 * title, and the settings profile row opens ProfileActivity with the account's details. A message
 * given to FcmService posts a notification and an alert over the screen in front. The helpers at
 * the end sign in, read the content fragment, build messages and drain the main looper after
 * delivery.
 */
package v3.smarttech.fms4.user

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import v3.smarttech.fms4.user.TestHost.login
import v3.smarttech.fms4.user.TestHost.openDrawerItem
import v3.smarttech.fms4.user.TestHost.startLogin
import v3.smarttech.fms4.user.services.FcmService
import v3.smarttech.fms4.user.view.FmsUserMapActivity
import v3.smarttech.fms4.user.view.LogoutActivity
import v3.smarttech.fms4.user.view.MainActivity
import v3.smarttech.fms4.user.view.ProfileActivity
import v3.smarttech.fms4.user.view.SettingsActivity
import v3.smarttech.fms4.user.view.TripActivity
import v3.smarttech.fms4.user.view.UserDashboardActivity
import v3.smarttech.fms4.user.view.VehicleActivity

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun start() = TestHost.start()

    @Test
    fun drawerItemsReplaceContentAndTitle() {
        val main = login("alice", "alice123")
        // The map fragment is the content straight after sign-in, before any item is chosen.
        assertTrue(content(main) is FmsUserMapActivity)
        val items = listOf(
            Triple(R.id.nav_dashboard, UserDashboardActivity::class.java, "Dashboard"),
            Triple(R.id.nav_trip, TripActivity::class.java, "Trip reports"),
            Triple(R.id.nav_vehicle, VehicleActivity::class.java, "Vehicle"),
            Triple(R.id.nav_setting, SettingsActivity::class.java, "Settings"),
            Triple(R.id.nav_logout, LogoutActivity::class.java, "Logout"),
            Triple(R.id.nav_map, FmsUserMapActivity::class.java, "Map"))
        // Map is last, so the loop also shows that an item can bring the first content back.
        for ((item, fragment, title) in items) {
            openDrawerItem(main, item)
            assertEquals(fragment, content(main)!!.javaClass)
            assertEquals(title, main.title.toString())
        }
    }

    @Test
    fun settingsOpenProfile() {
        assertEquals(listOf("alice", "Northwind Logistics", "012-3456789", "alice@northwind.test", "English"),
            profileOf("alice", "alice123", R.id.tvUsername, R.id.tvCompanyName, R.id.tvContactNumber, R.id.tvEmail, R.id.tvLanguage))
    }

    @Test
    fun profileShowsDashForBlankContactAndEmail() {
        // For this account the profile shows a dash in place of a blank contact number and a blank
        // email.
        assertEquals(listOf("-", "-"), profileOf("bob", "bob123", R.id.tvContactNumber, R.id.tvEmail))
    }

    @Test
    fun pushMessageNotifiesAndAlertsOpenScreen() {
        // Only the login screen is up, so the first alert shows over it.
        val loginScreen = TestHost.startLoginScreen()
        receive(message("Speeding", "WXY 1234 passed 110 km/h"))
        val notification = shadowOf(notifications()).allNotifications.single()
        assertEquals("Speeding", shadowOf(notification).contentTitle)
        assertEquals("WXY 1234 passed 110 km/h", shadowOf(notification).contentText)
        // The notification's tap intent opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals("WXY 1234 passed 110 km/h", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // With the login screen paused, the signed-in MainActivity is in front when the second
        // message arrives.
        loginScreen.pause()
        login("alice", "alice123")
        // Reset, so the latest dialog read next can only be the second message's.
        ShadowAlertDialog.reset()
        receive(message("Ignition", "CAR 3456 ignition on"))
        val alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Ignition", alert.title)
        assertEquals("CAR 3456 ignition on", alert.message)
    }

    @Test
    fun dataOnlyMessagePostsNothing() {
        startLogin()
        // Carries only a data entry and none of the notification keys.
        receive(RemoteMessage(Bundle().apply { putString("vehicle", "WXY 1234") }))
        assertTrue(shadowOf(notifications()).allNotifications.isEmpty())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    private fun content(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.flContent)

    private fun profileOf(username: String, password: String, vararg fields: Int): List<String> {
        val main = login(username, password)
        openDrawerItem(main, R.id.nav_setting)
        main.findViewById<FrameLayout>(R.id.flContent).findViewById<LinearLayout>(R.id.llProfile).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // Built from the started intent, so its extras reach ProfileActivity.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        // Texts come back in the order of the ids given.
        return fields.map { profile.findViewById<TextView>(it).text.toString() }
    }

    private fun message(title: String, body: String) = RemoteMessage(Bundle().apply {
        // These keys give the message its notification title and body; dataOnlyMessagePostsNothing
        // shows that without them nothing is posted.
        putString("gcm.n.e", "1")
        putString("gcm.n.title", title)
        putString("gcm.n.body", body)
    })

    private fun receive(message: RemoteMessage) {
        Robolectric.setupService(FcmService::class.java).onMessageReceived(message)
        // Idling the main looper runs the work the message posted, such as the alert, before the
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun notifications() =
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
