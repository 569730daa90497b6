/*
 * Two-button bottom sheet over DialogButtonsBinding: the first button records a push-notification
 * request event for screenName with false and closes, and the second calls the listener given to
 * setListener and closes. The listener must be set before the sheet is shown, and an instance
 * restored from saved state closes at once.
 */
package app.sheet

import R.DialogButtonsBinding
import android.os.Bundle
import android.view.View
import app.util.Analytics
import app.sheet.ConfirmListener as OptionListener

/**
 * The framework recreates fragments through the no-argument constructor, where screenName stays
 * empty.
 */
class ChoiceBottomSheet() : BindingBottomSheetFragment<DialogButtonsBinding>() {
    private var screenName = ""
    /**
     * OptionListener is the import alias for ConfirmListener.
     */
    private var listener: OptionListener? = null

    constructor(screenName: String) : this() {
        this.screenName = screenName
    }

    override fun createBinding(): DialogButtonsBinding {
        // layoutInflater is the fragment's own inflater, available once onCreateView runs.
        return DialogButtonsBinding.inflate(layoutInflater)
    }

    fun setListener(listener: OptionListener) {
        this.listener = listener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the framework rebuilt after a rotation or a process restore has lost its
        // listener, so it closes.
        if (savedInstanceState != null) {
            dismiss()
            return
        }

        getBinding().run {
            firstButton.setOnClickListener { onAnalyticsClick(it) }
            secondButton.setOnClickListener { onConfirmClick(it) }
        }
    }

    private fun onAnalyticsClick(view: View) {
        Analytics.trackPushNotificationRequest(
            screenName,
            false
        )
        dismiss()
    }

    private fun onConfirmClick(view: View) {
        // With no listener set, this button only closes the sheet.
        listener?.onConfirm()
        dismiss()
    }
}
