/*
 * Receives the downloader's alarm broadcast and asks the expansion-file library to start
 * FileDownloaderService again if the files are still needed.
 */
package com.elritia.phoenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Handles alarms set by the expansion-file downloader: restarts FileDownloaderService if the
 * download is not finished.
 */
public class FileDownloaderAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context inContext, Intent inIntent)
    {
        // A NameNotFoundException from the library is only logged, so a failed restart leaves the
        // download stopped until something starts it again.
        try
        {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(inContext, inIntent, FileDownloaderService.class);
        }
        catch (NameNotFoundException e)
        {
            Log.e("Phoenix", "Failed to restart the expansion file download. (" + e.getMessage() + ")");
        }
    }
}
