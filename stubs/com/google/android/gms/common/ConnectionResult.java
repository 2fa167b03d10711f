// Stand-in for Google Play services' connection result (com.google.android.gms.common): an error
// code and, for sign-in, the sign-in screen that resolves it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public final class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SERVICE_INVALID = 9;

    private final int mErrorCode;
    /**
     * A plain Intent here, while Play services' resolution is a PendingIntent sent through
     * startIntentSenderForResult.
     */
    private final Intent mResolution;

    public ConnectionResult(int errorCode, Intent resolution)
    {
        mErrorCode = errorCode;
        mResolution = resolution;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

    public boolean hasResolution()
    {
        return mResolution != null;
    }

    // The resolution is a screen the activity starts; its answer comes back to the activity's
    // onActivityResult with this request code.
    public void startResolutionForResult(Activity activity, int requestCode)
    {
        activity.startActivityForResult(mResolution, requestCode);
    }
}
