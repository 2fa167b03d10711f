// Stand-in for the Play Store's billing service (the host's: bound with the action
// com.android.vending.billing.InAppBillingService.BIND in package com.android.vending). It answers
// unpaid: billing for "inapp" at version 3 is supported, nothing is owned, and a purchase ends
// unpaid (its screen answers response 1). Only a test's own call sets a product's price
// (setPrice; a product without one is unavailable, 4) or makes purchases paid (setPaid: the
// purchase data is signed with SHA1withRSA by the key given, and the product is owned until
// consumed; buying it again answers 7).
// The buy intent is a PendingIntent for the purchase screen's activity intent; its extras are the
// result that screen returns (RESPONSE_CODE, and when paid INAPP_PURCHASE_DATA and
// INAPP_DATA_SIGNATURE). Whoever plays the screen delivers them as the activity result.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends Service
{
    // sku -> { price, currency code, micros }
    private static final Map<String, Object[]> sPrices = new HashMap<String, Object[]>();
    private static boolean sPaid = false;
    private static PrivateKey sKey = null;

    public static void setPrice(String sku, String price, String currencyCode, long micros)
    {
        sPrices.put(sku, new Object[] { price, currencyCode, micros });
    }

    public static void setPaid(boolean paid, PrivateKey key)
    {
        sPaid = paid;
        sKey = key;
    }

    // Owned purchases of this service: sku -> { purchase data, signature, token }
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private int mOrders = 0;

    @Override
    public IBinder onBind(Intent intent)
    {
        return new IInAppBillingService.Stub()
        {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type)
            {
                // Only version 3 for "inapp" is supported, and anything else answers 3; the Play
                // Store's service also supports "subs" and later versions.
                return (apiVersion == 3 && "inapp".equals(type)) ? 0 : 3;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            {
                // Each detail carries only productId, type, price, currency code and micros; the
                // Play Store's details also carry title and description.
                ArrayList<String> details = new ArrayList<String>();
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
                {
                    Object[] price = sPrices.get(sku);
                    if (price != null)
                        details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", price[0],
                                "price_currency_code", price[1], "price_amount_micros", price[2])).toString());
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 0);
                answer.putStringArrayList("DETAILS_LIST", details);
                return answer;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException
            {
                Bundle answer = new Bundle();
                if (!sPrices.containsKey(sku) || mOwned.containsKey(sku))
                {
                    answer.putInt("RESPONSE_CODE", mOwned.containsKey(sku) ? 7 : 4);
                    return answer;
                }

                Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
                screen.putExtra("RESPONSE_CODE", sPaid ? 0 : 1);
                if (sPaid)
                {
                    mOrders++;
                    String token = packageName + "." + sku + "." + mOrders;
                    String data = new JSONObject(Map.of("orderId", "order." + mOrders, "packageName", packageName,
                            "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                            "developerPayload", developerPayload, "purchaseToken", token)).toString();
                    String signature = sign(data);
                    mOwned.put(sku, new String[] { data, signature, token });
                    screen.putExtra("INAPP_PURCHASE_DATA", data);
                    screen.putExtra("INAPP_DATA_SIGNATURE", signature);
                }
                answer.putInt("RESPONSE_CODE", 0);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            {
                ArrayList<String> data = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                // The continuation token and type are ignored, and every owned purchase comes back
                // in one answer, without the INAPP_PURCHASE_ITEM_LIST and INAPP_CONTINUATION_TOKEN
                // that the Play Store's answer also holds.
                for (String[] owned : mOwned.values())
                {
                    data.add(owned[0]);
                    signatures.add(owned[1]);
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 0);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return answer;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            {
                for (Iterator<String[]> it = mOwned.values().iterator(); it.hasNext(); )
                {
                    if (it.next()[2].equals(purchaseToken))
                    {
                        it.remove();
                        return 0;
                    }
                }
                return 8;
            }
        };
    }

    private static String sign(String data) throws RemoteException
    {
        try
        {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(sKey);
            signature.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        }
        catch (Exception ex)
        {
            throw new RemoteException("Cannot sign the purchase: " + ex);
        }
    }
}
