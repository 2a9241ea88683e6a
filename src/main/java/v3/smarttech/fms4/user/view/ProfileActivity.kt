/*
 * Shows the logged-in user's profile, read once from UserHandler.user when the activity is
 * created. A blank contact or email shows a dash, and the first and last name fields are left
 * empty.
 */
package v3.smarttech.fms4.user.view

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import v3.smarttech.fms4.user.R
import v3.smarttech.fms4.user.helper.UserHandler

class ProfileActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        populateData()

    }


    private fun populateData() {
        val user = UserHandler.user
        findViewById<TextView>(R.id.tvName).setText(user.username)
        findViewById<TextView>(R.id.tvUsername).setText(user.username)
        findViewById<TextView>(R.id.tvCompanyName).setText(user.companyName)

        // Null becomes empty first. The blank test uses the trimmed text, but a non-blank value is
        // shown untrimmed, so " 0123 " keeps its spaces while "  " shows "-".
        var contact = user.contact
        contact = contact ?: ""
        findViewById<TextView>(R.id.tvContactNumber).setText(contact.trim().let {
            if (it == "") {
                "-"
            } else {
                contact
            }
        })

        // Email follows the same rule as contact: null or blank shows "-", and any other value is
        // shown untrimmed.
        var email = user.email
        email = email ?: ""
        findViewById<TextView>(R.id.tvEmail).setText(email.trim().let {
            if (it == "") {
                "-"
            } else {
                email
            }
        })

        findViewById<TextView>(R.id.tvLanguage).setText(user.language)
        findViewById<TextView>(R.id.tvTimeZone).setText(user.timeZone)
        // Both name fields are set to empty text here and are not filled from the user.
        findViewById<TextView>(R.id.tvFirstName).setText("")
        findViewById<TextView>(R.id.tvLastName).setText("")
    }

}
