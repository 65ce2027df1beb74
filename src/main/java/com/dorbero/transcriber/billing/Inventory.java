package com.dorbero.transcriber.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases found by an inventory query, by SKU.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /** Returns the purchase of this SKU, or null if it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
