package com.melleza.billing;

/** An owned product as Play reports it. */
public class Purchase {

    private final com.android.billingclient.api.Purchase purchase;

    Purchase(com.android.billingclient.api.Purchase purchase) {
        this.purchase = purchase;
    }

    public String getToken() {
        return purchase.getPurchaseToken();
    }

    public String getDeveloperPayload() {
        return purchase.getDeveloperPayload();
    }
}
