package app.sheet

/**
 * Callback the bottom sheets run from their listener button; being a fun interface, a lambda can
 * implement it.
 */
fun interface ConfirmListener {
    fun onConfirm()
}
