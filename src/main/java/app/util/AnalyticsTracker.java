package app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import me.solledor.android.SolleDorApp;
import me.solledor.android.model.Tour;

/**
 * Static Firebase Analytics wrappers. init must run first, because most log methods use analytics
 * without a null check.
 */
public class AnalyticsTracker {
    private static FirebaseAnalytics analytics;

    public static void init(Context context) {
        // Creates the instance once; later calls keep the first one.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
    }

    /**
     * Any exception, including a null route or a missing init, is printed and swallowed.
     */
    public static void logScreenView(Tour route) {
        try {
            // Screen name follows the convention Page name » Category
           String screen = route.getTitle();
           if (route.getCity() != null && route.getCity().getName() != null) {
              screen += " » " + route.getCity().getName();
           }
           // A tour titled "Old Town" in city "Prague" gives "Old Town » Prague audio tour »
           // Wanderly".
           screen += " audio tour » Wanderly";

            // "Predefined" parameters are recommended but you can invent your own too.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "RouteDetailFragment");

            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The item goes in a one-element ITEMS array; CURRENCY and VALUE sit on the outer bundle. A
     * null city or price tier throws.
     */
    public static void logAddPaymentInfo(Tour route) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, route.getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, route.getTitle());
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, route.getCity().getName());
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, route.getPriceTier().getPrice());

        Bundle extras = new Bundle();
        extras.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        extras.putString(FirebaseAnalytics.Param.PAYMENT_TYPE, "Google IAP");
        extras.putDouble(FirebaseAnalytics.Param.VALUE, route.getPriceTier().getPrice());
        extras.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[] { bundle });

        analytics.logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, extras);
    }

    /**
     * Same item layout as logAddPaymentInfo but without a payment type.
     */
    public static void logAddToCart(Tour route) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, route.getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, route.getTitle());
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, route.getCity().getName());
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, route.getPriceTier().getPrice());

        Bundle extras = new Bundle();
        extras.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        extras.putDouble(FirebaseAnalytics.Param.VALUE, route.getPriceTier().getPrice());
        extras.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[] { bundle });

        analytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, extras);
    }

    /**
     * Flat bundle with no ITEMS array and no category, unlike the other commerce events.
     */
    public static void logAddToWishlist(Tour route) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, route.getPriceTier().getPrice());
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, route.getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, route.getTitle());

        analytics.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle);
    }

    /**
     * Same item layout as logAddToCart, sent as BEGIN_CHECKOUT.
     */
    public static void logBeginCheckout(Tour route) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, route.getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, route.getTitle());
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, route.getCity().getName());
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, route.getPriceTier().getPrice());

        Bundle extras = new Bundle();
        extras.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        extras.putDouble(FirebaseAnalytics.Param.VALUE, route.getPriceTier().getPrice());
        extras.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[] { bundle });

        analytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, extras);
    }

    /**
     * TRANSACTION_ID and order_id both come from purchase.getOrderId(). Tax and shipping are fixed
     * at 0.
     */
    public static void logPurchase(Tour route, Purchase purchase, String payloadId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, route.getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, route.getTitle());
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, route.getCity().getName());
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, route.getPriceTier().getPrice());

        Bundle extras = new Bundle();
        extras.putString(FirebaseAnalytics.Param.TRANSACTION_ID, purchase.getOrderId());
        extras.putString(FirebaseAnalytics.Param.AFFILIATION, "Google Store");
        extras.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        extras.putString(FirebaseAnalytics.Param.ITEM_ID, route.getId());
        extras.putDouble(FirebaseAnalytics.Param.VALUE, route.getPriceTier().getPrice());
        extras.putDouble(FirebaseAnalytics.Param.TAX, 0);
        extras.putDouble(FirebaseAnalytics.Param.SHIPPING, 0);
        extras.putString("product_id", payloadId);
        extras.putString("order_id", String.valueOf(purchase.getOrderId()));
        extras.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, route.getCity().getName());
        extras.putString(FirebaseAnalytics.Param.ITEM_NAME, route.getTitle());
        extras.putString(FirebaseAnalytics.Param.SCREEN_NAME, "DownloadManagerActivity");
        extras.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[] { bundle });

        // Purchases are only logged for signed-in users
        if (SolleDorApp.getInstance().getAppState().isLoggedIn()) {
            // Sets the user id to the stored user name before logging, so the purchase is
            // attributed to that user.
            analytics.setUserId(AppPrefs.getUserName());
            analytics.logEvent(FirebaseAnalytics.Event.PURCHASE, extras);
        }
    }

    public static void logSelectContent(Tour route) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, route.getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, route.getTitle());
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, route.getPriceTier().getPrice());

        Bundle extras = new Bundle();
        extras.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[] { bundle });
        extras.putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, "Product selected");

        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, extras);
    }

    public static void logViewItem(Tour route) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, route.getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, route.getTitle());
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, route.getCity().getName());
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, route.getPriceTier().getPrice());

        Bundle extras = new Bundle();
        extras.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        extras.putDouble(FirebaseAnalytics.Param.VALUE, route.getPriceTier().getPrice());
        extras.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[] { bundle });

        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, extras);
    }

    /**
     * Does nothing if init has not run.
     */
    public static void setUserId(String userName) {
        if (AnalyticsTracker.analytics != null) {
            analytics.setUserId(userName);
        }
    }
}
