/*
 * Reads four fields of the signed purchase JSON once, at construction. Only IabHelper creates
 * instances, and only after the signature has checked out.
 */
package com.elritia.phoenix.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the purchase data (JSON) that the billing service signs.
 */
public class Purchase
{
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    Purchase(String jsonPurchaseInfo) throws JSONException
    {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string for a missing key, so no getter returns null; only input
        // that is not a JSON object throws.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    public String getSku()
    {
        return mSku;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }

    public String getToken()
    {
        return mToken;
    }
}
