/*
 * Declares top-level string values that are shared as tags and keys.
 */
package v3.smarttech.fms4.user.helper

val LOGIN_TAG = "LOGIN"
val MAP_TAG = "MAP"
val TRIP_ID = "TRIP_ID"
