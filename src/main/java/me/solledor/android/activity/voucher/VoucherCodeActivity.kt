/*
 * Screen for entering a voucher code: the main button checks that the field is not blank, hides
 * the keyboard and sends the trimmed code through couponHandler in flow mode 1, without the
 * booking-reference flag. Four other buttons open the booking reference screen with a preset
 * booking state, and the support text opens help. A language chosen from the picker resends the
 * field's current code in mode 2. Replies that reach onSuccess are passed with that code to
 * handleCouponResult.
 */
package me.solledor.android.activity.voucher

import R.SuggestionBinding
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import app.handler.CheckoutMessageHandler
import app.navigation.ActivityNavigator
import callbacks.OnCloseListener
import dialogs.BookingState
import events2.setHtmlText
import events2.setHighlightText
import me.solledor.android.R
import me.solledor.android.activity.AppBaseActivity

class VoucherCodeActivity : BaseTourCodeActivity<SuggestionBinding>() {
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        couponHandler = CheckoutMessageHandler(this, session)
    }

    /**
     * Blank or whitespace-only input shows the generic error; with no binding the check reports
     * true.
     */
    private fun hasCodeEntered(): Boolean {
        val binding: SuggestionBinding = getBinding() ?: return true
        val text: CharSequence? = binding.queryEdit.getText()
        if (text.toString().trim().isBlank()) {
            showGenericError()
            return false
        }
        return true
    }

    override fun onViewReady() {
        val binding: SuggestionBinding = getBinding() ?: return
        binding.thirdButton.setOnClickListener(View.OnClickListener {
            if (!hasCodeEntered()) {
                return@OnClickListener
            }
            setFlowMode(1)
            // Focus is cleared and the keyboard hidden before the loading dialog appears.
            binding.queryEdit.clearFocus()
            AppBaseActivity.hideKeyboard(this@VoucherCodeActivity)
            showLoadingDialog()
            // Only trimmed, not lowercased, so the letters stay as the AllCaps filter left them.
            val couponCode: String = binding.queryEdit.getText().toString().trim()
            val data: Bundle = Bundle()
            data.putString("coupon_code", couponCode)
            if (couponHandler != null) {
                couponHandler!!.deliver(130, data)
            }
        })
        getBinding()?.toolbar?.setCloseListener(object : OnCloseListener {
            override fun onClose() {
                finish()
            }
        })

        // Each of these buttons opens the booking reference screen; the state passed selects that
        // screen's title and label texts.
        getBinding()?.fifthButton?.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                ActivityNavigator.openBookingReference(this@VoucherCodeActivity, BookingState.TRIPADVISOR_VIATOR)
            }
        })

        getBinding()?.fourthButton?.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                ActivityNavigator.openBookingReference(this@VoucherCodeActivity, BookingState.TRIPADVISOR_VIATOR)
            }
        })

        getBinding()?.firstButton?.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                ActivityNavigator.openBookingReference(this@VoucherCodeActivity, BookingState.GYG)
            }
        })

        getBinding()?.secondButton?.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                ActivityNavigator.openBookingReference(this@VoucherCodeActivity, BookingState.OTHER)
            }
        })
    }

    override fun onBindingCreated() {
        val binding: SuggestionBinding = getBinding() ?: return

        binding.tvSupport.setHighlightText(getString(R.string.text_retrieve_code)) {
            ActivityNavigator.openHelp(this@VoucherCodeActivity)
        }

        binding.tvDesPartner.setHtmlText(getString(R.string.msg_redeem_coupon))
        // Forces typed letters to capitals.
        binding.queryEdit.setFilters(arrayOf(InputFilter.AllCaps()))
    }

    /**
     * Reads the code from the field again rather than from a stored copy, so it sends whatever the
     * field holds at that moment, now with the language id.
     */
    override fun onLanguageChosen(id: String) {
        val binding: SuggestionBinding = getBinding() ?: return
        setFlowMode(2)
        showLoadingDialog()
        val couponCode: String = binding.queryEdit.getText().toString().trim()
        val data: Bundle = Bundle()
        data.putString("coupon_code", couponCode)
        data.putString("routeLanguageId", id)
        if (couponHandler != null) {
            couponHandler!!.deliver(130, data)
        }
    }

    override fun inflateBinding2(): SuggestionBinding {
        return SuggestionBinding.inflate(layoutInflater)
    }

    override fun onSuccess(param: Any?) {
        val binding: SuggestionBinding = getBinding() ?: return
        // The code for the analytics event is read from the field when the reply arrives.
        val couponCode: String = binding.queryEdit.getText().toString().trim { it <= ' ' }
        handleCouponResult(param, couponCode)
    }
}
