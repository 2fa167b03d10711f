/*
 * Answers network reachability questions using a ConnectivityManager fetched from the application
 * on every call. The constructor only calls nativeInit.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DCReachability
{
    ////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////
    public DCReachability()
    {
        nativeInit();
    }

    public boolean isReachable()
    {
        // Checks whichever network the system reports as active, of any type.
        return isNetworkReachable(getConnectivityManager().getActiveNetworkInfo());
    }

    public boolean isReachableViaWifi()
    {
        // Checks the Wi-Fi network even when it is not the active one.
        return isNetworkReachable(getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI));
    }

    ////////////////////////////////////////////////////////////////////////////
    // Statics
    ////////////////////////////////////////////////////////////////////////////

    private static ConnectivityManager getConnectivityManager()
    {
        return (ConnectivityManager)DCCore.getInstance().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static boolean isNetworkReachable(NetworkInfo info)
    {
        // A missing NetworkInfo, as when no network is active, counts as unreachable, while a
        // network that is still connecting counts as reachable.
        return (info != null) && info.isAvailable() && info.isConnectedOrConnecting();
    }

    ////////////////////////////////////////////////////////////////////////////
    // From C
    ////////////////////////////////////////////////////////////////////////////

    private native void nativeInit();
}
