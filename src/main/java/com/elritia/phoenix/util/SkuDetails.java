/*
 * Reads a product's JSON once, keeping the SKU visible to the package so IabHelper can key it in
 * an Inventory; a missing key reads as empty.
 */
package com.elritia.phoenix.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details (JSON from the billing service): its formatted price, currency and price in
 * millionths of the currency.
 */
public class SkuDetails
{
    final String mSku;
    private final String mPrice;
    private final String mCurrencyCode;
    private final int mCurrencyMicros;

    SkuDetails(String jsonSkuDetails) throws JSONException
    {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mCurrencyCode = o.optString("price_currency_code");
        // A price of 1.99 arrives as 1990000 micros; a missing field reads as 0.
        mCurrencyMicros = (int)o.optLong("price_amount_micros");
    }

    public String getPrice()
    {
        return mPrice;
    }

    public String getCurrencyCode()
    {
        return mCurrencyCode;
    }

    public int getCurrencyMicros()
    {
        return mCurrencyMicros;
    }
}
