// Stand-in for Google Play services' advertising id (com.google.android.gms.ads.identifier): an id
// made once for the device and kept, with the limit-ad-tracking choice a test's own call sets;
// without Play services it fails as the real one does.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient
{
    private static boolean sLimitAdTracking = false;

    public static final class Info
    {
        private final String mId;
        private final boolean mLimitAdTracking;

        Info(String id, boolean limitAdTracking)
        {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId()
        {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return mLimitAdTracking;
        }
    }

    // Test hook: the device's limit-ad-tracking setting.
    public static void setLimitAdTrackingEnabled(boolean limitAdTracking)
    {
        sLimitAdTracking = limitAdTracking;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
    {
        // No main-thread check here, unlike Play services, whose getAdvertisingIdInfo throws
        // IllegalStateException on the main thread.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (result == ConnectionResult.SERVICE_INVALID)
        {
            throw new GooglePlayServicesNotAvailableException(result);
        }
        if (result != ConnectionResult.SUCCESS)
        {
            throw new GooglePlayServicesRepairableException("Google Play services needs fixing: " + result);
        }
        // Kept in this app's own preferences, so each app gets its own id, unlike Play services'
        // one id per device.
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE);
        String id = prefs.getString("adid", null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("adid", id).commit();
        }
        return new Info(id, sLimitAdTracking);
    }
}
