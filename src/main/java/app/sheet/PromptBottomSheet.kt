package app.sheet

import R.PromptButtonsBinding
import android.os.Bundle
import android.view.View
import app.util.Analytics

/**
 * The listener is optional; if it is unset, cancelButton only dismisses the sheet.
 */
class PromptBottomSheet(private val screenName: String) :
    BindingBottomSheetFragment<PromptButtonsBinding>() {
    private var listener: ConfirmListener? = null

    override fun createBinding(): PromptButtonsBinding {
        return PromptButtonsBinding.inflate(layoutInflater)
    }

    fun setListener(listener: ConfirmListener) {
        this.listener = listener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getBinding().run {
            // confirmButton records the analytics event with false and dismisses; cancelButton
            // calls onConfirm on the listener, then dismisses.
            confirmButton.setOnClickListener { onAnalyticsClick(it) }
            cancelButton.setOnClickListener { onConfirmClick(it) }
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
        listener?.onConfirm()
        dismiss()
    }
}
