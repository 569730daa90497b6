/*
 * Sends app analytics events to the Amplitude SDK singleton, each through logEvent2, which
 * forwards a name and an optional JSON property object. Most track methods build a fresh
 * JSONObject and fill it inside a try block. Any JSONException is logged through Timber and the
 * event is sent regardless, so a failed put gives a partial property set rather than a lost event.
 * The onboarding and account-choice methods send no properties and fire only while the app state
 * reports a first run. No state is kept between calls, and the constants only hold event names,
 * several of which double as Timber tags.
 */
package app.util

import com.amplitude.api.Amplitude
import me.solledor.android.SolleDorApp
import me.solledor.android.model.Tour
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

object Analytics {
    /**
     * Event names as sent to Amplitude, so editing a value changes what the events are recorded
     * under; CHECKOUT_EVENT, CRASH_EVENT, PUSH_POPUP_EVENT, RATE_TOUR_EVENT, TOUR_DETAIL_EVENT and
     * WISHLIST_EVENT are also used as Timber tags.
     */
    private const val BATTERY_ALERT_EVENT = "Battery Alert"
    private const val CHECKOUT_EVENT = "Checkout"
    private const val CRASH_EVENT = "Crash"
    private const val CREATE_ACCOUNT_TAP = "Select Create Account"
    private const val DESTINATIONS_STEP = "Step 2 - Over 400 Destinations"
    private const val GPS_AUTOPLAY_STEP = "Step 4 - GPS Autoplay"
    private const val LATER_TAP = "Select Later"
    private const val LOCATION_ACCESS_STEP = "Step 5 - Enable Location Access"
    private const val LOGIN_TAP = "Select Login"
    private const val NEWSLETTER_EVENT = "Newsletter Subscribe"
    private const val PUBLISHING_LEARN_MORE_EVENT = "Select Publishing Learn More"
    private const val PUSH_CLICKED_EVENT = "Push Notification Clicked"
    private const val PUSH_POPUP_EVENT = "Push Notification Popup"
    private const val PUSH_REQUEST_EVENT = "Push Notification Request"
    private const val PUSH_SENT_EVENT = "Push Notification Sent"
    private const val RATE_TOUR_EVENT = "Rate Tour"
    private const val SOCIAL_OUTBOUND_EVENT = "Social Outbound"
    private const val SORT_FILTER_EVENT = "Sort-Filter"
    private const val STORYTELLERS_STEP = "Step 3 - Insightful Storytellers"
    private const val TOUR_DETAIL_EVENT = "View Tour Detail"
    private const val WELCOME_STEP = "Step 1 - Welcome Language"
    private const val WISHLIST_EVENT = "add_to_wishlist"

    /**
     * Every track method in this object ends here. A null eventProperties is passed straight
     * through, which the property-less onboarding events rely on.
     */
    fun logEvent2(name: String, eventProperties: JSONObject?) {
        Amplitude.getInstance().logEvent(name, eventProperties)
    }

    fun trackPurchase(route: Tour) {
        val eventProperties = JSONObject()
        try {
            // Currency is fixed at USD whatever the tour's price tier; the value comes from
            // priceTier.getPrice(), and the tour id and title identify the item.
            eventProperties.put("currency", "USD")
            eventProperties.put("value", route.priceTier.getPrice())
            eventProperties.put("item_id", route.id)
            eventProperties.put("item_name", route.title)
        } catch (e: JSONException) {
            Timber.tag(WISHLIST_EVENT).e(e, e.message)
        }
        logEvent2(WISHLIST_EVENT, eventProperties)
    }

    fun trackBatteryAlert(type: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("Type", type)
        } catch (e: JSONException) {
            Timber.tag("BATTERY_ALERT").e(e, e.message)
        }
        logEvent2(BATTERY_ALERT_EVENT, eventProperties)
    }

    fun trackCheckout(route: Tour, type: String, currency: String?) {
        val eventProperties = JSONObject()
        try {
            // A null currency leaves the key out entirely instead of storing a JSON null.
            if (currency != null) {
                eventProperties.put("Currency", currency)
            }
            eventProperties.put("Name", route.title)
            eventProperties.put("City", route.city.name)
            // Maps the caller's checkout labels to fixed type strings, e.g. "Paid Credit" becomes
            // "CouponRedemptionPaid"; any label not listed, such as "Paid", is sent unchanged.
            val exactStringType = when (type) {
                "Free" -> "FreePayment"
                "Paid Credit" -> "CouponRedemptionPaid"
                "Promo Credit" -> "CouponRedemption"
                "Reseller Voucher" -> "CouponRedemptionCreditReseller"
                "Paid Voucher" -> "CouponRedemptionResellerReply"
                else -> type
            }
            eventProperties.put("Type", exactStringType)
        } catch (e: JSONException) {
            Timber.tag(CHECKOUT_EVENT).e(e, e.message)
        }
        logEvent2(CHECKOUT_EVENT, eventProperties)
    }

    /**
     * Screen and Detail are free-form caller strings, sent as given.
     */
    fun trackCrash(screen: String, detail: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("Screen", screen)
            eventProperties.put("Detail", detail)
        } catch (e: JSONException) {
            Timber.tag(CRASH_EVENT).e(e, e.message)
        }
        logEvent2(CRASH_EVENT, eventProperties)
    }

    /**
     * Same Type and Name shape as trackPublisherFollow; only the event name and log tag differ,
     * and both are inline strings rather than constants.
     */
    fun trackDestinationFollow(type: String, name: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("Type", type)
            eventProperties.put("Name", name)
        } catch (e: JSONException) {
            Timber.tag("DESTINATION_FOLLOWS").e(e, e.message)
        }
        logEvent2("Destination Follows", eventProperties)
    }

    /**
     * Gated on the first-run flag from the app state, so the tap is only counted while that flag
     * is set; otherwise the call does nothing.
     */
    fun trackCreateAccountTap() {
        if (SolleDorApp.getInstance().getAppState().getFirstTimeAppRunning()) {
            logEvent2(CREATE_ACCOUNT_TAP, null)
        }
    }

    fun trackLaterTap() {
        if (SolleDorApp.getInstance().getAppState().getFirstTimeAppRunning()) {
            logEvent2(LATER_TAP, null)
        }
    }

    fun trackLoginTap() {
        if (SolleDorApp.getInstance().getAppState().getFirstTimeAppRunning()) {
            logEvent2(LOGIN_TAP, null)
        }
    }

    /**
     * The five onboarding steps use the same first-run gate, so reaching a step again once the
     * flag is cleared sends nothing.
     */
    fun trackWelcomeStep() {
        if (SolleDorApp.getInstance().getAppState().getFirstTimeAppRunning()) {
            logEvent2(WELCOME_STEP, null)
        }
    }

    fun trackDestinationsStep() {
        if (SolleDorApp.getInstance().getAppState().getFirstTimeAppRunning()) {
            logEvent2(DESTINATIONS_STEP, null)
        }
    }

    fun trackStorytellersStep() {
        if (SolleDorApp.getInstance().getAppState().getFirstTimeAppRunning()) {
            logEvent2(STORYTELLERS_STEP, null)
        }
    }

    fun trackGpsAutoplayStep() {
        if (SolleDorApp.getInstance().getAppState().getFirstTimeAppRunning()) {
            logEvent2(GPS_AUTOPLAY_STEP, null)
        }
    }

    fun trackLocationAccessStep() {
        if (SolleDorApp.getInstance().getAppState().getFirstTimeAppRunning()) {
            logEvent2(LOCATION_ACCESS_STEP, null)
        }
    }

    fun trackNewsletterSubscribe(email: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("Name", email)
        } catch (e: JSONException) {
            Timber.tag("NEWSLETTER_SUBSCRIBE").e(e, e.message)
        }
        logEvent2(NEWSLETTER_EVENT, eventProperties)
    }

    fun trackPublisherFollow(type: String, name: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("Type", type)
            eventProperties.put("Name", name)
        } catch (e: JSONException) {
            Timber.tag("PUBLISHER_FOLLOWS").e(e, e.message)
        }
        logEvent2("Publisher Follows", eventProperties)
    }

    /**
     * Type is always sent; Name only when the caller has one.
     */
    fun trackPushNotificationClicked(type: String, name: String?) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("Type", type)
            if (name != null) {
                eventProperties.put("Name", name)
            }
        } catch (e: JSONException) {
            Timber.tag("Push Notification Click").e(e, e.message)
        }
        logEvent2(PUSH_CLICKED_EVENT, eventProperties)
    }

    fun trackPushNotificationPopup(type: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("Type", type)
        } catch (e: JSONException) {
            Timber.tag(PUSH_POPUP_EVENT).e(e, e.message)
        }
        logEvent2(PUSH_POPUP_EVENT, eventProperties)
    }

    /**
     * Granted is stored as a JSON boolean, not a string.
     */
    fun trackPushNotificationRequest(type: String, granted: Boolean) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("Type", type)
            eventProperties.put("Granted", granted)
        } catch (e: JSONException) {
            Timber.tag("Push Notification Reque").e(e, e.message)
        }
        logEvent2(PUSH_REQUEST_EVENT, eventProperties)
    }

    /**
     * The source argument is recorded under the Screen key and the rating as an integer.
     */
    fun trackRateTour(source: String, name: String, rating: Int) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("Screen", source)
            eventProperties.put("Name", name)
            eventProperties.put("Rating value", rating)
        } catch (e: JSONException) {
            Timber.tag(RATE_TOUR_EVENT).e(e, e.message)
        }
        logEvent2(RATE_TOUR_EVENT, eventProperties)
    }

    /**
     * The source argument is recorded under the Type key.
     */
    fun trackLearnMore(source: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("Type", source)
        } catch (e: JSONException) {
            Timber.tag("SELECT_PUBLISHING_LEARN").e(e, e.message)
        }
        logEvent2(PUBLISHING_LEARN_MORE_EVENT, eventProperties)
    }

    fun trackSignIntoAccount(type: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("Type", type)
        } catch (e: JSONException) {
            Timber.tag("SIGN_INTO_ACCOUNT").e(e, e.message)
        }
        logEvent2("Sign into Account", eventProperties)
    }

    /**
     * Matches the URL exactly against four social profile addresses; anything else, including the
     * same address with a different trailing slash or letter case, is reported as None.
     */
    fun trackSocialOutbound(url: String) {
        val socialType = when (url) {
            "https://www.facebook.com/sampletours" -> "Facebook"
            "https://www.instagram.com/sampletours/" -> "Instagram"
            "https://www.tiktok.com/@sampletours" -> "TikTok"
            "https://www.youtube.com/@SampleTours" -> "YouTube"
            else -> "None"
        }
        val eventProperties = JSONObject()
        try {
            eventProperties.put("Type", socialType)
        } catch (e: JSONException) {
            Timber.tag("SOCIAL_OUTBOUND").e(e, e.message)
        }
        logEvent2(SOCIAL_OUTBOUND_EVENT, eventProperties)
    }

    /**
     * Sends the caller-built properties as given: the caller supplies every key, and nothing here
     * catches or logs errors.
     */
    fun trackSortFilter(eventProperties: JSONObject) {
        logEvent2(SORT_FILTER_EVENT, eventProperties)
    }

    /**
     * City is a plain string here, whereas trackCheckout reads it from the tour's city.
     */
    fun trackViewTourDetail(name: String, city: String, source: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("Name", name)
            eventProperties.put("City", city)
            eventProperties.put("Source", source)
        } catch (e: JSONException) {
            Timber.tag(TOUR_DETAIL_EVENT).e(e, e.message)
        }
        logEvent2(TOUR_DETAIL_EVENT, eventProperties)
    }
}
