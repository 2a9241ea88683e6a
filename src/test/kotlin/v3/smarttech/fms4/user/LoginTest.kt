/*
 * Checks the login screen against the host's default data. It covers the version label, the drawer
 * header after sign-in, and the dialogs for an empty field, a wrong password and a service that
 * cannot be reached. It also checks how the keep-logged-in box decides whether the next start
 * signs in by itself. The host starts afresh before each test, and the TestHost helpers drive the
 * screens and wait for answers.
 */
package v3.smarttech.fms4.user

import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import v3.smarttech.fms4.user.TestHost.alertMessage
import v3.smarttech.fms4.user.TestHost.clickAlertButton
import v3.smarttech.fms4.user.TestHost.enterLogin
import v3.smarttech.fms4.user.TestHost.login
import v3.smarttech.fms4.user.TestHost.openDrawerItem
import v3.smarttech.fms4.user.TestHost.startLogin
import v3.smarttech.fms4.user.TestHost.waitFor
import v3.smarttech.fms4.user.TestHost.waitForNewAlert
import v3.smarttech.fms4.user.view.LoginActivity
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun start() = TestHost.start()

    @Test
    fun startShowsVersion() {
        assertEquals("App version: 1.1.1", startLogin().findViewById<TextView>(R.id.tvVersion).text.toString())
    }

    @Test
    fun loginFillsDrawerHeader() {
        val header = login("alice", "alice123").findViewById<NavigationView>(R.id.nvView).getHeaderView(0)
        assertEquals("alice", header.findViewById<TextView>(R.id.tvUsername).text.toString())
        assertEquals("WXY 1234", header.findViewById<TextView>(R.id.tvVehiclePlateNo).text.toString())
        assertEquals("Northwind Logistics", header.findViewById<TextView>(R.id.tvCompanyName).text.toString())
    }

    @Test
    fun emptyFieldAndWrongPasswordShowDialogs() {
        val activity = startLogin()
        enterLogin(activity, "alice", "")
        assertEquals("Username and Password cannot be empty.", alertMessage())
        enterLogin(activity, "alice", "wrong")
        // The wrong password needs the service's answer, so the test waits for an alert other than
        // the empty-field one still recorded.
        assertEquals("Invalid username or password.", waitForNewAlert("Username and Password cannot be empty."))
        // After a failed attempt the progress bar ends INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.pbLogin).visibility)
    }

    @Test
    fun unreachableServiceShowsItsError() {
        val address = System.getProperty("fms4.ws.url")
        // Port 0 gets a free port from the OS; the socket is closed at once, so nothing listens
        // there and the connection is refused.
        System.setProperty("fms4.ws.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        try {
            val activity = startLogin()
            enterLogin(activity, "alice", "alice123")
            // Only the exception's class name is matched, not the whole alert text.
            assertTrue(waitForNewAlert(null).contains("ConnectException"))
            assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.pbLogin).visibility)
        } finally {
            // Restored in finally, so later tests in the same JVM reach the service again.
            System.setProperty("fms4.ws.url", address)
        }
    }

    @Test
    fun keptLoginSignsInAtNextStart() {
        login("alice", "alice123", keepLoggedIn = true)
        val next = startLogin()
        // Passes once the new login screen starts an activity with no taps, from the saved login
        // alone.
        waitFor("the saved login to start MainActivity") { shadowOf(next).nextStartedActivity }
    }

    @Test
    fun uncheckedLoginClearsSavedOne() {
        login("alice", "alice123", keepLoggedIn = true)
        val next = startLogin()
        waitFor("the saved login to start MainActivity") { shadowOf(next).nextStartedActivity }
        // Signing in with the box unchecked must clear the saved login, so the following start
        // stays on login.
        enterLogin(next, "alice", "alice123", keepLoggedIn = false)
        waitFor("MainActivity to start") { shadowOf(next).nextStartedActivity }
        assertStaysOnLogin(startLogin())
    }

    @Test
    fun logoutClearsSavedLoginAndOpensLogin() {
        val main = login("alice", "alice123", keepLoggedIn = true)
        openDrawerItem(main, R.id.nav_logout)
        main.findViewById<LinearLayout>(R.id.llLogout).performClick()
        assertEquals("Logout?", alertMessage())
        clickAlertButton(AlertDialog.BUTTON_POSITIVE)
        // The positive button leads back to LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertStaysOnLogin(startLogin())
    }

    private fun assertStaysOnLogin(activity: LoginActivity) {
        // Allows 1.5 s of real time for any saved-login answer; if nothing has started by then,
        // the screen counts as staying on login.
        TestHost.waitRealTime(Duration.ofMillis(1500))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
