// Stand-in for the Supersonic mediation SDK (com.supersonic.mediationsdk): integration check, logs the permissions the app declares.
package com.supersonic.mediationsdk.integration;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public class IntegrationHelper
{
    private static final String TAG = "Supersonic";

    public static void validateIntegration(Activity activity)
    {
        // Checks only these two permissions; the SDK's check also covers its adapters and declared
        // activities.
        String[] permissions = { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE };

        for (String permission : permissions)
        {
            boolean granted = activity.getPackageManager().checkPermission(permission, activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;

            Log.i(TAG, "Integration: " + permission + (granted ? " - VERIFIED" : " - MISSING"));
        }
    }
}
