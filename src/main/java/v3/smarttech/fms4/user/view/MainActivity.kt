/*
 * Hosts the app's navigation drawer and swaps content fragments into flContent. onCreate wires the
 * toolbar to the drawer, fills the drawer header from UserHandler.user and loads the map fragment
 * first. After that, each drawer tap goes through onNavigationItemSelected, which replaces the
 * fragment and the title. While the activity is resumed, a receiver on the FMS4.User action turns
 * the title and body extras of each broadcast into an alert dialog; it is registered in onResume
 * and unregistered in onPause, so the two calls stay paired.
 */
package v3.smarttech.fms4.user.view

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import v3.smarttech.fms4.user.R
import v3.smarttech.fms4.user.helper.UserHandler

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Created in onCreate and kept so that the same toggle is added as the drawer listener and
     * then synced.
     */
    private var drawerToggle: ActionBarDrawerToggle? = null
    private val TAG = "FMS4.MainActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // The toggle links the toolbar's home button to the drawer so a tap opens or closes it;
        // the two strings are its accessibility descriptions.
        drawerToggle = ActionBarDrawerToggle(
            this,
            findViewById(R.id.drawer_layout),
            findViewById<Toolbar>(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )

        val drawerLayout =
            findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerLayout.addDrawerListener(drawerToggle!!)

        // Calling syncState after the listener is added sets the toolbar indicator to match the
        // drawer's current open or closed state.
        drawerToggle?.syncState()
        val navigationView =
            findViewById<NavigationView>(R.id.nvView)
        navigationView.setNavigationItemSelectedListener(this)

        val headerLayout =
            findViewById<NavigationView>(R.id.nvView).getHeaderView(0) // 0-index header
        // The header is filled only once here, so later changes to UserHandler.user do not show
        // until the activity is created again.
        headerLayout.findViewById<TextView>(R.id.tvUsername).setText(UserHandler.user.username)
        headerLayout.findViewById<TextView>(R.id.tvVehiclePlateNo)
            .setText(UserHandler.user.vehiclePlateNo)
        headerLayout.findViewById<TextView>(R.id.tvCompanyName)
            .setText(UserHandler.user.companyName)

        // The map fragment is the starting screen; the nav_map entry loads a new instance of the
        // same fragment.
        supportFragmentManager.beginTransaction()
            .replace(findViewById<FrameLayout>(R.id.flContent).id, FmsUserMapActivity.newInstance()).commit()

        /****************************************************************
         * For icon color
         */

        findViewById<NavigationView>(R.id.nvView).itemIconTintList = null
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {

        // appTitle starts from the application info and each matched entry overwrites it; it is
        // applied only when a fragment was chosen.
        var appTitle = applicationContext.applicationInfo.name
        var fragment: Fragment? = null
        when (menuItem.itemId) {
            R.id.nav_map -> {
                fragment = FmsUserMapActivity.newInstance()
                appTitle = resources.getString(R.string.map)
            }
            R.id.nav_dashboard -> {
                fragment = UserDashboardActivity.newInstance()
                appTitle = resources.getString(R.string.dashboard)
            }
            R.id.nav_trip -> {
                fragment = TripActivity.newInstance()
                appTitle = resources.getString(R.string.trip_reports)
            }
            R.id.nav_vehicle -> {
                fragment = VehicleActivity.newInstance()
                appTitle = resources.getString(R.string.vehicle)
            }
            R.id.nav_logout -> {
                fragment = LogoutActivity.newInstance()
                appTitle = resources.getString(R.string.logout)
            }
            R.id.nav_setting -> {
                fragment = SettingsActivity.newInstance()
                appTitle = resources.getString(R.string.settings)
            }
        }

        // An id not matched above leaves fragment null, so the current screen and title stay as
        // they are while the drawer still closes.
        if (fragment != null) {

            supportFragmentManager.beginTransaction()
                .replace(findViewById<FrameLayout>(R.id.flContent).id, fragment).commit()

            setTitle(appTitle)
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers() //closes the drawer

        // Returning true marks the tapped item as handled, so the drawer shows it as selected.
        return true
    }

    /**
     * Each broadcast shows its own dialog; missing extras come back as null title or body.
     */
    var myReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val title = intent.getStringExtra("title")
            val body = intent.getStringExtra("body")
            Log.d(TAG, "Message Notification. Title: $title. Body: $body")

            // The dialog uses this@MainActivity as its context because a dialog needs an activity
            // context, not the receiver's context argument.
            val builder = AlertDialog.Builder(this@MainActivity)
            builder.setTitle(title)
            builder.setMessage(body)
            builder.setNeutralButton("OK") { di, _ ->
                di.dismiss()
            }
            builder.show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Only this app's own broadcasts, FcmService's, are wanted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(myReceiver, IntentFilter("FMS4.User"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(myReceiver, IntentFilter("FMS4.User"))
        }
    }

    override fun onPause() {
        super.onPause()
        // This matches the registration in onResume; unregistering a receiver that was never
        // registered would throw IllegalArgumentException.
        unregisterReceiver(myReceiver)
    }

    // Back navigation is intentionally disabled
    override fun onBackPressed() {
    }
}
