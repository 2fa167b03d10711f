// Stand-in for Google Play services' availability check (com.google.android.gms.common): reads the
// host's Play services package from the package manager, and offers the store page as the fix.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GooglePlayServicesUtil
{
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static int isGooglePlayServicesAvailable(Context context)
    {
        try
        {
            // Checks only presence and enabled state, so SERVICE_VERSION_UPDATE_REQUIRED and
            // SERVICE_INVALID never return; Play services also checks version and signature.
            PackageInfo info = context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return (info.applicationInfo != null && !info.applicationInfo.enabled) ? ConnectionResult.SERVICE_DISABLED : ConnectionResult.SUCCESS;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    // Shows a dialog for the errors the store can fix; its button opens the Play services page for
    // result with requestCode.
    public static boolean showErrorDialogFragment(final int errorCode, final Activity activity, final int requestCode)
    {
        if (activity == null || errorCode < ConnectionResult.SERVICE_MISSING || errorCode > ConnectionResult.SERVICE_DISABLED)
        {
            return false;
        }
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                new AlertDialog.Builder(activity)
                    .setMessage("Google Play services is unavailable (" + errorCode + ").")
                    .setPositiveButton("Get Google Play services", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Every error opens the store page; Play services sends a disabled
                            // service to its settings instead.
                            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE)), requestCode);
                        }
                    })
                    .show();
            }
        });
        return true;
    }
}
