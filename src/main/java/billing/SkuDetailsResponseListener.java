/*
 * Callback receiving a BillingResult together with the list of SKU details from a query.
 */
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult,
            List skuDetailsList);
}
