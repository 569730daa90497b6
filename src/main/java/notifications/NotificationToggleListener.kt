/*
 * Receives the new push or email state chosen in NotificationDialog.
 */
package notifications

interface NotificationToggleListener {
    fun onPushToggled(isEnable: Boolean)
    fun onEmailToggled(isEnable: Boolean)
}
