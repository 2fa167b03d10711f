/*
 * Obtains a Google Cloud Messaging registration ID and hands it to native code. The constructor
 * either reuses the ID stored for the running app version or requests a new one on a background
 * task, leaving it in mPendingRegistrationID. update then saves the pending ID together with the
 * version code, passes it to native code once and clears it. Because the version code is stored
 * with the ID, an app update discards the stored ID and a new registration is made.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GoogleRemoteNotifications {
    private static volatile GoogleRemoteNotifications sInstance = null;
    private GoogleCloudMessaging mGCM = null;
    /**
     * Written by the constructor or the background task and consumed by update; null means nothing
     * is waiting.
     */
    private String mPendingRegistrationID = null;

    private native void nativeProcessRegistrationID(String registrationID);

    public static GoogleRemoteNotifications getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleRemoteNotifications();
        }
        return sInstance;
    }

    private GoogleRemoteNotifications() {
        // Without Play Services, mGCM stays null and no registration ID is ever produced.
        boolean isPlayServicesAvailable = ConnectionResult.SUCCESS == GooglePlayServicesUtil.isGooglePlayServicesAvailable(DCCore.getInstance().getApplication());

        if (isPlayServicesAvailable) {
            mGCM = GoogleCloudMessaging.getInstance(DCCore.getInstance().getActivity());

            // If we don't already have a registration ID (or the app has been updated), get one
            if (getStoredRegistrationID().isEmpty()) {
                // The AsyncTask is created on the UI thread, while the blocking register call runs
                // in its background method.
                DCCore.runOnUiThread(new Runnable() {
                    public void run() {
                        new AsyncTask() {
                            @Override
                            protected Void doInBackground(Object... params) {
                                try {
                                    Bundle bundle = DCCore.getInstance().getMetadataBundle();
                                    String senderID = bundle == null ? "" : bundle.getString("com.elritia.phoenix.GoogleRemoteNotifications.SenderID");
                                    // Any exception is swallowed and leaves mPendingRegistrationID
                                    // null, so update does nothing and no retry happens in this
                                    // instance.
                                    mPendingRegistrationID = mGCM.register(senderID);
                                } catch (Exception e) {
                                }
                                return null;
                            }
                        }.execute();
                    }
                });
            } else {
                // A stored ID still goes through update, so native code receives it on every
                // launch.
                mPendingRegistrationID = getStoredRegistrationID();
            }
        }
    }

    public final void update() {
        if (mPendingRegistrationID != null) {
            SharedPreferences.Editor    editor = DCCore.getInstance().getSharedPreferences().edit();
            editor.putInt("CurrentVersionCode", getCurrentVersionCode());
            editor.putString("GCMRegistrationID", mPendingRegistrationID);
            // commit writes synchronously, so the ID and version code are saved before native code
            // is told.
            editor.commit();
            nativeProcessRegistrationID(mPendingRegistrationID);
            mPendingRegistrationID = null;
        }
    }

    /**
     * Returns an empty string when the saved version code differs from the running one, for
     * example saved 7 and running 8, which makes the constructor register again.
     */
    static private String getStoredRegistrationID() {
        SharedPreferences   prefs = DCCore.getInstance().getSharedPreferences();
        if (prefs.getInt("CurrentVersionCode", Integer.MIN_VALUE) != getCurrentVersionCode())
        {
            return "";
        }
        else
        {
            return prefs.getString("GCMRegistrationID", "");
        }
    }

    static private int getCurrentVersionCode() {
        // Integer.MIN_VALUE is returned if the package lookup fails; it equals the getInt default,
        // so a stored ID saved without a version code would then still be returned.
        int versionCode = Integer.MIN_VALUE;
        try
        {
            Activity    activity = DCCore.getInstance().getActivity();
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        }
        catch (Exception e)
        {
        }
        return versionCode;
    }
}
