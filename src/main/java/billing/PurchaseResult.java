/*
 * Immutable holder pairing a BillingResult with its purchases list. Both are stored as given, so
 * the list is not copied.
 */
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public final class PurchaseResult {
    private final BillingResult billingResult;

    private final List purchases;
    public PurchaseResult(BillingResult billingResult, List purchases) {
        this.purchases = purchases;
        this.billingResult =  billingResult;
    }
    public final BillingResult getBillingResult() {
        return billingResult;
    }
    public final List getPurchases() {
        return purchases;
    }
}
