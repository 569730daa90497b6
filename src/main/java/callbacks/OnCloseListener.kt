/*
 * A single-method callback that Kotlin callers can supply as a lambda through SAM conversion.
 */
package callbacks

fun interface OnCloseListener {
    fun onClose()
}
