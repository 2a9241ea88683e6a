package v3.smarttech.fms4.user

import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stub.webservice.FmsUserAppController
import v3.smarttech.fms4.user.view.LoginActivity
import v3.smarttech.fms4.user.view.MainActivity
import java.io.File
import java.time.Duration

/**
 * What the device does for the app under Robolectric: Firebase's init provider at start, and the web
 * service, here its stand-in on loopback with the shipped data file.
 */
object TestHost {
    fun start(data: File = File("stubs/data/fms4-data.json")) {
        if (System.getProperty("fms4.ws.url") == null) {
            System.setProperty("fms4.ws.url", FmsUserAppController(data).start())
        }
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "v3.smarttech.fms4.user.firebaseinitprovider")
    }

    /** Runs the main looper until [value] gives something, as answers from the web service arrive. */
    fun <T> waitFor(what: String, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun waitRealTime(duration: Duration) {
        val until = System.currentTimeMillis() + duration.toMillis()
        waitFor("$duration to pass") { Unit.takeIf { System.currentTimeMillis() > until } }
    }

    /** Moves the app's clock on, running what falls due. */
    fun passTime(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    fun startLoginScreen(): ActivityController<LoginActivity> = Robolectric.buildActivity(LoginActivity::class.java).setup()

    fun startLogin(): LoginActivity = startLoginScreen().get()

    /** Types the credentials into LoginActivity and presses Login. */
    fun enterLogin(activity: LoginActivity, username: String, password: String, keepLoggedIn: Boolean = false) {
        activity.findViewById<EditText>(R.id.etUsername).setText(username)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<CheckBox>(R.id.cbKeepMeLoggedIn).isChecked = keepLoggedIn
        activity.findViewById<View>(R.id.btnLogin).performClick()
    }

    /**
     * Logs in through LoginActivity and opens the MainActivity that it starts, which leaves LoginActivity
     * stopped behind it. Like a person, it types only after the screen's saved-login check (half a second
     * after its start) has run.
     */
    fun login(username: String, password: String, keepLoggedIn: Boolean = false): MainActivity {
        val screen = startLoginScreen()
        waitRealTime(Duration.ofMillis(800))
        enterLogin(screen.get(), username, password, keepLoggedIn)
        val intent = waitFor("MainActivity to start") { shadowOf(screen.get()).nextStartedActivity }
        screen.pause().stop()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Taps a drawer item of MainActivity. */
    fun openDrawerItem(activity: MainActivity, itemId: Int) {
        activity.findViewById<NavigationView>(R.id.nvView).menu.performIdentifierAction(itemId, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks a range of days, as (year, month from 1, day), in the date picker that [fragments] shows. */
    fun pickRange(fragments: FragmentManager, from: Triple<Int, Int, Int>, to: Triple<Int, Int, Int>) {
        val picker = waitFor("the date picker") { fragments.findFragmentByTag("SOME_TAG") as DialogFragment? }
        val days = picker.requireView().descendants<DatePicker>()
        days[0].updateDate(from.first, from.second - 1, from.third)
        days[1].updateDate(to.first, to.second - 1, to.third)
        picker.requireView().descendants<Button>().last().performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A finger's tap on the middle of [view], given to its window: what lies there and takes touches gets it. */
    fun tap(view: View): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val (x, y) = at[0] + view.width / 2f to at[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        if (!view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))) return false
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))
        passTime(Duration.ofMillis(ViewConfiguration.getPressedStateDuration() + 1L))
        return true
    }

    /** Taps the word [text] shown in [root]. */
    fun tapWord(root: View, text: String) = assertTrue(tap(root.allViews().first { (it as? TextView)?.text?.toString() == text }))

    fun alertMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    fun clickAlertButton(which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for an alert with a message other than [before], and gives its message. */
    fun waitForNewAlert(before: String?): String = waitFor("an alert") { alertMessage()?.takeIf { it != before } }

    inline fun <reified T : View> View.descendants(): List<T> = allViews().filterIsInstance<T>()

    fun View.allViews(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: emptyList())
}
