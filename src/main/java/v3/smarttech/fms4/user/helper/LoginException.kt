/*
 * Exception carrying only a message, thrown by authenticateUser when the username or password is
 * empty.
 */
package v3.smarttech.fms4.user.helper

class LoginException(message: String) : Exception(message)
