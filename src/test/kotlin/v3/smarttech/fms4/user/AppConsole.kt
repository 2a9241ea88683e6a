/*
 * Drives the app from a terminal. run starts the host with a data file and launches the login
 * screen. It then reads one command per line, applies it, lets a second of work settle, follows
 * screens that were started or finished, and prints the views of the screen in front. screens is a
 * stack whose last controller is the screen in front, and shown holds the views numbered in the
 * latest printout, so #n in a command means what was last printed. main runs this class through
 * JUnit with two Robolectric properties set and exits with 0 on success, 1 otherwise.
 */
package v3.smarttech.fms4.user

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import v3.smarttech.fms4.user.TestHost.allViews
import v3.smarttech.fms4.user.TestHost.passTime
import v3.smarttech.fms4.user.TestHost.tap
import v3.smarttech.fms4.user.services.FcmService
import v3.smarttech.fms4.user.view.LoginActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The README's start command: the app in its host here. LoginActivity is launched under Robolectric, with
 * the web service stand-in on loopback serving the data file named by -Dfms4.data, and what the screen shows
 * is printed after each command read from standard input.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class AppConsole {
    /**
     * One controller per open screen, oldest first; follow pushes and pops them, and restart
     * destroys them all, newest first.
     */
    private val screens = ArrayList<ActivityController<out Activity>>()
    /**
     * Views numbered by the last show: #n is shown[n - 1]. The list is cleared and rebuilt on
     * every show.
     */
    private val shown = ArrayList<View>()
    /**
     * How many posted notifications have been printed already; only those past this count are new.
     */
    private var notifications = 0

    @Test
    fun run() {
        // Without -Dfms4.data the data file is the one under stubs/data.
        TestHost.start(File(System.getProperty("fms4.data", "stubs/data/fms4-data.json")))
        launch()
        println(HELP)
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            // End of input, where readLine gives null, ends the session just as quit does.
            val line = input.readLine()?.trim() ?: break
            // With piped input nothing echoes the typed text, so the command is printed after the
            // prompt to keep the transcript readable.
            if (System.console() == null) println(line)
            if (line == "quit") break
            try {
                // The verb is the first word and rest is everything after the first space,
                // trimmed; a one-word line gives an empty rest.
                command(line.substringBefore(" "), line.substringAfter(" ", "").trim())
            } catch (e: Exception) {
                // A failing command, such as a wrong cast or a view not found, is reported and the
                // loop goes on.
                println("! ${e.message}")
            }
            // Order matters: settle lets answers arrive, then follow opens or closes screens, and
            // show prints whichever screen is then in front.
            settle()
            follow()
            show()
        }
    }

    private fun command(verb: String, rest: String) {
        when (verb) {
            "show", "" -> {}
            "tap" -> if (!tap(find(rest))) println("! nothing there takes a tap")
            "type" -> (find(rest.substringBefore(" ")) as EditText).setText(rest.substringAfter(" ", ""))
            "choose" -> (find(rest.substringBefore(" ")) as Spinner).let { spinner ->
                val item = rest.substringAfter(" ", "")
                // Picks the first position whose item text equals the given text exactly; with
                // items A | B, choosing B selects position 1, and a missing item throws.
                spinner.setSelection((0 until spinner.count).firstOrNull { spinner.getItemAtPosition(it).toString() == item }
                    ?: throw Exception("$item is not among its items"))
            }
            "drawer" -> current().findViewById<NavigationView>(R.id.nvView).menu.let { menu ->
                menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == rest }.itemId, 0)
            }
            "pick" -> {
                // Date pickers in the topmost window, in layout order; zip pairs each typed date
                // with the picker at the same place and drops any extras on either side.
                val days = windows().last().allViews().filterIsInstance<DatePicker>()
                rest.split(" ").zip(days).forEach { (day, picker) ->
                    val (year, month, dayOfMonth) = day.split("-").map { it.toInt() }
                    // DatePicker months count from 0, so a typed month 12 becomes 11.
                    picker.updateDate(year, month - 1, dayOfMonth)
                }
                // Confirms through the same lookup as a typed tap, finding the view whose text is
                // OK, topmost window first.
                command("tap", "OK")
            }
            "marker" -> map(current().window.decorView)!!.let { map -> map.clickMarker(map.markers.first { it.title == rest }) }
            "wait" -> passTime(Duration.ofSeconds(rest.toLong()))
            "back" -> dialogs().lastOrNull()?.onBackPressed() ?: current().onBackPressed()
            "restart" -> {
                // Only the front screen is running, because follow paused and stopped the others,
                // so only it is paused before all are destroyed, newest first.
                screens.last().pause().stop()
                screens.reversed().forEach { it.destroy() }
                screens.clear()
                // Starts over at LoginActivity with the host and data already running.
                launch()
            }
            "push" -> Robolectric.setupService(FcmService::class.java).onMessageReceived(RemoteMessage(Bundle().apply {
                // These keys give the message a notification part; the text before | becomes the
                // title and the text after it the body, which is empty when there is no |.
                putString("gcm.n.e", "1")
                putString("gcm.n.title", rest.substringBefore("|").trim())
                putString("gcm.n.body", rest.substringAfter("|", "").trim())
            }))
            "help" -> println(HELP)
            else -> println("! unknown command: $verb")
        }
    }

    private fun launch() {
        // setup takes the activity through create, start, post-create, resume and visible, so its
        // views can be read at once.
        screens.add(Robolectric.buildActivity(LoginActivity::class.java).setup())
    }

    private fun current() = screens.last().get()

    /** Lets answers and posted work arrive, as a second of a user's time would. */
    private fun settle() = TestHost.waitRealTime(Duration.ofSeconds(1))

    /** Opens what the current screen started, and closes it where it finished. */
    private fun follow() {
        // nextStartedActivity removes the intent it returns, so each started screen is opened
        // once; the screen is built from that intent so its extras arrive.
        shadowOf(current()).nextStartedActivity?.let { intent ->
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            // The screen behind is paused and stopped as on a device and stays on the stack for
            // when the new one finishes.
            screens.last().pause().stop()
            screens.add(Robolectric.buildActivity(type, intent).setup())
            settle()
        }
        // Pops every finishing screen from the top, then restarts and resumes the one now in
        // front; the first screen is never popped, so current() always has a screen.
        if (screens.size > 1 && current().isFinishing) {
            while (screens.size > 1 && current().isFinishing) screens.removeAt(screens.size - 1).pause().stop().destroy()
            screens.last().restart().resume()
            settle()
        }
    }

    /** The dialogs that the screen in front shows: on a device a dialog is part of its own screen's window. */
    private fun dialogs() = ShadowDialog.getShownDialogs().filter { dialog ->
        dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === current() }
    }

    /**
     * The screen's own window comes first and its showing dialogs after it, so the last entry is
     * the topmost.
     */
    private fun windows(): List<View> = listOf(current().window.decorView) + dialogs().map { it.window!!.decorView }

    private fun find(target: String): View {
        // #1 is shown[0]; the number refers to the last printout, not to the screen as it is now.
        if (target.startsWith("#")) return shown[target.drop(1).toInt() - 1]
        // Searches the topmost window first, so a dialog's button wins over a screen view with the
        // same text. A view matches by its id name, its text or its content description, and it
        // must be shown.
        return windows().reversed().flatMap { it.allViews() }.firstOrNull { view ->
            view.isShown && (idName(view) == target || (view as? TextView)?.text?.toString() == target || view.contentDescription?.toString() == target)
        } ?: throw Exception("nothing shown is $target")
    }

    /**
     * Numbering runs on across windows, so a dialog's first view continues from the screen's last
     * number.
     */
    private fun show() {
        shown.clear()
        val activity = current()
        println("=== ${activity.javaClass.simpleName}: ${activity.title}")
        windows().forEachIndexed { index, window ->
            if (index > 0) println("--- dialog")
            // Only views that describe gives text get a number, so layouts and images that cannot
            // be tapped are skipped.
            window.allViews().filter { it.isShown }.forEach { describe(it)?.let { text -> shown.add(it); println("#${shown.size} $text") } }
        }
        activity.findViewById<NavigationView?>(R.id.nvView)?.menu?.let { menu ->
            println("drawer: " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title })
        }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        // Resetting after printing keeps the same toast from being printed again after the next
        // command.
        ShadowToast.reset()
        val posted = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // Prints only the notifications posted since the previous show.
        posted.drop(notifications).forEach { println("Notification: ${shadowOf(it).contentTitle}: ${shadowOf(it).contentText}") }
        notifications = posted.size
    }

    private fun describe(view: View): String? {
        // The id's resource name is put in brackets before each description when the view has one.
        val id = idName(view)?.let { "[$it] " } ?: ""
        // Branch order matters: EditText and CompoundButton are TextViews, so they must come
        // before the TextView branch. A TextView with no text and no hint gives null and gets no
        // number.
        return when (view) {
            is MapView -> map(view)?.let { map ->
                "${id}map, type ${map.mapType}, zoom ${map.cameraPosition.zoom}, ${map.polylines.size} route(s)" +
                    map.markers.filter { it.isVisible }.joinToString("") { "\n    marker ${it.title ?: ""} at ${it.position.latitude},${it.position.longitude} ${it.snippet?.replace("\n", ", ") ?: ""}" }
            }
            is PieChart -> "${id}pie ${view.centerText.toString().replace("\n", " ")}: " +
                (view.data?.dataSet?.entries?.joinToString { view.data.valueFormatter.getFormattedValue(it.y) } ?: "no data")
            is BarChart -> "${id}bars: " + (view.data?.dataSet?.entries?.joinToString { "${view.xAxis.valueFormatter.getFormattedValue(it.x)}=${it.y}" } ?: "no data")
            is DatePicker -> "${id}date ${view.year}-${view.month + 1}-${view.dayOfMonth}"
            is Spinner -> "${id}choice: ${view.selectedItem ?: ""} (of ${(0 until view.count).joinToString(" | ") { view.getItemAtPosition(it).toString() }})"
            is ProgressBar -> "${id}(loading)"
            is EditText -> "${id}field: ${view.text.ifEmpty { view.hint ?: "" }}"
            is CompoundButton -> "$id[${if (view.isChecked) "x" else " "}] ${view.text}"
            is TextView -> view.text.ifEmpty { view.hint }?.takeIf { it.isNotBlank() }?.let { "$id$it" }
            is ImageView -> if (view.isClickable) "$id(${view.contentDescription ?: "image"})" else null
            else -> null
        }
    }

    /**
     * getMapAsync answers on the main looper, so idling the looper once gives the callback its
     * turn. The result is null when the view holds no MapView.
     */
    private fun map(root: View): GoogleMap? {
        var map: GoogleMap? = null
        root.allViews().filterIsInstance<MapView>().firstOrNull()?.getMapAsync { map = it }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return map
    }

    /**
     * An id without a resource entry gives null instead of an exception.
     */
    private fun idName(view: View) =
        if (view.id == View.NO_ID) null else try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { null }

    companion object {
        const val HELP = """Commands: show | tap <id, text or #number> | type <id or #number> <text> | drawer <item>
  | choose <spinner id or #number> <item> | pick <yyyy-mm-dd> <yyyy-mm-dd> (in the open date picker) | marker <title> | wait <seconds>
  | back | push <title> | <body> (a message to FcmService) | restart | help | quit"""
    }
}

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // A spinner's choice then goes through its own selection and layout, as on a device, not Robolectric's shortcut.
    System.setProperty("robolectric.useRealSpinnerSelection", "true")
    // The session is this class's single test, so its failures' traces are printed and decide the
    // exit code.
    val result = JUnitCore.runClasses(AppConsole::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
