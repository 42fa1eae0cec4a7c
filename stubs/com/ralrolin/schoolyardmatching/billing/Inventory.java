// Part of the stand-in for the store's in-app billing client (billing services are not rebuilt):
// what the user owns. The stand-in's store sells nothing, so it is always empty.
package com.ralrolin.schoolyardmatching.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
