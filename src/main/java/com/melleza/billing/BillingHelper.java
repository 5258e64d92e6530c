package com.melleza.billing;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks Google Play (billing library client) which products and subscriptions the user owns.
 * A purchase whose signature does not verify against the public key given is left out (none when
 * the key does not parse); the caller decides what the others allow.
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
            inventory.add(verified(inapp));
            client.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subs) -> {
                inventory.add(verified(subs));
                asyncInProgress = false;
                int code = inappResult.getResponseCode() != 0 ? inappResult.getResponseCode() : subsResult.getResponseCode();
                listener.onInventoryLoaded(new BillingResult(code, subsResult.getDebugMessage()), inventory);
            });
        });
    }

    private List<com.android.billingclient.api.Purchase> verified(List<com.android.billingclient.api.Purchase> reported) {
        List<com.android.billingclient.api.Purchase> kept = new ArrayList<>();
        if (reported != null) for (com.android.billingclient.api.Purchase purchase : reported) if (verifies(purchase)) kept.add(purchase);
        return kept;
    }

    /** SHA1withRSA over the purchase's JSON, as PurchasePrepare checks its purchases. */
    private boolean verifies(com.android.billingclient.api.Purchase purchase) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT))));
            sig.update(purchase.getOriginalJson().getBytes());
            return sig.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log("purchase not verified: " + e);
            return false;
        }
    }

    public void dispose() {
        if (client != null) client.endConnection();
        client = null;
    }

    private void log(String message) {
        if (debugLogging) Log.d("BillingHelper", message);
    }
}
