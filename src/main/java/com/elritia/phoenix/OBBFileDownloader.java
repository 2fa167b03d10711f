/*
 * Decides whether the app's main and patch .obb files, at the version codes given in manifest
 * metadata, already exist under external storage. If not, it gets write permission and then starts
 * a download service through the expansion downloader library. A single instance is made by
 * createInstance, and its constructor either marks the files valid (state 5) or begins the
 * download. A repeatedly called update() drives the permission prompt, and permissionResult
 * retries the download. The library callbacks update the fields that getOBBDownloadState and
 * getOBBDownloadInfo report, and pack files are registered when state 5 is reached, either at
 * creation or from a callback.
 */
package com.elritia.phoenix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

public final class OBBFileDownloader implements IDownloaderClient
{
    /**
     * Shared instance; getInstance returns null until createInstance has run.
     */
    private static OBBFileDownloader sInstance = null;
    /**
     * Assigned inside a UI-thread runnable, and only when the service reports a download is
     * needed, so stop and resume do nothing until then.
     */
    private IStub mDownloaderStub = null;
    private IDownloaderService mRemoteService = null;
    /**
     * Raw library download state; it starts at 1 and is set to 5 directly when the files are
     * already present.
     */
    private int mCurrentDownloadState = 1;
    private DownloadProgressInfo mCurrentDownloadInfo = null;
    /**
     * One of the ValidState constants; getOBBDownloadState uses it to choose what it reports.
     */
    private int mValidState = ValidState.NOT_VALID;
    /**
     * Keeps update() from stacking prompts; it is cleared only by permissionResult when a
     * non-empty result arrives.
     */
    private boolean mRequestingPermissions = false;

    public static OBBFileDownloader getInstance()
    {
        return sInstance;
    }

    /**
     * Later calls return the existing instance and ignore the activity. Files found at
     * construction means no stub is made and no download callback will come, so pack files are
     * registered here instead.
     */
    public static OBBFileDownloader createInstance(Activity activity)
    {
        if (sInstance == null)
        {
            sInstance = new OBBFileDownloader(activity);

            if (sInstance.mCurrentDownloadState == 5)
                DCCore.getInstance().getDCFile().registerPackFiles();
        }

        return sInstance;
    }

    /**
     * DCCore must already exist, since the file check reads its metadata and package name.
     */
    private OBBFileDownloader(Activity activity)
    {
        if (!hasLatestOBBFiles())
            doOBBDownload(activity);
        else
        {
            mCurrentDownloadState = 5;
            mValidState = ValidState.VALID;
        }
    }

    public final void stop()
    {
        if (mDownloaderStub != null)
            mDownloaderStub.disconnect(DCCore.getInstance().getApplication());
    }

    public final void resume()
    {
        if (mDownloaderStub != null)
            mDownloaderStub.connect(DCCore.getInstance().getApplication());
    }

    /**
     * Acts only while permission is required and no request is pending. If the system wants a
     * rationale shown, a dialog that only its OK button can close shows it on the UI thread and
     * then requests; otherwise it requests directly.
     */
    public final void update()
    {
        if (mValidState == ValidState.PERMISSION_REQUIRED && !mRequestingPermissions)
        {
            // Set before asking so the next update() calls don't open a second prompt.
            mRequestingPermissions = true;

            if (ActivityCompat.shouldShowRequestPermissionRationale(DCCore.getInstance().getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final Activity activity = DCCore.getInstance().getActivity();
                activity.runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setTitle("Permission Required");
                        dialog.setMessage("Storage access is required to download additional data for this app.");
                        dialog.setCancelable(false);
                        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override public final void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                requestPermission();
                            }
                        });
                        AlertDialog alert = dialog.create();
                        alert.setCancelable(false);
                        alert.setCanceledOnTouchOutside(false);
                        alert.show();
                    }
                });
            }
            else
                requestPermission();
        }
    }

    /**
     * NOT_VALID and VALID pass the library state through, PERMISSION_REQUIRED reports 20, and
     * REGISTERING or anything else reports 1; e.g. with mValidState 2 it returns 20 whatever
     * mCurrentDownloadState holds.
     */
    public final int getOBBDownloadState()
    {
        switch (mValidState)
        {
        case ValidState.NOT_VALID:
        case ValidState.VALID: return mCurrentDownloadState;
        // Reported while storage permission is still missing
        case ValidState.PERMISSION_REQUIRED: return 20;
        default: return 1;
        }
    }

    public final DownloadProgressInfo getOBBDownloadInfo()
    {
        return mCurrentDownloadInfo;
    }

    public static String getLatestOBBFilename(boolean mainOBB) { return getOBBFilename(mainOBB, getLatestOBBVersionCode(mainOBB)); }
    public static boolean fileExists(String fullPathFilename) { return (fullPathFilename == null) ? false : new File(fullPathFilename).exists(); }

    /**
     * Called once the stub connects; it builds a proxy to the service and hands it the stub's
     * messenger so state and progress come back to this object.
     */
    @Override
    public final void onServiceConnected(Messenger m)
    {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderStub.getMessenger());
    }

    @Override
    public final void onDownloadStateChanged(int newState)
    {
        // Registration runs synchronously inside the callback; any state other than 5 makes the
        // files not valid again.
        if (newState == 5)
        {
            mValidState = ValidState.REGISTERING;
            DCCore.getInstance().getDCFile().registerPackFiles();
            mValidState = ValidState.VALID;
        }
        else
            mValidState = ValidState.NOT_VALID;

        mCurrentDownloadState = newState;
    }

    @Override
    public final void onDownloadProgress(DownloadProgressInfo progress)
    {
        mCurrentDownloadInfo = progress;
    }

    /**
     * Example: main, version 7, package com.example.game gives <external
     * storage>/Android/obb/com.example.game/main.7.com.example.game.obb.
     */
    private static String getOBBFilename(boolean mainOBB, int version)
    {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + DCCore.getInstance().getApplication().getPackageName() + "/" + (mainOBB ? "main." : "patch.") + version + "." + DCCore.getInstance().getApplication().getPackageName() + ".obb";
    }

    /**
     * A missing bundle or key yields 0.
     */
    private static int getLatestOBBVersionCode(boolean mainOBB)
    {
        Bundle metaData = DCCore.getInstance().getMetadataBundle();
        if (metaData != null)
            return (mainOBB ? metaData.getInt("com.elritia.phoenix.MAIN_OBB_LAST_VERSION_CODE", 0) : metaData.getInt("com.elritia.phoenix.PATCH_OBB_LAST_VERSION_CODE", 0));
        return 0;
    }

    public static boolean hasLatestOBBFiles()
    {
        int mainVersion = getLatestOBBVersionCode(true);
        int patchVersion = getLatestOBBVersionCode(false);
        // A version code of 0 or less means that file isn't required; e.g. main 3 and patch 0 is
        // true exactly when main.3 exists.
        return ((mainVersion <= 0) || fileExists(getOBBFilename(true, mainVersion))) && ((patchVersion <= 0) || fileExists(getOBBFilename(false, patchVersion)));
    }

    /**
     * Runtime permission is checked only on API 23+, against DCCore's activity. Without it, only
     * PERMISSION_REQUIRED is set and update() takes over. With it, a PendingIntent that reopens
     * the activity class goes to the service, and a nonzero start result creates and connects the
     * stub; a zero result or an exception leaves no stub and no callbacks.
     */
    private void doOBBDownload(final Activity activity)
    {
        boolean hasPermission = true;
        if(Build.VERSION.SDK_INT>=23) {
            if(ContextCompat.checkSelfPermission(DCCore.getInstance().getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
        }

        if(!hasPermission)
            mValidState = ValidState.PERMISSION_REQUIRED;
        else
        {
            mValidState = ValidState.NOT_VALID;
            // Inside the anonymous Runnable, this refers to the Runnable, so the outer instance is
            // captured for CreateStub.
            final OBBFileDownloader downloader = this;
            activity.runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    Intent notifierIntent = new Intent(activity, activity.getClass());
                    notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    try
                    {
                        if (DownloaderService.startDownloadServiceIfRequired(activity, pendingIntent, FileDownloaderService.class) != 0)
                        {
                            mDownloaderStub = DownloaderClientMarshaller.CreateStub(downloader, FileDownloaderService.class);
                            mDownloaderStub.connect(activity);
                        }
                    }
                    catch (Exception e)  {}
                }
            });
        }
    }

    /**
     * Only the first result is read, since one permission is requested. Granted restarts the
     * download, which now passes the check; denied leaves PERMISSION_REQUIRED so the next update()
     * asks again. An empty array leaves the pending flag set.
     */
    public final void permissionResult(int[] grantResults)
    {
        if (grantResults.length > 0)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                doOBBDownload(DCCore.getInstance().getActivity());
            mRequestingPermissions = false;
        }
    }

    /**
     * The result comes back through the activity's onRequestPermissionsResult, which forwards it
     * to DCCore.
     */
    static void requestPermission()
    {
        ActivityCompat.requestPermissions(DCCore.getInstance().getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 32496);
    }

    final static class ValidState
    {
        static public final int NOT_VALID             = 1;
        static public final int PERMISSION_REQUIRED   = 2;
        static public final int REGISTERING           = 3;
        static public final int VALID                 = 4;

        protected ValidState() {}
    }
}
