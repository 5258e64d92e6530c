/*
 * Stands in for the billing client builder in Robolectric tests, so every client the app builds is
 * a Store that answers at once from the static owned list. Tests fill that list through own or
 * ownOnly, and TestStoreKey adds signed entries to it. The list is static, so it carries over
 * between tests in the same process until ownOnly clears it. Only subscription queries see the
 * owned purchases, other purchase types get an empty list, and most other calls report failure
 * codes.
 */
package com.melleza.backup;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Test shadow of the billing client's builder: a Play Store whose owned subscriptions the test sets. */
@Implements(className = "com.android.billingclient.api.BillingClient$Builder")
public class PlayStoreOwning {

    /**
     * Shared by queryPurchasesAsync, queryPurchases and TestStoreKey.own; queryPurchasesAsync
     * hands out this very list to its listener.
     */
    static final List<Purchase> owned = new ArrayList<>();

    static void own(String sku) throws Exception {
        // Builds the purchase JSON by hand: own("x") gives productId x, token t-x and
        // purchaseState 1. The signature is the fixed string sig, not a real one over the JSON.
        owned.add(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + sku + "\",\"purchaseState\":1}", "sig"));
    }

    /** For tests of other packages: from now on the store owns just these subscriptions. */
    public static void ownOnly(String... skus) throws Exception {
        // Clearing first drops purchases left by earlier calls or earlier tests, since the list is
        // static.
        owned.clear();
        for (String sku : skus) own(sku);
    }

    /**
     * Replaces Builder.build, so nothing set on the builder reaches the Store it returns.
     */
    @Implementation
    protected BillingClient build() {
        return new Store();
    }

    static class Store extends BillingClient {
        private static BillingResult result(int code) {
            return BillingResult.newBuilder().setResponseCode(code).build();
        }

        /**
         * Calls the listener before returning, with code 0, the library's OK code, so setup
         * finishes synchronously inside startConnection.
         */
        @Override public void startConnection(BillingClientStateListener listener) { listener.onBillingSetupFinished(result(0)); }
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
            // Only the "subs" type returns owned; any other type gets a fresh empty list.
            listener.onQueryPurchasesResponse(result(0), type.equals("subs") ? owned : new ArrayList<>());
        }
        @Override public boolean isReady() { return true; }
        @Override public void endConnection() { }
        @Override public int getConnectionState() { return 2; }
        @Override public BillingResult isFeatureSupported(String feature) { return result(-2); }
        /**
         * Code 3 here means no purchase flow can start. Acknowledge, consume, price change,
         * history and SKU queries below get the same code, and the last two also get null lists.
         */
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return result(3); }
        @Override public Purchase.PurchasesResult queryPurchases(String type) { return new Purchase.PurchasesResult(result(0), owned); }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { l.onAcknowledgePurchaseResponse(result(3)); }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { l.onConsumeResponse(result(3), p.getPurchaseToken()); }
        @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { l.onPriceChangeConfirmationResult(result(3)); }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { l.onPurchaseHistoryResponse(result(3), null); }
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { l.onSkuDetailsResponse(result(3), null); }
    }
}
