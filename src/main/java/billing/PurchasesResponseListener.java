/*
 * Callback receiving a BillingResult together with the purchases list it returned.
 */
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface PurchasesResponseListener {
    void onPurchasesResponse(BillingResult billingResult,
            List purchases);
}
