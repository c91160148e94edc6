// Stand-in for the in-app billing helper's Inventory (the Play billing sample's class, not on Maven
// Central): the purchases owned, by SKU.
package com.talvatix.mnewsapp.inapp.lib;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    Inventory() {
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
