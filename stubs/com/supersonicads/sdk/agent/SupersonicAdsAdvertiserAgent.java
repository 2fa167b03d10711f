// Stand-in for the SupersonicAds advertiser agent (com.supersonicads.sdk.agent): logs the app start it is told of.
package com.supersonicads.sdk.agent;

import android.app.Activity;
import android.util.Log;

public class SupersonicAdsAdvertiserAgent
{
    private static SupersonicAdsAdvertiserAgent sInstance = null;

    public static synchronized SupersonicAdsAdvertiserAgent getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new SupersonicAdsAdvertiserAgent();
        }

        return sInstance;
    }

    public void reportAppStarted(Activity activity)
    {
        // Nothing is sent to a server, as the SDK's agent does.
        Log.i("Supersonic", "App started: " + activity.getPackageName());
    }
}
