@file:JvmName("TripActivityKt")

package v3.smarttech.fms4.user.view

import android.app.AlertDialog

/**
 * Takes a zero-argument lambda. Member overloads of the builder with the same name take
 * precedence.
 */
private fun AlertDialog.Builder.setPositiveButton(s: String, function: () -> Unit) {

}
