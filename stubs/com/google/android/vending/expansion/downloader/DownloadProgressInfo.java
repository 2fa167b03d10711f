// Stand-in for the APK expansion downloader library (com.google.android.vending.expansion.downloader):
// the progress of a download, in bytes, bytes per millisecond and milliseconds left.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;
}
