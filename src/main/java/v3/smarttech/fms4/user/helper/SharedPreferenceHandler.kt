package v3.smarttech.fms4.user.helper

import android.content.Context

/**
 * Keeps string values, such as the saved login, in the app's private preferences.
 */
class SharedPreferenceHandler {

    fun writeValue(context: Context, key: String, value: String) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    /**
     * Null when the key was never written.
     */
    fun getStringValue(context: Context, key: String): String? =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, null)

    companion object {
        private const val PREFERENCES_NAME = "FMS4.User"
    }
}
