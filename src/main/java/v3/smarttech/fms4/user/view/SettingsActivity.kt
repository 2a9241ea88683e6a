/*
 * Inflates the settings layout and makes its profile row start ProfileActivity, with the
 * fragment's context as the intent's source. newInstance returns a fresh fragment that takes no
 * arguments.
 */
package v3.smarttech.fms4.user.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import v3.smarttech.fms4.user.R

/**
 * Fragment that MainActivity places in its content frame from the settings drawer item; its profile
 * row opens ProfileActivity.
 */
class SettingsActivity : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        val view = inflater.inflate(R.layout.activity_settings, container, false)
        view.findViewById<LinearLayout>(R.id.llProfile).setOnClickListener {
            startActivity(Intent(context, ProfileActivity::class.java))
        }
        return view
    }

    companion object {
        fun newInstance(): SettingsActivity {
            return SettingsActivity()
        }
    }
}
