// Stand-in for the APK expansion downloader library (com.google.android.vending.expansion.downloader):
// what the download service reports to its client. States are numbered as the library numbers them.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient
{
    int STATE_IDLE = 1;
    int STATE_FETCHING_URL = 2;
    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
