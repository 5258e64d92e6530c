package com.melleza.billing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The purchases Play reports as owned, by product id. */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    void add(List<com.android.billingclient.api.Purchase> owned) {
        if (owned == null) return;
        for (com.android.billingclient.api.Purchase purchase : owned) {
            for (String sku : purchase.getSkus()) purchases.put(sku, new Purchase(purchase));
        }
    }

    /** The purchase of the product, null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
