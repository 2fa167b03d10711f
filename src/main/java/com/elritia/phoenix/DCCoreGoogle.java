/*
 * Extends the core with Google-specific license, social, file, rating, store and expansion-file
 * support. Its builders fill module fields before delegating to the base builders, which skip
 * fields that are already set. While expansion files are missing or still downloading, update
 * reports download progress to native code instead of running the base update.
 * finishInitialisation also starts a thread that reads the advertising ID and hands the result to
 * the platform module on the UI thread.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import java.io.IOException;

// Core (+Google)

public class DCCoreGoogle extends DCCore
{
  // Constructor

  public DCCoreGoogle(Activity activity, Bundle savedInstanceState)
  {
    super(activity, savedInstanceState);
  }

  // Update

  public void update()
  {
		// Update the Google store

  	if (DDStoreGoogle.getInstance() != null)
  	{
    	// The store updates on every frame, even while a download holds back the base update.
    	DDStoreGoogle.getInstance().update();
  	}

    // Update remote notifications

    GoogleRemoteNotifications.getInstance().update();

    // Update OBB file downloads

    OBBFileDownloader obbFileDownloader = OBBFileDownloader.getInstance();

    if (obbFileDownloader != null)
    {
    	// Downloads take over the frame while the latest expansion files are absent or the
    	// downloader state is anything but 5. For example, state 5 with the files present falls
    	// through to the normal update.
    	if ((!OBBFileDownloader.hasLatestOBBFiles()) || (obbFileDownloader.getOBBDownloadState() != 5))
    	{
        obbFileDownloader.update();

        DownloadProgressInfo info = obbFileDownloader.getOBBDownloadInfo();

        if (info != null)
        {
          nativeUpdateDownload(obbFileDownloader.getOBBDownloadState(), info.mOverallProgress, info.mOverallTotal, info.mCurrentSpeed, info.mTimeRemaining);
        }
        else
        {
          // Without progress info, native code receives current 0, total 1, and zero speed and
          // time.
          nativeUpdateDownload(obbFileDownloader.getOBBDownloadState(), 0, 1, 0.0f, 0);
        }

        // Returning here skips super.update, so the native update, error handling and queued error
        // reports wait until the download is done.
        return;
    	}
    }

    super.update();
  }

  // Build un-dependant modules

  public void buildEarlyModules()
  {
  	super.buildEarlyModules();

  	// These two fields are filled only here; DCCore.buildEarlyModules does not create them.
  	if (mDCLicensing == null)
  	{
    	mDCLicensing = new DCLicensingGoogle();
  	}

  	if (mDMSocialServices == null)
  	{
    	mDMSocialServices = new DMSocialServicesGoogle();
  	}
  }

  // Build modules (dependant on dimensions)

  public void buildModules()
  {
  	// Set before super.buildModules, so the base does not create a plain DCFile in its place.
  	if (mDCFile == null)
  	{
    	mDCFile = new DCFileGoogle();
    }

    if (mDCAppRate == null)
    {
      mDCAppRate = new DCAppRateGoogle();
    }

  	super.buildModules();
  }

  // A late finish initialisation of systems goes in here

  public void finishInitialisation()
  {
  	// These run before super.finishInitialisation; mDCLicensing was created in buildEarlyModules.
  	OBBFileDownloader.createInstance(getActivity());
  	DDStoreGoogle.createInstance();

  	mDCLicensing.finishInitialisation();

  	// The advertising ID lookup blocks, so it runs on its own thread and posts its result back
  	// through runOnUiThread.
  	new Thread(new Runnable()
    {
    	public final void run()
    	{
        final DCPlatform dcPlatform = getDCPlatform();

        final Runnable disableRunnable = new Runnable()
        {
          public final void run()
          {
          	dcPlatform.disableAdvertisingID();
          }
        };

        final AdvertisingIdClient.Info idInfo;

        try
        {
          idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getActivity());
        }
        catch(IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e)
        {
          // Any of these failures disables the advertising ID.
          runOnUiThread(disableRunnable);

          return;
        }

        final String advertID = idInfo.getId();

        // The ID is passed on only when the user has not limited ad tracking.
        if (!idInfo.isLimitAdTrackingEnabled())
        {
        	runOnUiThread(new Runnable()
          {
          	public final void run()
          	{
		    			dcPlatform.enableAdvertisingID(advertID);
          	}
          });
        }
        else
        {
          runOnUiThread(disableRunnable);
        }
      }
    }).start();

  	super.finishInitialisation();
  }

  // Handle activity lifecycle resume

  public void resume(Activity activity)
  {
  	super.resume(activity);

  	OBBFileDownloader obbFileDownloader = OBBFileDownloader.getInstance();

  	if (obbFileDownloader != null)
  	{
    	obbFileDownloader.resume();
  	}
  }

  // Handle activity lifecycle destroy

  public void destroy(Activity activity)
  {
  	super.destroy(activity);

  	OBBFileDownloader obbFileDownloader = OBBFileDownloader.getInstance();

  	if (obbFileDownloader != null)
  	{
    	obbFileDownloader.stop();
  	}
  }

  // Handle activity results

  public void activityResult(int requestCode, int resultCode, Intent data)
  {
		// Google store

  	if (DDStoreGoogle.getInstance() != null)
  	{
      // The store sees each result before the base modules do.
      DDStoreGoogle.getInstance().activityResult(requestCode, resultCode, data);
    }

    super.activityResult(requestCode, resultCode, data);
  }

	// Handle permission results

  public void permissionResult(int requestCode, String[] permissions, int[] grantResults)
  {
		// Routes by request code; other codes are ignored. The cast needs mDCFile to be a
		// DCFileGoogle, which buildModules here ensures.
		switch(requestCode)
		{
			case 19054:
				((DCFileGoogle) mDCFile).permissionResult(grantResults);
				break;

			case 32496:
				OBBFileDownloader.getInstance().permissionResult(grantResults);
				break;
		}
  }

  // Get platform name

  public String getPlatformName()
  {
    return "Google";
  }

  // Native methods

  private native void nativeUpdateDownload(int state, long current, long total, float speed, long time);
}
