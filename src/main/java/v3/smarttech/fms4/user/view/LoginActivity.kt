/*
 * Login screen that checks a username and password through UserHandler, sends the FCM registration
 * token with them, and opens MainActivity on success. onCreate starts the token fetch, wires up
 * the login button and, after a short delay, tries any saved credentials. Both the button and the
 * saved-credential path end in authenticateLogin. That method shows the progress bar, saves or
 * clears the credentials depending on the keep-me-logged-in box, and shows failures in a dialog.
 * While the activity is resumed, myReceiver shows each "FMS4.User" broadcast from FcmService as a
 * dialog.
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
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import v3.smarttech.fms4.user.R
import v3.smarttech.fms4.user.helper.SharedPreferenceHandler
import v3.smarttech.fms4.user.helper.UserHandler
import v3.smarttech.fms4.user.helper.WebserviceHandler

class LoginActivity : FragmentActivity() {

    private val TAG = "DebugFMS4.LoginActivity"
    /**
     * Stays empty until the asynchronous token fetch succeeds. A login that starts before then, or
     * after a failed fetch, passes an empty token.
     */
    private var firebaseToken: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the button listener and the saved-credential check below can start a login.
        WebserviceHandler.init(applicationContext)

        setContentView(R.layout.activity_login)

        // The completion listener runs later on the main thread, so the token may still be empty
        // when the first login runs.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            this.firebaseToken = token!!

            val msg = "token: $firebaseToken"
            Log.d(TAG, msg)
        })

        try {
            findViewById<TextView>(R.id.tvVersion).text = "App version: 1.1.1"
        } catch (ex: Exception) {
        }

        findViewById<RelativeLayout>(R.id.btnLogin).setOnClickListener {
            Log.d("WA", "btnLogin")
            // Both fields are read and then cleared before validation, so an empty-field error
            // also wipes whatever the user typed.
            val username = findViewById<EditText>(R.id.etUsername).text.toString()
            val password = findViewById<EditText>(R.id.etPassword).text.toString()
            findViewById<EditText>(R.id.etUsername).setText("")
            findViewById<EditText>(R.id.etPassword).setText("")
            if (username.isNotEmpty() && password.isNotEmpty()) {
                authenticateLogin(username, password)
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setMessage("Username and Password cannot be empty.")
                builder.setNeutralButton("OK") { dialog, _ ->
                    dialog.dismiss()
                }
                builder.show()
            }
        }

        // Runs off the main thread; checkForSavedCredential sends its view work back through
        // runOnUiThread.
        GlobalScope.launch {
            checkForSavedCredential()
        }
    }

    private suspend fun checkForSavedCredential() {
        Log.d(TAG, "checkForSavedCredential")
        coroutineScope {
            // The preferences are read only after this 500 ms pause; the token fetch may or may
            // not have finished by then.
            delay(500)
            val username = SharedPreferenceHandler().getStringValue(this@LoginActivity, "LOGIN.USERNAME")
            val password = SharedPreferenceHandler().getStringValue(this@LoginActivity, "LOGIN.PASSWORD")

            // A null value means the key was never written. An empty string is what a login with
            // the box unticked stores. In either case nothing happens and the user must log in by
            // hand.
            if (username != null && password != null && username.isNotEmpty() && password.isNotEmpty()) {
                runOnUiThread {
                    findViewById<EditText>(R.id.etUsername).setText(username)
                    findViewById<EditText>(R.id.etPassword).setText(password)
                    // Ticking the box here means the successful automatic login saves the
                    // credentials again rather than clearing them.
                    findViewById<CheckBox>(R.id.cbKeepMeLoggedIn).isChecked = true
                    authenticateLogin(username, password)
                }
            }
        }
    }

    private fun authenticateLogin(username: String, password: String) {
        Log.d(TAG, "authenticateLogin")

        findViewById<ProgressBar>(R.id.pbLogin).visibility = View.VISIBLE

        try {
            // Both result callbacks hide the progress bar again. The catch below handles
            // exceptions thrown by the call itself, as opposed to failures reported through
            // onFailure.
            UserHandler.authenticateUser(username, password, firebaseToken)
                .onSuccess {
                    findViewById<ProgressBar>(R.id.pbLogin).visibility = View.INVISIBLE

                    // With the box unticked, the saved values are overwritten with empty strings,
                    // which checkForSavedCredential treats as nothing saved.
                    if (findViewById<CheckBox>(R.id.cbKeepMeLoggedIn).isChecked) {
                        SharedPreferenceHandler().writeValue(this, "LOGIN.USERNAME", username)
                        SharedPreferenceHandler().writeValue(this, "LOGIN.PASSWORD", password)
                    } else {
                        SharedPreferenceHandler().writeValue(this, "LOGIN.USERNAME", "")
                        SharedPreferenceHandler().writeValue(this, "LOGIN.PASSWORD", "")
                    }

                    // Login successful
                    startActivityForResult(Intent(this, MainActivity::class.java), 0)
                }
                .onFailure {
                    // Login failed
                    val message = if (it.message.isNullOrEmpty()) "Login failed" else it.message.toString()
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage(message)
                    builder.setNeutralButton("OK") { dialog, _ ->
                        dialog.dismiss()
                    }
                    builder.show()
                    findViewById<ProgressBar>(R.id.pbLogin).visibility = View.INVISIBLE
                }
        } catch (ex: Exception) {
            Log.d(TAG, "error in authenticateLogin. e: ${ex.message}")
            // Uses the same fallback text as onFailure when the exception has no message.
            val message = if (ex.message.isNullOrEmpty()) "Login failed" else ex.message.toString()

            val builder = AlertDialog.Builder(this)
            builder.setMessage(message)
            builder.setNeutralButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            builder.show()
            findViewById<ProgressBar>(R.id.pbLogin).visibility = View.INVISIBLE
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
        // Pairs with the registration in onResume, so dialogs appear only while this screen is in
        // the foreground. Unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        unregisterReceiver(myReceiver)
    }

    /**
     * Dialogs are built on this@LoginActivity, so each one belongs to this activity's window.
     */
    var myReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Either extra is null if the broadcast does not carry it; the dialog then shows no
            // title or no message.
            val title = intent.getStringExtra("title")
            val body = intent.getStringExtra("body")
            Log.d(TAG, "Message Notification. Title: $title. Body: $body")
            val builder = AlertDialog.Builder(this@LoginActivity)
            builder.setTitle(title)
            builder.setMessage(body)
            builder.setNeutralButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            builder.show()
        }
    }
}
