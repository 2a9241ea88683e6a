package v3.smarttech.fms4.user

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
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
    fun start() {
        if (System.getProperty("fms4.ws.url") == null) {
            System.setProperty("fms4.ws.url", FmsUserAppController(File("stubs/data/fms4-data.json")).start())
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

    /** Moves the app's clock on, running what falls due. */
    fun passTime(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    fun startLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** Types the credentials into LoginActivity and presses Login. */
    fun enterLogin(activity: LoginActivity, username: String, password: String, keepLoggedIn: Boolean = false) {
        activity.findViewById<EditText>(R.id.etUsername).setText(username)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<CheckBox>(R.id.cbKeepMeLoggedIn).isChecked = keepLoggedIn
        activity.findViewById<View>(R.id.btnLogin).performClick()
    }

    /** Logs in through LoginActivity and opens the MainActivity that it starts. */
    fun login(username: String, password: String, keepLoggedIn: Boolean = false): MainActivity {
        val activity = startLogin()
        enterLogin(activity, username, password, keepLoggedIn)
        val intent = waitFor("MainActivity to start") { shadowOf(activity).nextStartedActivity }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }
}
