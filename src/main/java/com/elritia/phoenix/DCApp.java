/*
 * Reads the app's label, optional full display name, version name and code, package name and
 * first-recorded version once at construction, then hands them to native code. The first version
 * is kept in the core's shared preferences so it survives upgrades. Getters return the cached
 * values; the other methods forward to the core, the activity or native code.
 */
package com.elritia.phoenix;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class DCApp
{
	// Member variables
	private String	mAppName			= null;
	private String	mAppFullName		= null;
	private String	mCurrentVersion		= null;
	private int		mCurrentVersionCode	= 0;
	private String	mFirstVersion		= null;
	private	String	mPackageName		= null;

	// Constructors
	public DCApp()
	{
		// Any exception, such as a missing package from getPackageInfo, is swallowed: fields set
		// before it keep their values, the rest stay null or 0, and nativeInit is skipped.
		try
		{
			// Get application and package information
			DCCore core = DCCore.getInstance();
			// With no core instance nothing is read and every getter returns null or 0.
			if (core != null)
			{
				PhoenixApplication application = core.getApplication();
				Bundle metaData = core.getMetadataBundle();
				mPackageName = application.getPackageName();
				PackageManager pm = application.getApplicationContext().getPackageManager();
				PackageInfo info = pm.getPackageInfo(mPackageName, 0);
				mAppName = (String)(pm.getApplicationLabel(pm.getApplicationInfo(mPackageName, 0)));
				// Check for full app name
				if (metaData != null)
				{
					// The metadata key overrides the label; when it is absent, or there is no
					// metadata bundle, the label is used.
					mAppFullName = metaData.getString("com.elritia.phoenix.AppNameFull");
					if (mAppFullName == null)
					{
						mAppFullName = mAppName;
					}
				}
				else
				{
					mAppFullName = mAppName;
				}
				// Set up current version
				mCurrentVersion = info.versionName;
				mCurrentVersionCode = info.versionCode;
				// Set up first version
				SharedPreferences preferences = DCCore.getInstance().getSharedPreferences();
				// An empty default means the key was never written, so the current version is
				// stored once. Installed at "1.0" and later updated to "1.2", first version stays
				// "1.0" while current version reads "1.2".
				mFirstVersion = preferences.getString("FirstVersion", "");
				if (mFirstVersion.isEmpty())
				{
					mFirstVersion = mCurrentVersion;
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("FirstVersion", mFirstVersion);
					// commit writes synchronously, so the value is saved before native code
					// receives it.
					editor.commit();
				}
				// Initialize native side
				nativeInit(mAppName, mCurrentVersion, mFirstVersion, mPackageName);
			}
		}
		catch (Exception exc)
		{
			// Initialization failures are ignored
		}
	}

	// Public functions

	public void terminate()
	{
		// Close the core
		DCCore.getInstance().close();
	}
	
	/**
	 * Throws ClassCastException if the core's current activity is not a PhoenixActivity.
	 */
	public void playVideo(String videoName, boolean cancelable)
	{
		// Pass call to activity
		((PhoenixActivity)(DCCore.getInstance().getActivity())).playVideo(videoName, cancelable);
	}

	// Public accessor functions
	public String getAppName()				{	return mAppName;			}
	public String getAppFullName()			{	return mAppFullName;		}
	public String getCurrentVersion()		{	return mCurrentVersion;		}
	public int getCurrentVersionCode()		{	return mCurrentVersionCode;	}
	public String getFirstVersion()			{	return mFirstVersion;		}
	public String getPackageName()			{	return mPackageName;		}

	public void setAppAbnormalTerminateFlag(boolean value)
	{
		nativeSetAppAbnormalTerminateFlag(value);
	}

	// Private native functions
	private native void	nativeInit(String appName, String currentVersion, String firstVersion, String packageName);
	private native void	nativeSetAppAbnormalTerminateFlag(boolean value);
}
