package app.sheet

import R.DialogButtonsBinding
import android.os.Bundle
import android.view.View
import app.util.Analytics
import app.sheet.ConfirmListener as OptionListener

/**
 * screenName only feeds the analytics call. If no listener is set, the second button just
 * dismisses.
 */
class ChoiceBottomSheet(private val screenName: String) :
    BindingBottomSheetFragment<DialogButtonsBinding>() {
    private var listener: OptionListener? = null

    override fun createBinding(): DialogButtonsBinding {
        return DialogButtonsBinding.inflate(layoutInflater)
    }

    fun setListener(listener: OptionListener) {
        this.listener = listener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getBinding().run {
            // Both buttons close the sheet; only the first records the analytics event, always
            // with false.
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
        listener?.onConfirm()
        dismiss()
    }
}
