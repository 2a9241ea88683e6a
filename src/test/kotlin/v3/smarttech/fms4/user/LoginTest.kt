package v3.smarttech.fms4.user

import android.app.AlertDialog
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import v3.smarttech.fms4.user.TestHost.enterLogin
import v3.smarttech.fms4.user.TestHost.login
import v3.smarttech.fms4.user.TestHost.startLogin
import v3.smarttech.fms4.user.TestHost.waitFor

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
        assertEquals("Username and Password cannot be empty.", shadowMessage(ShadowAlertDialog.getLatestAlertDialog()))
        enterLogin(activity, "alice", "wrong")
        waitFor("the login answer") { ShadowAlertDialog.getLatestAlertDialog().takeIf { shadowMessage(it) != "Username and Password cannot be empty." } }
        assertEquals("Invalid username or password.", shadowMessage(ShadowAlertDialog.getLatestAlertDialog()))
    }

    private fun shadowMessage(dialog: AlertDialog) = org.robolectric.Shadows.shadowOf(dialog).message.toString()
}
