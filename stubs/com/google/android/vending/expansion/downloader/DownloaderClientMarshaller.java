// Stand-in for the APK expansion downloader library (com.google.android.vending.expansion.downloader):
// the client's stub, which binds to the download service and turns the service's messages into
// IDownloaderClient calls on the main looper.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller
{
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService)
    {
        return new IStub()
        {
            private boolean mBound = false;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    // Only state changes are passed on. The library also delivers progress, so
                    // onDownloadProgress is never called through this stub.
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
                        client.onDownloadStateChanged(msg.arg1);
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName className)
                {
                }
            };

            @Override
            public Messenger getMessenger()
            {
                return mMessenger;
            }

            @Override
            public void connect(Context c)
            {
                if (!mBound)
                    mBound = c.bindService(new Intent(c, downloaderService), mConnection, 0);
            }

            @Override
            public void disconnect(Context c)
            {
                if (mBound)
                {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }

    // For an alarm receiver: starts the service again with the notification intent the alarm carries
    public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass) throws NameNotFoundException
    {
        PendingIntent notificationClient = intent.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
        return DownloaderService.startDownloadServiceIfRequired(context, notificationClient, serviceClass);
    }
}
