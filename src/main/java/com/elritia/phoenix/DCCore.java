/*
 * Holds the single process-wide core that connects the Android activity lifecycle and GL surface
 * callbacks to native code and to a set of optional feature modules. A subclass registers a
 * DCCoreInitializer, and createInstance uses it once; the constructor stores itself in sInstance
 * and reads the manifest metadata. The first surfaceChanged builds the modules, starts native code
 * and runs finishInitialisation. Later size changes call nativeRestart instead, and each frame
 * goes through surfaceUpdate into update. Lifecycle calls reach only the modules that are
 * non-null, and an IsAppAlive preference plus a crashOnLastRun preference decide whether the
 * previous run ended abnormally.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.NativeCrashManager;

/**
 * Abstract although it declares no abstract method: a platform subclass supplies module variants
 * by overriding buildEarlyModules, buildModules and finishInitialisation.
 */
public abstract class DCCore
{
  /**
   * Written by both the constructor and createInstance; volatile so that other threads, such as
   * the background worker in the Google subclass that calls runOnUiThread, see the assignment.
   */
  private static volatile DCCore sInstance = null;

  public interface DCCoreInitializer
  {
    /**
     * createInstance stores whatever this returns. A null result leaves sInstance null, so the
     * next createInstance call tries again.
     */
    public DCCore init(Activity activity, Bundle savedInstanceState);
  }

  /**
   * Must be set through setInitializer before the first createInstance call, otherwise that call
   * throws.
   */
  private static volatile DCCoreInitializer sInitializer = null;

  // Crash manager

  public boolean mDidCrashOnLastRun = false;

  // Class data

  private boolean mHasStarted = false;
  /**
   * Set by backPressed and consumed once per frame in surfaceUpdate, so several presses between
   * two frames produce a single nativeBackPressed call.
   */
  private boolean mBackPressed = false;

  /**
   * Last GL object and size passed to native code. pause zeroes them, so the next surfaceChanged
   * always counts as a change and reaches nativeRestart.
   */
  private GL10 mGL = null;
  private int mGLScreenWidth = 0;
  private int mGLScreenHeight = 0;

  private int mScreenWidth = 0;
  private int mScreenHeight = 0;
  /**
   * Fixed by the first surfaceChanged. After that, sizes reported in the other orientation are
   * swapped back to match it.
   */
  private boolean mScreenLandscape = false;

  private int mScreenshotWidth = 0;
  private float mScreenshotQuality = 0.0f;

  // Application reference

  private PhoenixApplication mApplication = null;

  /**
   * Manifest meta-data values of the application, or null when the package lookup fails.
   */
  private Bundle mMetadataBundle = null; 

  // Error reports

  private ArrayList<ErrorReport> mErrorReports = new ArrayList<ErrorReport>();
  
	/**
	 * Non-zero while raiseError blocks normal updates. update then only calls nativeUpdateError
	 * until clearError is given this same code.
	 */
	private int mErrorBlockCode = 0;

  // Pointers to core modules

  protected DCLicensing mDCLicensing = null;
  /**
   * Created lazily by buildModules, so these fields stay null until the first surfaceChanged. Most
   * lifecycle handlers check them for null for that reason.
   */
  protected DCFile mDCFile = null;
  protected DCInput mDCInput = null;
  protected DCPlatform mDCPlatform = null;
  protected DCApp mDCApp = null;
  protected DCReachability mDCReachability = null;
  protected DCHttpManager mDCHttpManager = null;
  protected DCAudio mDCAudio = null;
  protected DCAppRate mDCAppRate = null;

  // Pointers to digital modules

  protected DMSocialServices mDMSocialServices = null;
  /**
   * Advertising is created in buildEarlyModules, but notifications only in finishInitialisation.
   */
  protected DMAdvertising mDMAdvertising = null;
  protected DMNotifications mDMNotifications = null;

  // Pointers to tracking module

  protected DCTracking mDCTracking = null;

  // Initializers

  protected static void setInitializer(DCCoreInitializer initializer)
  {
    sInitializer = initializer;
  }

  // Get instance

  public static DCCore getInstance()
  {
    // Returns null until the first core has been constructed.
    return sInstance;
  }

  // Create instance

  public static DCCore createInstance(Activity activity, Bundle savedInstanceState) throws Exception
  {
    // Only the first call constructs a core. Later calls return the existing one and ignore their
    // arguments.
    if (sInstance == null)
    {
      if (sInitializer != null)
      {
        // The constructor has already set sInstance; this line replaces it with whatever init
        // returns.
        sInstance = sInitializer.init(activity, savedInstanceState);
      }
      else
      {
        throw new Exception("Cannot create a DCCore instance - no initializer has been set!");
      }
    }

    return sInstance;
  }

  // Run on UI thread

  public static void runOnUiThread(Runnable run)
  {
    // Drops the runnable without running it when there is no core or no activity.
    if (sInstance != null)
    {
      Activity activity = sInstance.getActivity();

      if (activity != null)
      {
        activity.runOnUiThread(run);
      }
    }
  }

  // Constructor

  public DCCore(Activity activity, Bundle savedInstanceState)
  {
    // The cast requires the application class to be PhoenixApplication; any other class throws
    // ClassCastException here.
    mApplication = (PhoenixApplication) activity.getApplication();
    PackageManager pm = activity.getPackageManager();

    if (pm != null)
    {
      ApplicationInfo app = null;

      try
      {
        // Any lookup failure leaves the metadata bundle null instead of failing construction.
        app = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
      }
      catch(Exception e)
      {
        app = null;
      }

      if (app != null)
      {
        mMetadataBundle = app.metaData;                
      }
    }

    // Set before the Facebook start-up, whose auto sign-in already posts to the UI thread.
    sInstance = this;

    FacebookManager.getInstance().create(activity, savedInstanceState);
  }

  // Get application

  public PhoenixApplication getApplication()
  {
    return mApplication;
  }

  // Get activity

  public Activity getActivity()
  {
  	// Asks the application for its current activity, so the result follows activity re-creation;
  	// null without an application.
  	return (mApplication != null) ? mApplication.getActivity() : null;
  }

  // Get metadata bundle

  public Bundle getMetadataBundle()
  {
    return mMetadataBundle;
  }

  // Handle surface changed

  public void surfaceChanged(GL10 gl, int width, int height)
  {
    // For example, a core started in landscape that later gets a 720x1280 report stores width 1280
    // and height 720, keeping its first orientation. Before the start, the size is taken as given.
    if (mHasStarted && ((mScreenLandscape && (height > width)) || (!mScreenLandscape && (width > height))))
    {
      mScreenWidth = height;
      mScreenHeight = width;
    }
    else
    {
      mScreenWidth = width;
      mScreenHeight = height;
    }

    // A different GL object or a changed size counts as a change. A repeat of the same values
    // skips the native calls and only refreshes the platform module.
    if ((gl != mGL) || (mScreenWidth != mGLScreenWidth) || (mScreenHeight != mGLScreenHeight))
    {
      mGL = gl;
      mGLScreenWidth = mScreenWidth;
      mGLScreenHeight = mScreenHeight;

      if (mHasStarted)
      {
        nativeRestart(mScreenWidth, mScreenHeight);
      }
      else
      {
        // The orientation is fixed here, before the modules are built and before nativeStart
        // receives the size.
        mScreenLandscape = (mScreenWidth > mScreenHeight);

        // The order matters: finishInitialisation uses mDCApp, which only buildModules creates.
        buildModules();
        nativeStart(mScreenWidth, mScreenHeight);
        finishInitialisation();

        mHasStarted = true;
      }
    }

    // This runs on every call without a null check. The first call has just built mDCPlatform
    // above, so it exists by this point.
    mDCPlatform.surfaceChanged(mScreenWidth, mScreenHeight);
  }

  // Handle surface created

  public void surfaceCreated(GL10 gl)
  {
    // Lets native code rebuild for the new surface; work that depends on the size waits for
    // surfaceChanged.
    nativeRebuild();
  }

  // Handle surface update

  public void surfaceUpdate()
  {
    // There is no null check: this assumes surfaceChanged has already built the modules.
    mDCInput.updateTouches();

    Activity activity = getActivity();

    if (mDMAdvertising != null)
    {
      mDMAdvertising.update(activity);
    }
    
    if (mDCLicensing != null)
    {
      mDCLicensing.update();
    }

    if (mDCAudio != null)
    {
      mDCAudio.update(activity);
    }

    if (mDMSocialServices != null)
    {
      mDMSocialServices.update(activity);
    }

    // update can be overridden. The Google subclass may return early from it without reaching
    // nativeUpdate.
    update();

    // A pending back press reaches native code only after this frame's update, and the flag is
    // cleared after the call.
    if (mBackPressed)
    {
      nativeBackPressed();
      mBackPressed = false;
    }
  }

  // Update

  public void update()
  {
    // While an error block is active, both the regular native update and the flushing of queued
    // error reports are skipped.
    if (mErrorBlockCode == 0)
    {
      FacebookManager.getInstance().update();

      nativeUpdate();

      if (!mErrorReports.isEmpty())
      {
        // Returns before sending any report while DCApp or DCHttpManager is still missing, leaving
        // the queue for a later frame.
        for(int i = 0; i < mErrorReports.size(); i++)
        {
          if (!ErrorReport.canReport())
          {
            return;
          }
        }

        for(int i = 0; i < mErrorReports.size(); i++)
        {
          ErrorReport report = mErrorReports.get(i);

          report.report();
        }

        // The queue is cleared only after every queued report has been sent.
        mErrorReports.clear();
      }        
    }
		else
		{
			nativeUpdateError();
		}
  }

	// Is a video active?

	public boolean isVideoActive()
	{
		// The video, display-sleep and screenshot helpers all cast to PhoenixActivity, so they
		// require the current activity to be one.
		return ((PhoenixActivity) getActivity()).isVideoActive();
	}

	// Is a video result waiting?

	public boolean isVideoResultWaiting()
	{
		return ((PhoenixActivity) getActivity()).isVideoResultWaiting();
	}

	// Send the video result to the native layer

	public void sendVideoResult()
	{
		((PhoenixActivity) getActivity()).sendVideoResult();
	}

  // Handle activity lifecycle new intent

  public void newIntent(Activity activity, Intent intent)
  {
    if (mDMNotifications != null)
    {
      mDMNotifications.newIntent(activity, intent);
    }
  }

  // Handle activity lifecycle start

  public void start(Activity activity)
  {
    if (mDMSocialServices != null)
    {
      mDMSocialServices.start(activity);
    }

    if (mDMAdvertising != null)
    {
      mDMAdvertising.start(activity);
    }
  }

  // Handle activity lifecycle stop

  public void stop(Activity activity)
  {
    if (mDMSocialServices != null)
    {
      mDMSocialServices.stop(activity);
    }

    if (mDMAdvertising != null)
    {
      mDMAdvertising.stop(activity);
    }
  }

  // Handle activity lifecycle pause

  public void pause(Activity activity)
  {
    // Clears the alive flag before the modules pause, so a process ended while paused is not taken
    // for a crash on the next resume.
    checkAndSetAppLife(false);

    if (mDMSocialServices != null)
    {
      mDMSocialServices.pause(activity);
    }

    if (mDCInput != null)
    {
      mDCInput.pause(activity);
    }

    if (mDCAudio != null)
    {
      mDCAudio.pause(activity);
    }

    if (mDMNotifications != null)
    {
      mDMNotifications.pause(activity);
    }

    if (mDMAdvertising != null)
    {
      mDMAdvertising.pause(activity);
    }

    FacebookManager.getInstance().pause();
    GetSocialManager.getInstance().pause();

    // Native code pauses after all Java modules and managers.
    nativePause();

    // Forgetting the GL state forces the next surfaceChanged to treat the surface as changed and
    // call nativeRestart.
    mGL = null;
    mGLScreenWidth = 0;
    mGLScreenHeight = 0;
  }

  // Handle activity lifecycle resume

  public void resume(Activity activity)
  {
    // If IsAppAlive is still true, no pause or close has run since the last resume, and
    // checkAndSetAppLife sets mDidCrashOnLastRun.
    checkAndSetAppLife(true);

    if (mDCFile != null)
    {
      mDCFile.resume(activity);
    }

    if (mDMSocialServices != null)
    {
      mDMSocialServices.resume(activity);
    }

    if (mDCInput != null)
    {
      mDCInput.resume(activity);
    }

    if (mDCAudio != null)
    {
      mDCAudio.resume(activity);
    }

    if (mDMNotifications != null)
    {
      mDMNotifications.resume(activity);
    }

    if (mDMAdvertising != null)
    {
      mDMAdvertising.resume(activity);
    }

    FacebookManager.getInstance().resume();
    GetSocialManager.getInstance().resume(activity);

    nativeResume();
  }

  // Handle activity lifecycle destroy

  public void destroy(Activity activity)
  {
    if (mDMSocialServices != null)
    {
      mDMSocialServices.destroy(activity);
    }
    
    if (mDCLicensing != null)
    {
      mDCLicensing.destroy();
    }

    if (mDMAdvertising != null)
    {
      mDMAdvertising.destroy(activity);
    }

    FacebookManager.getInstance().destroy();
  }

  // Handle back button pressed

  public void backPressed()
  {
    // Advertising gets the first chance to consume the press, then GetSocialManager. Only a press
    // that neither handles is flagged for the next frame.
    if ((mDMAdvertising == null) || !mDMAdvertising.backPressed())
    {
      if (!GetSocialManager.getInstance().backPressed())
      {
        mBackPressed = true;
      }
    }
  }

	// Reset timer

  public void resetTimer()
  {
    nativeResetTimer();
  }

  // Close

  public void close()
  {
    // commit writes synchronously, so the cleared alive flag is stored before the kill and this
    // exit is not counted as a crash on the next start.
    checkAndSetAppLife(false);

    Process.killProcess(Process.myPid());
  }

  // Handle activity results

  public void activityResult(int requestCode, int resultCode, Intent data)
  {
    if (mDMSocialServices != null)
    {
      mDMSocialServices.activityResult(requestCode, resultCode, data);
    }

    FacebookManager.getInstance().activityResult(requestCode, resultCode, data);
  }

	// Handle permission results

  public void permissionResult(int requestCode, String[] permissions, int[] grantResults)
  {
		// No default implementation
  }

  // Save instance state

  public void saveInstanceState(Bundle outState)
  {
    FacebookManager.getInstance().saveInstanceState(outState);
  }

  // Set display sleep

  public void setDisplaySleep(boolean sleep)
  {
    ((PhoenixActivity) getActivity()).setDisplaySleep(sleep);
  }

  // Get display sleep
  
  public boolean getDisplaySleep()
  {
    return ((PhoenixActivity) getActivity()).getDisplaySleep();
  }
  
  // Take a screenshot

  public void takeScreenshot()
  {
    ((PhoenixActivity) getActivity()).takeScreenshot();
  }

  // Crash manager

  public void setupCrashManager(String hockeyAppID)
  {
    boolean didCrashOnLastRun = false;

    Activity activity = getActivity();

    // loadFromContext fills in Constants.FILES_PATH, which the native crash handler receives as
    // its directory.
    Constants.loadFromContext(activity);
    nativeSetupBreakpad(Constants.FILES_PATH);

    // Merges the result from checkAndSetAppLife with a crashOnLastRun preference. That preference
    // is removed once read, so it counts for only one start.
    didCrashOnLastRun = mDidCrashOnLastRun;

    boolean didCrashOnLastRunFromJNI = false;
    SharedPreferences prefs = getInstance().getSharedPreferences();
    if (prefs.getBoolean("crashOnLastRun", false))
    {
      didCrashOnLastRunFromJNI = true;
      SharedPreferences.Editor editor = prefs.edit();
      editor.remove("crashOnLastRun");
      editor.commit();
    }
    mDidCrashOnLastRun = didCrashOnLastRun | didCrashOnLastRunFromJNI;

    // Passes any crash dump files to the HockeyApp library under the given app identifier.
    NativeCrashManager.handleDumpFiles(activity, hockeyAppID);
  }

  // Tracking

  public void setupTracking(String googleTrackingID)
  {
    // mDCTracking is created in buildEarlyModules, so that method must run before this one.
    mDCTracking.setup(getApplication(), googleTrackingID);
  }

  // Set error

  public void raiseError(int errorCode, String errorMessage)
	{
    // The code reaches native code before updates are blocked. A later raiseError replaces the
    // blocking code.
    nativeSetError(errorCode, errorMessage);

		mErrorBlockCode = errorCode;
	}

	// Clear error

	public void clearError(int errorCode)
	{
		// Only the code that is currently blocking can unblock. For example, after raiseError(3,
		// ...) and then raiseError(5, ...), clearError(3) leaves updates blocked.
		if (mErrorBlockCode == errorCode)
		{
			mErrorBlockCode = 0;
		}
	}

  // Get platform name

  public String getPlatformName()
  {
    // Subclasses override this with their platform name.
    return "Unknown";
  }

  // Get the width of the screen

  public int getScreenWidth()
  {
    return mScreenWidth;
  }

  // Get the height of the screen

  public int getScreenHeight()
  {
    return mScreenHeight;
  }

  // Get the screenshot width

  public int getScreenshotWidth()
  {
    return mScreenshotWidth;
  }

  // Get the screenshot quality

  public float getScreenshotQuality()
  {
    return mScreenshotQuality;
  }

  // Get shared preferences

  public SharedPreferences getSharedPreferences()
  {
    // Always goes through the singleton's application to the private file named Preferences, so it
    // needs sInstance to be set.
    return getInstance().getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
  }

  // Get the DCLicensing module

  public DCLicensing getDCLicensing()
  {
    return mDCLicensing;
  }

  // Get the DCFile module

  public DCFile getDCFile()
  {
    return mDCFile;
  }

  // Get the DCInput module

  public DCInput getDCInput()
  {
    return mDCInput;
  }

  // Get the DCPlatform module

  public DCPlatform getDCPlatform()
  {
    return mDCPlatform;
  }

  // Get the DCApp module

  public DCApp getDCApp()
  {
    return mDCApp;
  }

  // Get the DCReachability module

  public DCReachability getDCReachability()
  {
    return mDCReachability;
  }

  // Get the DCHttpManager module

  public DCHttpManager getDCHttpManager()
  {
    return mDCHttpManager;
  }

  // Get the DCAudio module

  public DCAudio getDCAudio()
  {
    return mDCAudio;
  }

  // Get the DCAppRate module

  public DCAppRate getDCAppRate()
  {
    return mDCAppRate;
  }

  // Get the DMSocialServices module

  public DMSocialServices getDMSocialServices()
  {
    return mDMSocialServices;
  }

  // Get the DMAdvertising module

  public DMAdvertising getDMAdvertising()
  {
    return mDMAdvertising;
  }

  // Get the DMNotifications module

  public DMNotifications getDMNotifications()
  {
    return mDMNotifications;
  }

  // Build un-dependant modules

  public void buildEarlyModules()
  {
    // Builds modules before the surface size is known. Each builder fills only fields that are
    // still null, so a subclass can assign its own variant first.
    if (mDMAdvertising == null)
    {
      mDMAdvertising = new DMAdvertising();
    }

    if (mDCTracking == null)
    {
      mDCTracking = new DCTracking();
    }

    // Called only to create the singleton early.
    GetSocialManager.getInstance();
  }

  // Build modules (dependant on dimensions)

  public void buildModules()
  {
    // Fields that a subclass filled before calling this are left as they are.
    if (mDCFile == null)
    {
      mDCFile = new DCFile();
    }

    if (mDCInput == null)
    {
      mDCInput = new DCInput();
    }

    if (mDCPlatform == null)
    {
      mDCPlatform = new DCPlatform();
    }

    if (mDCApp == null)
    {
      mDCApp = new DCApp();
    }

    if (mDCReachability == null)
    {
      mDCReachability = new DCReachability();
    }

    if (mDCHttpManager == null)
    {
      mDCHttpManager = new DCHttpManager();
    }

    if (mDCAudio == null)
    {
      mDCAudio = new DCAudio();
    }
  }

  // A late finish initialisation of systems goes in here

  public void finishInitialisation()
  {
    // Requires a live activity. The notifications module is built from the launch intent's action
    // and extras and resumed at once, because the earlier resume call ran while the module was
    // still null.
    Activity activity = getActivity();
    Intent intent = activity.getIntent();

    mDMNotifications = new DMNotifications(activity, intent.getAction(), intent.getExtras());
    mDMNotifications.resume(activity);

    // A data URI on the launch intent is passed to native code as an opened URL.
    Uri openUrlData = intent.getData();

    if (openUrlData != null)
    {
      nativeOpenUrl(openUrlData.toString());
    }
    SharedPreferences prefs = getSharedPreferences();

    // Restores the values saved by storeTimeSynchronicity, widening the stored longs back to
    // double.
    if (prefs.contains("SyncReceviedTime") && prefs.contains("SyncReceivedStartupTime") && prefs.contains("SyncReceviedTime"))
    {
      double syncReceviedTime = prefs.getLong("SyncReceviedTime", 0);
      double syncReceivedStartupTime = prefs.getLong("SyncReceivedStartupTime", 0);
      double syncTime = prefs.getLong("SyncTime", 0);

      nativeLoadTimeSynchronicity(syncReceviedTime, syncReceivedStartupTime, syncTime);
    }

    // Reflects any abnormal end detected before this point; mDCApp exists because buildModules has
    // already run.
    if (mDidCrashOnLastRun)
    {
      mDCApp.setAppAbnormalTerminateFlag(true);
    }
  }

  // Set the screenshot parameters (width and quality)

  public void setScreenshotParameters(int width, float quality)
  {
    mScreenshotWidth = width;
    mScreenshotQuality = quality;
  }

  // Send an error report, or queue it until reporting is possible

  public void sendErrorReport(String errorCode, String errorDetail)
  {
    ErrorReport report = new ErrorReport(errorCode, errorDetail);

    // Sends the report at once when DCApp and DCHttpManager exist; otherwise it is queued and
    // later flushed by update.
    if (ErrorReport.canReport())
    {
      report.report();
    }
    else
    {
      mErrorReports.add(report);
    }
  }

  // Store time synchronicity

  public void storeTimeSynchronicity(double syncReceviedTime, double syncReceivedStartupTime, double syncTime)
  {
    SharedPreferences prefs = getSharedPreferences();
    SharedPreferences.Editor editor = prefs.edit();

    // Each double is truncated to a long, so its fraction is lost: for example, 1234.9 is stored
    // as 1234.
    editor.putLong("SyncReceviedTime", (long)syncReceviedTime);
    editor.putLong("SyncReceivedStartupTime", (long) syncReceivedStartupTime);
    editor.putLong("SyncTime", (long)syncTime);

    // apply writes asynchronously, unlike the commit calls used for the alive and crash flags.
    editor.apply();
  }

  // Reset time synchronicity

  public void resetTimeSynchronicity()
  {
    SharedPreferences prefs = getSharedPreferences();
    SharedPreferences.Editor editor = prefs.edit();

    editor.remove("SyncReceviedTime");
    editor.remove("SyncReceivedStartupTime");
    editor.remove("SyncTime");

    editor.apply();
  }

  // Store the app-alive flag; resuming while it is still set means the last run ended abnormally

  private void checkAndSetAppLife(boolean inLife)
  {
    SharedPreferences prefs = getSharedPreferences();

    // Writes the flag when it is missing or different. For example, a resume after a pause finds
    // false and writes true. If the process ends without pause or close, the next run's resume
    // finds true already and marks a crash.
    if (!prefs.contains("IsAppAlive") || prefs.getBoolean("IsAppAlive", false) != inLife)
    {
      SharedPreferences.Editor editor = prefs.edit();

      editor.putBoolean("IsAppAlive", inLife);
      editor.commit();
    }
    else if (inLife)
    {
      mDidCrashOnLastRun = true;
    }
  }

  // Native functions

  private native void nativeStart(int screenWidth, int screenHeight);

  private native void nativeRestart(int screenWidth, int screenHeight);

  private native void nativeRebuild();

  private native void nativeUpdate();

  private native void nativeUpdateError();

  private native void nativeBackPressed();

  private native void nativeOpenUrl(String url);

  private native void nativePause();

  private native void nativeResume();

	private native void nativeResetTimer();

  private native void nativeSetError(int errorCode, String errorMessage);

  private native void nativeCrash();

  private native void nativeSetupBreakpad(String dir);

  private native void nativeLoadTimeSynchronicity(double syncReceviedTime, double syncReceivedStartupTime, double syncTime);

  // Error report (private class)

  private static final class ErrorReport
  {
    private String mErrorCode;
    private String mErrorDetail;

    private ErrorReport(String errorCode, String errorDetail)
    {
      mErrorCode = errorCode;
      mErrorDetail = errorDetail;
    }

    /**
     * Independent of any single report: true once buildModules has created DCApp and
     * DCHttpManager. It dereferences getInstance, so it needs a core.
     */
    public static boolean canReport()
    {
      return (DCCore.getInstance().getDCApp() != null) && (DCCore.getInstance().getDCHttpManager() != null);
    }    

    public final void report()
    {
      // Checked again because sendErrorReport and update call report directly.
      if (canReport())
      {
        DCApp dcApp = DCCore.getInstance().getDCApp();
        final String newLine = System.lineSeparator();

        // A plain-text body with one item per line: package, error code, detail, app name with
        // full name, version, device and OS release.
        String reportData = dcApp.getPackageName() + newLine +
                            mErrorCode +  newLine +
                            mErrorDetail + newLine +
                            "App name: " + dcApp.getAppName() +
                            "(" + dcApp.getAppFullName() + ")" + newLine +
                            "App version: " + dcApp.getCurrentVersion() + newLine +
                            "Device name: " + Build.MANUFACTURER + " " + Build.MODEL + newLine +
                            "OS: " + Build.VERSION.RELEASE;

        // getBytes uses the platform default charset.
        byte[] rawData = reportData.getBytes();
        // The method is passed as the ordinal of METHOD_POST, together with the body bytes and a
        // timeout value of 30000.
        DCCore.getInstance().getDCHttpManager().request("http://errors.example/reportruntimeerror",
          DCHttpConnection.HTTP_METHODS.METHOD_POST.ordinal(), null, rawData, 30000, false);
      }
    }
  }
}
