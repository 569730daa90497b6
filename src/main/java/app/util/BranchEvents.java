package app.util;

import android.content.Context;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchEvent;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.CurrencyType;

import me.solledor.android.model.Tour;

/**
 * Static helpers that log Branch commerce events for a tour. Prices are always reported in USD.
 */
public class BranchEvents {

    /**
     * Each group has its own try, so a missing transport, author or city drops only its own
     * properties and the rest are still added.
     */
    private static void addTourProperties(BranchEvent event, Tour tour) {
        try {
            event.addCustomDataProperty("product_category", tour.getTransport().getName() + " Tour");
        } catch (Exception e) {}
        try {
            event.addCustomDataProperty("seller_name", tour.getAuthor().getName());
            event.addCustomDataProperty("seller_familyName", tour.getAuthor().getLastName());
        } catch (Exception e) {}
        try {
            event.addCustomDataProperty("Destination", tour.getCity().getName());
            event.addCustomDataProperty("Country", tour.getCity().getCountry().getName());
        } catch (Exception e) {}
    }

    /**
     * Unlike the tour events, this one does not check context for null.
     */
    public static void logAddPaymentInfo(Context context) {
        new BranchEvent(BRANCH_STANDARD_EVENT.ADD_PAYMENT_INFO)
                .logEvent(context);

    }

    /**
     * Logs nothing if context or tour is null. The price goes through String.valueOf and
     * parseDouble, so an int price of 4 becomes 4.0. A null price tier throws out of this method.
     */
    public static void logAddToCart(Context context, Tour tour) {
        if (context != null && tour != null) {
            BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                    .setTitle(tour.getTitle())
                    .setContentDescription(tour.getDescription())
                    .setContentImageUrl(tour.getImageUrl())
                    .setContentMetadata(new ContentMetadata()
                            .setPrice(Double.parseDouble(String.valueOf(tour.getPriceTier().getPrice())), CurrencyType.USD)
                            .setProductName(tour.getTitle())
                            .setQuantity(1.0)
                            .setSku(tour.getId()));

            // seller_type is fixed to "Person" for every tour.
            BranchEvent branchEvent = new BranchEvent(BRANCH_STANDARD_EVENT.ADD_TO_CART)
                    .addContentItems(branchUniversalObject)
                    .addCustomDataProperty("seller_type", "Person");

            addTourProperties(branchEvent, tour);

            branchEvent.logEvent(context);
        }
    }

    /**
     * Unlike add-to-cart, this event carries revenue and currency but no seller_type property.
     */
    public static void logAddToWishlist(Context context, Tour tour) {
        if (context != null && tour != null) {
            BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                    .setTitle(tour.getTitle())
                    .setContentDescription(tour.getDescription())
                    .setContentImageUrl(tour.getImageUrl())
                    .setContentMetadata(new ContentMetadata()
                            .setPrice(Double.parseDouble(String.valueOf(tour.getPriceTier().getPrice())), CurrencyType.USD)
                            .setProductName(tour.getTitle())
                            .setQuantity(1.0)
                            .setSku(tour.getId()));

            BranchEvent branchEvent = new BranchEvent(BRANCH_STANDARD_EVENT.ADD_TO_WISHLIST)
                    .addContentItems(branchUniversalObject)
                    .setRevenue(Double.parseDouble(String.valueOf(tour.getPriceTier().getPrice())))
                    .setCurrency(CurrencyType.USD);

            addTourProperties(branchEvent, tour);

            branchEvent.logEvent(context);
        }
    }

    /**
     * Same content item and properties as add-to-cart, sent as INITIATE_PURCHASE.
     */
    public static void logInitiatePurchase(Context context, Tour tour) {
        if (context != null && tour != null) {
            BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                    .setTitle(tour.getTitle())
                    .setContentDescription(tour.getDescription())
                    .setContentImageUrl(tour.getImageUrl())
                    .setContentMetadata(new ContentMetadata()
                            .setPrice(Double.parseDouble(String.valueOf(tour.getPriceTier().getPrice())), CurrencyType.USD)
                            .setProductName(tour.getTitle())
                            .setQuantity(1.0)
                            .setSku(tour.getId()));

            BranchEvent branchEvent = new BranchEvent(BRANCH_STANDARD_EVENT.INITIATE_PURCHASE)
                    .addContentItems(branchUniversalObject)
                    .addCustomDataProperty("seller_type", "Person");

            addTourProperties(branchEvent, tour);

            branchEvent.logEvent(context);
        }
    }

    /**
     * Sends whatever user id is stored in AppPrefs; nothing here checks that one exists.
     */
    public static void logLogin(Context context) {
        new BranchEvent(BRANCH_STANDARD_EVENT.LOGIN)
                .addCustomDataProperty("userID", AppPrefs.getUserId())
                .logEvent(context);
    }

    /**
     * purchaseToken becomes the transaction id. Tax is fixed at 0 and the item quantity at 1.
     */
    public static void logPurchase(Context context, Tour tour, String purchaseToken, String orderId, String productId, String quantity) {
        if (context != null && tour != null) {
            BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                    .setTitle(tour.getTitle())
                    .setContentDescription(tour.getDescription())
                    .setContentImageUrl(tour.getImageUrl())
                    .setContentMetadata(new ContentMetadata()
                            .setPrice(Double.parseDouble(String.valueOf(tour.getPriceTier().getPrice())), CurrencyType.USD)
                            .setProductName(tour.getTitle())
                            .setQuantity(1.0)
                            .setSku(tour.getId()));

            BranchEvent branchEvent = new BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE)
                    .addContentItems(branchUniversalObject)
                    .setTransactionID(purchaseToken)
                    .setRevenue(Double.parseDouble(String.valueOf(tour.getPriceTier().getPrice())))
                    .setCurrency(CurrencyType.USD)
                    .setTax(0.0)
                    .addCustomDataProperty("seller_type", "Person");

            addTourProperties(branchEvent, tour);

            branchEvent.logEvent(context);
        }
    }

    /**
     * Same content item and properties as add-to-cart, sent as VIEW_ITEM.
     */
    public static void logViewItem(Context context, Tour tour) {
        if (context != null && tour != null) {
            BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                    .setTitle(tour.getTitle())
                    .setContentDescription(tour.getDescription())
                    .setContentImageUrl(tour.getImageUrl())
                    .setContentMetadata(new ContentMetadata()
                            .setPrice(Double.parseDouble(String.valueOf(tour.getPriceTier().getPrice())), CurrencyType.USD)
                            .setProductName(tour.getTitle())
                            .setQuantity(1.0)
                            .setSku(tour.getId()));

            BranchEvent branchEvent = new BranchEvent(BRANCH_STANDARD_EVENT.VIEW_ITEM)
                    .addContentItems(branchUniversalObject)
                    .addCustomDataProperty("seller_type", "Person");

            addTourProperties(branchEvent, tour);

            branchEvent.logEvent(context);
        }
    }
}
