// Stand-in for the APK expansion downloader library (com.google.android.vending.expansion.downloader):
// what a client asks of the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Only onClientUpdated is declared. The library's interface also has pause, continue, abort, flag
 * and status requests.
 */
public interface IDownloaderService
{
    // Gives the service the messenger it reports to; the service answers with its current state
    void onClientUpdated(Messenger clientMessenger);
}
