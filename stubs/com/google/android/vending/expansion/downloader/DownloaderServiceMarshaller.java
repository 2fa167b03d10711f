// Stand-in for the APK expansion downloader library (com.google.android.vending.expansion.downloader):
// turns calls on IDownloaderService into messages to the service's messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller
{
    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

    public static IDownloaderService CreateProxy(final Messenger serviceMessenger)
    {
        return new IDownloaderService()
        {
            @Override
            public void onClientUpdated(Messenger clientMessenger)
            {
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                // Carries the client messenger in replyTo; the library puts it in the message's
                // data bundle.
                msg.replyTo = clientMessenger;
                try
                {
                    serviceMessenger.send(msg);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        };
    }
}
