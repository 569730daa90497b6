/*
 * Same flow as ChoiceBottomSheet but over PromptButtonsBinding: confirmButton records a
 * push-notification request event for screenName with false and closes, while cancelButton calls
 * the listener and closes. A restored instance closes at once because its listener is gone.
 */
package app.sheet

import R.PromptButtonsBinding
import android.os.Bundle
import android.view.View
import app.util.Analytics

/**
 * The no-argument constructor is the one used on recreation, leaving screenName empty.
 */
class PromptBottomSheet() : BindingBottomSheetFragment<PromptButtonsBinding>() {
    private var screenName = ""
    private var listener: ConfirmListener? = null

    constructor(screenName: String) : this() {
        this.screenName = screenName
    }

    override fun createBinding(): PromptButtonsBinding {
        return PromptButtonsBinding.inflate(layoutInflater)
    }

    fun setListener(listener: ConfirmListener) {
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
            // Only the event is recorded from confirmButton; the listener runs from cancelButton.
            confirmButton.setOnClickListener { onAnalyticsClick(it) }
            cancelButton.setOnClickListener { onConfirmClick(it) }
        }
    }

    private fun onAnalyticsClick(view: View) {
        // The second argument is false on every click of this button.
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
