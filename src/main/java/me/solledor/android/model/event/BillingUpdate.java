/*
 * Holds a Play Billing result together with its list of purchases. Both fields start null and are
 * filled only through the setters. getPurchases hands back the same list reference that was set,
 * not a copy, so changes to that list are seen by every holder.
 */
package me.solledor.android.model.event;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public class BillingUpdate {
    BillingResult billingResult;
    List<Purchase> purchases;

    public BillingResult getBillingResult() {
        return billingResult;
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }

    public void setBillingResult(BillingResult billingResult) {
        this.billingResult = billingResult;
    }

    public void setPurchases(List<Purchase> purchases) {
        this.purchases = purchases;
    }

}
