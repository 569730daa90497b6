/*
 * Bottom sheet that shows one notification's name, description and email and push states, and
 * passes switch changes to a NotificationToggleListener set through setToggleListener. The
 * notification comes only from the secondary constructor, while the framework recreates fragments
 * through the no-argument one, so a recreated sheet has none. Each channel appears either as an
 * editable switch or as a disabled switch holding the same value. Push changes on app-only
 * notifications are also saved to PushSettings before the listener hears of them.
 */
package notifications

import android.os.Bundle
import android.view.View
import app.sheet.BindingBottomSheetFragment
import R.SwitchSettingsBinding
import me.solledor.android.model.Notification
import push.settings.PushSettings

class NotificationDialog() : BindingBottomSheetFragment<SwitchSettingsBinding>() {

    private lateinit var notification: Notification
    /**
     * Stays null until setToggleListener is called; toggles made before that are not reported.
     */
    private var listener: NotificationToggleListener? = null

    constructor(notification: Notification) : this() {
        this.notification = notification
    }

    override fun createBinding() = SwitchSettingsBinding.inflate(layoutInflater)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the framework rebuilt after a rotation or a process restore has lost its
        // notification and listener, so it closes.
        if (savedInstanceState != null) {
            dismiss()
            return
        }
        getBinding().apply {
            if (notification.isAppOnly) {
                layoutEmail.visibility = View.GONE
                divider.visibility = View.GONE
            } else {
                layoutEmail.visibility = View.VISIBLE
                divider.visibility = View.VISIBLE
            }
            summaryText.text = notification.name
            titleText.text = notification.description
            // Editable email uses notifySwitch; otherwise soundSwitch shows the same value
            // disabled, so it cannot be changed.
            if (notification.emailEditable) {
                notifySwitch.visibility = View.VISIBLE
                notifySwitch.isChecked = notification.emailNotificationEnabled
                soundSwitch.visibility = View.GONE
            } else {
                notifySwitch.visibility = View.GONE
                soundSwitch.visibility = View.VISIBLE
                soundSwitch.isChecked = notification.emailNotificationEnabled
                soundSwitch.isEnabled = false
            }
            if (notification.pushEditable) {
                vibrateSwitch.visibility = View.VISIBLE
                vibrateSwitch.isChecked = notification.pushNotificationEnabled
                autoPlaySwitch.visibility = View.GONE
            } else {
                vibrateSwitch.visibility = View.GONE
                autoPlaySwitch.visibility = View.VISIBLE
                autoPlaySwitch.isChecked = notification.pushNotificationEnabled
                autoPlaySwitch.isEnabled = false
            }
            iconView.setOnClickListener {
                dismiss()
            }
            // Change listeners are attached after the initial isChecked values are set, so filling
            // in the switches does not fire them.
            notifySwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                listener?.onEmailToggled(isChecked)
            }
            vibrateSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                // App-only notifications are also kept in the local push settings
                if (notification.isAppOnly) {
                    context?.let { ctx ->
                        val pushSettings = PushSettings(ctx)
                        // Ids 1, 2 and 3 choose which PushSettings flag is written; any other id
                        // writes nothing and only reaches the listener.
                        when (notification.id) {
                            1 -> {
                                pushSettings.setPushDirections(isChecked)
                            }
                            2 -> {
                                pushSettings.setPushLost(isChecked)
                            }
                            3 -> {
                                pushSettings.setPushBattery(isChecked)
                            }
                        }
                    }

                }
                // Called for every push toggle, app-only or not, after any local save.
                listener?.onPushToggled(isChecked)
            }
        }
    }

    fun setToggleListener(listener: NotificationToggleListener) {
        this.listener = listener
    }
}
