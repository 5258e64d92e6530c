package com.melleza.billing;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;

/**
 * Asks Google Play (billing library client) which products and subscriptions the user owns.
 * Purchases are taken as Play reports them; the caller decides what they allow.
 */
public class BillingHelper {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, Inventory inventory);
    }

    public static class AsyncInProgressException extends Exception {
        AsyncInProgressException(String message) {
            super(message);
        }
    }

    private BillingClient client;
    private final String signatureBase64;
    private boolean debugLogging;
    private boolean asyncInProgress;

    public BillingHelper(Context context, String base64PublicKey) {
        signatureBase64 = base64PublicKey;
        client = BillingClient.newBuilder(context.getApplicationContext())
                .setListener((result, purchases) -> { })
                .enablePendingPurchases()
                .build();
    }

    public void setDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(SetupListener listener) {
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                log("setup: " + result.getResponseCode());
                listener.onSetupFinished(new BillingResult(result.getResponseCode(), result.getDebugMessage()));
            }

            @Override
            public void onBillingServiceDisconnected() {
                log("disconnected");
            }
        });
    }

    /** Owned one-time products, then subscriptions; the listener gets both in one inventory. */
    public void queryInventory(InventoryListener listener) throws AsyncInProgressException {
        if (asyncInProgress) throw new AsyncInProgressException("inventory query in progress");
        asyncInProgress = true;
        Inventory inventory = new Inventory();
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (inappResult, inapp) -> {
            inventory.add(inapp);
            client.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subs) -> {
                inventory.add(subs);
                asyncInProgress = false;
                int code = inappResult.getResponseCode() != 0 ? inappResult.getResponseCode() : subsResult.getResponseCode();
                listener.onInventoryLoaded(new BillingResult(code, subsResult.getDebugMessage()), inventory);
            });
        });
    }

    public void dispose() {
        if (client != null) client.endConnection();
        client = null;
    }

    private void log(String message) {
        if (debugLogging) Log.d("BillingHelper", message);
    }
}
