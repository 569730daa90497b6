/*
 * Screen for redeeming a booking reference: each of two code fields has its own submit button, and
 * the entered code is trimmed, lowercased and sent through couponHandler in flow mode 1, flagged
 * as a booking reference. The BookingState extra in the intent picks the title, subtitle and code
 * label texts, falling back to OTHER. When the server says the code does not exist, the first such
 * error swaps the enter-code layout for the invalid-code layout, and later ones show a dialog.
 * Replies reach onSuccess, which reads the code from the field that belongs to the visible layout
 * and hands it to handleCouponResult.
 */
package me.solledor.android.activity.voucher

import R.SearchLayoutBinding
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import app.handler.CheckoutMessageHandler
import app.util.AppPrefs
import app.util.SolleDorUtils
import callbacks.OnCloseListener
import dialogs.BookingState
import events2.setHighlightText
import java.util.Locale
import me.solledor.android.R
import me.solledor.android.model.ErrorResponse

class BookingReferenceActivity : BaseTourCodeActivity<SearchLayoutBinding>() {
    /**
     * Last submitted code, kept so onLanguageChosen can resend it with a language; it holds the
     * lowercased form.
     */
    private var couponCode: String = ""

    /**
     * Only a blank code fails, and it shows the generic error; if the binding is gone, the check
     * passes.
     */
    private fun isCodeValid(couponCode: String) : Boolean {
        if(getBinding() != null) {
            if(couponCode.isBlank()) {
                showGenericError()
                return false
            }
        }

        return true
    }

    /**
     * Mode 1 lets a result with several languages offer the language picker.
     */
    private fun submitCode(code: String) {
        setFlowMode(1)
        couponCode = code
        showLoadingDialog()
        val data: Bundle = Bundle()
        data.putString("coupon_code", code)
        data.putBoolean("isBookingReference", true)
        if (couponHandler != null) {
            couponHandler!!.deliver(130, data)
        }
    }

    override fun onViewReady() {
        val binding: SearchLayoutBinding = getBinding() ?: return
        binding.submitButton.setOnClickListener {
            // Example: "  AB12 " becomes "ab12" before the check; the AllCaps filter makes typed
            // letters uppercase, and they are lowercased again here.
            val code = binding.fromEdit.text.toString().trim().lowercase(Locale.getDefault())
            if(isCodeValid(code)) {
                submitCode(code)
            }
        }
        binding.clearButton.setOnClickListener {
            val code = binding.toEdit.text.toString().trim().lowercase(Locale.getDefault())
            if(isCodeValid(code)) {
                submitCode(code)
            }
        }
        getBinding()?.toolbar?.setCloseListener(object : OnCloseListener {
            override fun onClose() {
                finish()
            }
        })
        getBinding()?.subtitleText?.setOnClickListener { finish() }

    }

    override fun onBindingCreated() {
        val serializableExtra = intent.getSerializableExtra("BookingState")
        // A missing extra, or one of another type, falls back to OTHER.
        var state: BookingState? = if (serializableExtra is BookingState) serializableExtra else null
        if (state == null) {
            state = BookingState.OTHER
        }
        val binding: SearchLayoutBinding = getBinding() ?: return
        // Tapping the highlighted support address opens an email whose body carries the Android
        // release and the stored user name.
        binding.tvSupport.setHighlightText("support@tours.example") {
            val message = """
                AudioGuide User Support (version: 13.1.2, Android: ${Build.VERSION.RELEASE}, username: ${AppPrefs.getUserName()})
                """.trimIndent()
            SolleDorUtils.sendEmail(this@BookingReferenceActivity, "support@tours.example", message, "")
        }

        binding.statusText.setText(state.title)
        binding.labelText.setText(state.subTitle)
        binding.titleText.setText(state.firstCode)

        binding.fromEdit.setFilters(arrayOf(InputFilter.AllCaps()))
        binding.toEdit.setFilters(arrayOf(InputFilter.AllCaps()))
    }

    /**
     * Resends the stored code with the chosen language id in mode 2, so the next reply goes
     * straight to route confirmation.
     */
    override fun onLanguageChosen(id: String) {
        setFlowMode(2)
        showLoadingDialog()
        val data: Bundle = Bundle()
        data.putString("coupon_code", couponCode)
        data.putBoolean("isBookingReference", true)
        data.putString("routeLanguageId", id)
        if (couponHandler != null) {
            couponHandler!!.deliver(130, data)
        }
    }

    /**
     * Only code_not_exist is handled here, and other errors get the base dialog; a missing binding
     * also returns false, so nothing is shown.
     */
    public override fun shouldShowError(appError: ErrorResponse): Boolean {
        if (appError.getErrorCode() != "code_not_exist") {
            return true
        }
        var errorMessage = ""
        val binding: SearchLayoutBinding = getBinding() ?: return false
        // Repeat miss: the invalid-code layout is already showing, so a dialog explains the error
        // instead of switching layouts again.
        if (binding.layoutCodeInvalid.getVisibility() == View.VISIBLE) {
            errorMessage = getString(R.string.hint_booking_ref)
            SolleDorUtils.showSimpleDialog(this, null, getString(R.string.hint_incorrect_booking_number), errorMessage, getString(R.string.btn_ok), null, null, 0)
        } else {
            binding.layoutCodeInvalid.setVisibility(View.VISIBLE)
            binding.layoutEnterCode.setVisibility(View.GONE)
        }
        return false
    }

    override fun inflateBinding2(): SearchLayoutBinding {
        return SearchLayoutBinding.inflate(layoutInflater)
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here so that the base onStart, which runs after onCreate, can register it.
        couponHandler = CheckoutMessageHandler(this, session)
    }

    override fun onSuccess(param: Any?) {
        val binding: SearchLayoutBinding = getBinding() ?: return
        // The code comes from whichever input layout is currently shown
        val couponCode: String = if (binding.layoutCodeInvalid.getVisibility() == View.VISIBLE) {
            binding.fromEdit.text.toString().trim { it <= ' ' }
        } else {
            binding.toEdit.text.toString().trim { it <= ' ' }
        }
        // The code passed on here is trimmed but not lowercased.
        handleCouponResult(param, couponCode)
    }
}
