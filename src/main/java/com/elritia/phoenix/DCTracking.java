/*
 * Sends purchase events to AppsFlyer for the app. setup must run first with a non-null developer
 * key: it starts AppsFlyer tracking, keeps the application context and calls into native code.
 * purchaseEventData sends nothing until that has happened.
 */
package com.elritia.phoenix;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class DCTracking {

    /**
     * Becomes true only in setup when a key is given, and is never reset afterwards.
     */
    private boolean mEnabled = false;
    private Context mContext;

    public void setup(Application application, String developerKey) {
        // The developer key is a credential, so only its presence is logged.
        System.out.println("DCTracking::setup: " + (developerKey != null ? "<key set>" : "null"));
        if (developerKey != null) {

            AppsFlyerLib.getInstance().startTracking(application, developerKey);
            mEnabled = true;
            // The application context is kept and reused for every purchase event.
            mContext = application.getApplicationContext();

            System.out.println("DCTracking::setup: nativeInit in");
            // Native initialisation runs only after tracking has started and the context is
            // stored.
            this.nativeInit();
            System.out.println("DCTracking::setup: nativeInit out");
        }
    }

    /**
     * Reports one purchase as an af_purchase event with the amount as revenue. Calls made before a
     * successful setup are logged and dropped.
     */
    public void purchaseEventData(String productId, String currencyId, double amount) {
        System.out.println("DCTracking::purchaseEventData: " + productId + " " + currencyId + " " + amount + " " + mEnabled);
        if (mEnabled) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_content_type", "category_a");
            eventValue.put("af_revenue", amount);
            eventValue.put("af_content_id", productId);
            eventValue.put("af_currency", currencyId);
            AppsFlyerLib.getInstance().trackEvent(mContext, "af_purchase", eventValue);
        }
    }

    protected native void nativeInit();
}
