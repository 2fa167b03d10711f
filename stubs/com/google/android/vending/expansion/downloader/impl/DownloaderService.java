// Stand-in for the APK expansion downloader library (com.google.android.vending.expansion.downloader.impl):
// the download service. The expansion files to fetch come from the licence server, so each start
// first runs a licence check with the app's public key and salt; the licence server always refuses,
// so the download ends in STATE_FAILED_UNLICENSED and no file is fetched. The state goes to the
// connected client through its messenger.
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.SuperPolicy;

public abstract class DownloaderService extends Service implements IDownloaderService
{
    public static final String EXTRA_PENDING_INTENT = "EPI";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClientMessenger = null;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE)
                onClientUpdated(msg.replyTo);
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    // Nothing records a finished download (none can finish without a licence), so a licence check
    // is always required: the service is started for it.
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException
    {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        // The library returns NO_DOWNLOAD_REQUIRED once its files are recorded as complete, and
        // DOWNLOAD_REQUIRED when a download is pending.
        return LVL_CHECK_REQUIRED;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SuperPolicy policy = new SuperPolicy(this, new AESObfuscator(getSALT(), getPackageName(), deviceId));
        new LicenseChecker(this, policy, getPublicKey()).checkAccess(new LicenseCheckerCallback()
        {
            @Override
            public void respond(int response, int error)
            {
                // No licence, so no file list to fetch
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
                stopSelf();
            }

            @Override
            public void applicationError(int errorCode)
            {
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
                stopSelf();
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger)
    {
        mClientMessenger = clientMessenger;
        // Only the state is replayed to a newly attached client; the library also resends the last
        // download progress.
        setState(mState);
    }

    private void setState(int state)
    {
        mState = state;
        if (mClientMessenger == null)
            return;
        try
        {
            mClientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }
}
