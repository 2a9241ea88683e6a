/*
 * Declares a class with no constructor parameters, members or behaviour.
 */
package v3.smarttech.fms4.user.helper

class CustomDatePicker
