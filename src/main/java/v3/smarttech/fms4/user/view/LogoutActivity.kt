/*
 * Shows a logout screen as a fragment with one tap target that asks for confirmation in a dialog.
 * Confirming clears the session through UserHandler and then opens LoginActivity, while Cancel
 * only dismisses the dialog.
 */
package v3.smarttech.fms4.user.view

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import v3.smarttech.fms4.user.R
import v3.smarttech.fms4.user.helper.UserHandler

class LogoutActivity : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.activity_logout, container, false)
        view.findViewById<LinearLayout>(R.id.llLogout).setOnClickListener {
            // A new dialog is built on each tap, using the fragment's context.
            val builder = AlertDialog.Builder(context)
            builder.setMessage("Logout?")
                .setPositiveButton("Logout") { di, _ ->
                    UserHandler.logout(requireContext())
                    startActivity(
                        Intent(
                            context, LoginActivity::class.java
                        )
                    )
                }
                .setNegativeButton("Cancel") { di, _ ->
                    di.dismiss()
                }
            builder.create()
                .show()
        }
        return view
    }

    companion object {
        /**
         * MainActivity's drawer calls this factory; it prints a line to standard output and
         * returns a fresh fragment with no arguments.
         */
        fun newInstance(): LogoutActivity {
            println("Logout....")
            return LogoutActivity()
        }
    }
}
