/*
 * Stores one success and one failure handler, each set by a chainable call. resolve and reject
 * call the matching handler, or do nothing if it is unset.
 */
package v3.smarttech.fms4.user.helper

class Callback<T>(
    // Private
    private var handler: ((T) -> Unit)? = null,
    private var errHandler: ((Exception) -> Unit)? = null
) {

    fun onFailure (handler: (Exception) -> Unit): Callback<T> {
        errHandler = handler
        return this
    }

    fun onSuccess (handler: (T) -> Unit): Callback<T> {
        // The qualified name is needed because the parameter shadows the property of the same
        // name.
        this@Callback.handler = handler
        return this
    }

    fun resolve (result: T) = handler?.invoke(result)
    fun reject(err: Exception) = errHandler?.invoke(err)

}
