/*
 * Holds one query's results in two SKU-keyed maps, which IabHelper fills directly through package
 * access; callers only read them.
 */
package com.elritia.phoenix.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What one inventory query found: the product details and the owned purchases, both keyed by SKU.
 * IabHelper fills it.
 */
public class Inventory
{
    final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku)
    {
        // Unknown SKUs give null; hasDetails and hasPurchase tell an absent SKU apart without a
        // null check.
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku)
    {
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku)
    {
        return mSkuMap.containsKey(sku);
    }
}
