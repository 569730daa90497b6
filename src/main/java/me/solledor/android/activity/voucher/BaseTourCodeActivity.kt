/*
 * Shared flow for screens that redeem a code: a subclass sends the code through couponHandler, and
 * the reply goes to handleCouponResult together with that code. A route result is stored in
 * session.currentRoute and its details are loaded. flowMode then decides whether the user first
 * picks a language (mode 1, several languages offered) or goes straight to the route confirmation
 * dialog. Picking a language calls onLanguageChosen, which the subclasses override to resend the
 * code in mode 2. Confirming copies the route to selectionRoute, records it for download and opens
 * the download manager. couponHandler is registered in onStart and unregistered in onStop.
 */
package me.solledor.android.activity.voucher

import androidx.viewbinding.ViewBinding
import app.handler.BaseMessageHandler
import app.media.RouteDetailLoader
import app.navigation.ActivityNavigator
import app.util.Analytics
import app.util.AppPrefs
import app.util.SolleDorUtils
import dialogs.LanguageDialog
import dialogs.LanguageSelectListener
import dialogs.RouteConfirmDialog
import me.solledor.android.R
import me.solledor.android.SolleDorApp
import me.solledor.android.activity.BaseActivity
import me.solledor.android.model.ErrorResponse
import me.solledor.android.model.RouteDetails
import me.solledor.android.model.Tour
import org.json.JSONException
import org.json.JSONObject

abstract class BaseTourCodeActivity<VB : ViewBinding> : BaseActivity<VB>() {
    /**
     * Shared app state; this class writes currentRoute, selectionRoute and restrictCredits into
     * it.
     */
    val session = SolleDorApp.getInstance().appState
    /**
     * Set by subclasses in onCreate; while it is null, the lifecycle hooks and the sends skip it.
     */
    var couponHandler: BaseMessageHandler? = null
    // 1: first lookup of a code (may offer a language choice), 2: lookup with a chosen language
    private var flowMode: Int = 0

    /**
     * Reads session.currentRoute, so it only works after handleCouponResult has stored the route.
     */
    private fun confirmSelection() {
        val route = session.currentRoute
        session.selectionRoute = route
        AppPrefs.appendRedeemDownloadTour(route.id)
        ActivityNavigator.openDownloadManager(this)
    }

    /**
     * With more than one language a picker is shown and confirmation waits for the resend; with a
     * null list or one language the route confirm appears at once, or nothing when the result has
     * no route.
     */
    private fun showLanguageChoice(jsonCouponResult: RouteDetails) {
        val list = jsonCouponResult.languages
        if (list != null && list.size > 1) {
            val popFrag: LanguageDialog = LanguageDialog(this, list, object : LanguageSelectListener {
                override fun onLanguageSelected(id: String) {
                    onLanguageChosen(id)
                }
            })
            popFrag.show()
        } else {
            val route = jsonCouponResult.route ?: return
            showRouteConfirm(route)
        }
    }

    /**
     * Empty by default, so a subclass that does not override it drops the chosen language.
     */
    open fun onLanguageChosen(id: String) {
    }

    private fun showRouteConfirm(route: Tour) {
        val popFrag: RouteConfirmDialog = RouteConfirmDialog(this, route) {
            confirmSelection()
        }
        popFrag.show()
    }

    abstract fun inflateBinding2(): VB

    override fun createBinding(): VB {
        return inflateBinding2()
    }

    /**
     * Hook for subclasses that handle an error themselves; returning false suppresses the default
     * error dialog.
     */
    open fun shouldShowError(appError: ErrorResponse): Boolean {
        return true
    }

    override fun onError() {
    }

    /**
     * param is the handler's reply: a RouteDetails, an ErrorResponse, or anything else, which only
     * dismisses the loading dialog.
     */
    fun handleCouponResult(param: Any?, voucherCode: String) {
        dismissLoadingDialog()
        if (param is RouteDetails) {
            val jsonCouponResult = param
            val route = jsonCouponResult.route
            val restrictCredits = jsonCouponResult.restrictCredits
            // No route plus a non-empty restricted credit list means the code grants credits
            // rather than a tour: the success message is shown, the credits are kept in the
            // session, and no analytics event is logged on this path.
            if(route == null && restrictCredits != null && restrictCredits.size > 0) {
                SolleDorUtils.showSimpleDialogCancelable(this, null, getString(R.string.title_restricted_coupon_code), jsonCouponResult.successMessage, null,
                    getString(R.string.btn_ok), null, 10000, false)
                session.restrictCredits = restrictCredits;

            } else {
                // Stored before any dialog so that confirmSelection can read it later; this stores
                // null when the result has no route.
                session.currentRoute = route
                RouteDetailLoader().execute(route)
                if (flowMode == 1) {
                    showLanguageChoice(jsonCouponResult)
                } else if (route != null) {
                    showRouteConfirm(route)
                }
                val eventParams: JSONObject = JSONObject()
                try {
                    eventParams.put("Coupon code", voucherCode)
                    eventParams.put("Results", "Success")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                com.amplitude.api.Amplitude.getInstance().logEvent("Enter Voucher Code", eventParams)
                // A result without a route still counts as a successful entry but skips checkout
                // tracking.
                if (route == null) {
                    return
                }
                val couponType = jsonCouponResult.couponType
                Analytics.trackCheckout(route, couponType, null)
            }
        } else if (param is ErrorResponse) {
            val eventParams: JSONObject = JSONObject()
            try {
                eventParams.put("Coupon code", voucherCode)
                eventParams.put("Results", "Error")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            com.amplitude.api.Amplitude.getInstance().logEvent("Enter Voucher Code", eventParams)
            if (shouldShowError(param)) {
                val message = param.errorMessage
                SolleDorUtils.showSimpleDialog(this, null, getString(R.string.title_coupon_NA), message, getString(R.string.btn_ok), null, null, 10001)
            }
        }
    }

    /**
     * Must be called before a code is sent, because handleCouponResult reads the mode when the
     * reply arrives.
     */
    fun setFlowMode(mode: Int) {
        flowMode = mode
    }

    fun showGenericError() {
        SolleDorUtils.showSimpleDialog(this, null, getString(R.string.title_error), getString(R.string.hint_invalid_code), getString(R.string.btn_ok), null, null, -10000)
    }

    protected override fun onPause() {
        super.onPause()
    }

    /**
     * Pairs with onRegister in onStart, so the handler only takes part while the screen is
     * started.
     */
    protected override fun onStop() {
        super.onStop()
        couponHandler?.onUnregister()
    }

    protected override fun onStart() {
        super.onStart()
        couponHandler?.onRegister()
    }
}
