/*
 * Keeps the signed-in user in a companion property and drives login and logout. authenticateUser
 * throws at once if either input is empty. Otherwise it asks WebserviceHandler to log in and
 * passes the outcome through a new Callback, storing the returned user before resolving with true.
 * logout blanks the saved credential keys and resets the user to an empty User.
 */
package v3.smarttech.fms4.user.helper

import android.content.Context

import v3.smarttech.fms4.user.model.User

class UserHandler {
    companion object {
        /**
         * Replaced when a login succeeds and emptied at logout; the private setter keeps other
         * classes from assigning it.
         */
        var user: User = User()
            private set

        @Throws(LoginException::class, HttpRequestException::class)
        fun authenticateUser(username: String, password: String, firebaseToken: String) : Callback<Boolean> {
            val callback = Callback<Boolean>()

            // Empty input fails here, before any network call, as a thrown exception rather than
            // through the callback.
            if (!validateUsername(username)) throw LoginException("Invalid username")
            if (!validatePassword(password)) throw LoginException("Invalid password")

            WebserviceHandler.login(username, password, firebaseToken)
                .onSuccess {
                    user = it
                    callback.resolve(true)
                }
                .onFailure {
                    callback.reject(it)
                }

            return callback
        }

        /**
         * Overwrites both stored login keys and forgets the user.
         */
        fun logout(context : Context) {
            SharedPreferenceHandler().writeValue(context, "LOGIN.USERNAME", "")
            SharedPreferenceHandler().writeValue(context, "LOGIN.PASSWORD", "")
            user = User()
        }

        private fun validateUsername(username: String) = username.isNotEmpty()
        private fun validatePassword(password: String) = password.isNotEmpty()
    }
}
