package com.melleza.backup;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Test shadow of the billing client: a Play Store whose owned products the test sets. */
@Implements(className = "com.android.billingclient.api.BillingClientImpl")
public class PlayStoreOwning {

    static final List<Purchase> owned = new ArrayList<>();

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(0).build();
    }

    static void own(String sku) throws Exception {
        owned.add(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + sku + "\",\"purchaseState\":1}", "sig"));
    }

    @Implementation
    protected void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(ok());
    }

    @Implementation
    protected void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(ok(), type.equals("subs") ? owned : new ArrayList<>());
    }

    @Implementation
    protected boolean isReady() {
        return true;
    }

    @Implementation
    protected void endConnection() {
    }
}
