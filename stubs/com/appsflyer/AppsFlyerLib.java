// Stand-in for the AppsFlyer attribution SDK (com.appsflyer): logs what it is given.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Both methods only log; AppsFlyer's SDK sends them to its servers.
 */
public class AppsFlyerLib
{
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance()
    {
        return sInstance;
    }

    public void startTracking(Application application, String devKey)
    {
        Log.i("AppsFlyer", "startTracking " + application.getPackageName() + " " + devKey);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues)
    {
        Log.i("AppsFlyer", "trackEvent " + eventName + " " + eventValues);
    }
}
