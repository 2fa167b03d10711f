/*
 * Hosts the app: onCreate runs PhoenixLoader by reflection, creates DCCore, sets up crash
 * reporting and tracking from manifest metadata, and installs the main view while building a video
 * view for later. While the enabled flag is set, the lifecycle, back, result and save-state
 * callbacks forward to the two views and DCCore; the flag is cleared when DCCore creation fails.
 * Fullscreen flags are reapplied whenever the window gains focus or the system bars reappear. The
 * activity also exposes screen-sleep control, JPEG screenshots kept in the cache directory, and
 * showing or hiding the video overlay.
 */
package com.elritia.phoenix;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class PhoenixActivity extends Activity
{
    /**
     * True lets the screen turn off; the runnable posted by setDisplaySleep reads it when it runs.
     */
    private boolean         mAllowSleep = true;
    /**
     * Last known window focus; the system UI listener reapplies fullscreen only while this is
     * true.
     */
    private boolean         mFocused = false;
    private PhoenixView     mView = null;
    private PhoenixVideoView mVideoView = null;
    private boolean         mVideoViewAdded = false;
    /**
     * Latest fully written screenshot in the cache directory, deleted by clearScreenshot.
     */
    private File            mScreenshot = null;

    /**
     * Checked by onCreate and most callbacks; onWindowFocusChanged and onRequestPermissionsResult
     * run regardless.
     */
    private boolean mEnabled = true;
    public void enable() { mEnabled = true; }
    public void disable() { mEnabled = false; }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Volume keys adjust the music stream; this is set again in every onResume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onCreate(savedInstanceState);
        if (mEnabled)
        {
            try
            {
                // Found by name and called reflectively; doLoad registers the initializer that
                // DCCore.createInstance uses, so it must run first. A failure is only printed, and
                // creation carries on.
                Class cls = Class.forName("com.elritia.phoenix.PhoenixLoader");
                cls.getMethod("doLoad").invoke(null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            ((PhoenixApplication)getApplication()).setActivity(this);

            DCCore core = null;
            try
            {
                // If creation throws, onCreate returns before any view is created, disabled so
                // the forwarding callbacks are skipped.
                core = DCCore.createInstance(this, savedInstanceState);
            }
            catch (Exception ex)
            {
                Log.e("Phoenix", "Failed to create DCCore: " + ex.getMessage());
                ex.printStackTrace();
                disable();
                return;
            }
            core.buildEarlyModules();

            // Installed only on API 11+; when the bars come back (no visibility flags set) while
            // the window is focused, fullscreen is applied again.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (
                    new View.OnSystemUiVisibilityChangeListener()
                    {
                        @Override public final void onSystemUiVisibilityChange(int visibility)
                        {
                            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && mFocused)
                                focus();
                        }
                    }
                );
            }

            // Crash reporting is set up only if its ID is present, while setupTracking is called
            // even when its ID is null.
            Bundle metaData = DCCore.getInstance().getMetadataBundle();
            if (metaData != null)
            {
                String hockeyAppID = metaData.getString("com.elritia.phoenix.HOCKEY_APP_ID");
                if (hockeyAppID != null)
                    core.setupCrashManager(hockeyAppID);

                String appsFlyerID = metaData.getString("com.elritia.phoenix.APPSFLYER_ID");
                core.setupTracking(appsFlyerID);
            }

            // Called before the views exist, so it only records focus and applies fullscreen; the
            // null checks in onWindowFocusChanged skip the views.
            onWindowFocusChanged(true);

            // Both views are built on the application context; the video view is not shown until
            // toggleVideo(true) adds it.
            mView = new PhoenixView(getApplication());
            setContentView(mView);

            mVideoView = new PhoenixVideoView(getApplication());
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (mEnabled)
            mView.onNewIntent(this, intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (mEnabled)
        {
            mView.onStart(this);
            mVideoView.onStart();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (mEnabled)
        {
            mView.onStop(this);
            mVideoView.onStop();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mEnabled)
        {
            mView.onPause(this);
            mVideoView.onPause();
        }
    }

    @Override
    protected void onResume()
    {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onResume();
        if (mEnabled)
        {
            mView.onResume(this);
            mVideoView.onResume();
            // Points the application back at this activity on each resume so it refers to the
            // foreground instance.
            DCCore.getInstance().getApplication().setActivity(this);
        }

        // Runs on every resume, even while disabled, and reads DCCore directly when there is one.
        Bundle metaData = (DCCore.getInstance() != null) ? DCCore.getInstance().getMetadataBundle() : null;
        if (metaData != null)
        {
            String hockeyAppID = metaData.getString("com.elritia.phoenix.HOCKEY_APP_ID");
            if (hockeyAppID != null)
            {
                // Registered again on each resume. When crashes from an earlier run are found, the
                // flag goes on the DCApp if one exists, or else on the core's field.
                CrashManager.register(this, hockeyAppID, new CrashManagerListener() 
                {
                    @Override public final void onNewCrashesFound()
                    {
                        super.onNewCrashesFound();
                               
                        DCCore core  = DCCore.getInstance();
                               
                        DCApp app = core.getDCApp();
                        if (app != null)
                            app.setAppAbnormalTerminateFlag(true);
                        else
                            core.mDidCrashOnLastRun = true;
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mEnabled)
        {
            mView.onDestroy(this);
            mVideoView.onDestroy();
        }
    }

    @Override
    public void onBackPressed()
    {
        if (mEnabled)
        {
            // super is not called, so the default finish does not happen; DCCore decides what back
            // does.
            DCCore.getInstance().backPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (mEnabled)
            DCCore.getInstance().activityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Saved state is already handed to DCCore.createInstance in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mEnabled)
            DCCore.getInstance().saveInstanceState(outState);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Stored before the null checks so the early call from onCreate also records focus.
        mFocused = hasFocus;
        super.onWindowFocusChanged(hasFocus);
        if (mView != null)
            mView.onWindowFocusChanged(this, hasFocus);
        if (mVideoView != null)
            mVideoView.onActivityWindowFocusChanged(hasFocus);
        if (hasFocus)
            focus();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded for every request code; the storage request from OBBFileDownloader arrives
        // here.
        DCCore.getInstance().permissionResult(requestCode, permissions, grantResults);
    }

    /**
     * The flag is stored at once, and the window change is posted to the UI thread. Each runnable
     * reads the field when it runs, so after calls with false then true before either runs, both
     * clear the keep-on flag.
     */
    public void setDisplaySleep(boolean allowSleep)
    {
        mAllowSleep = allowSleep;
        runOnUiThread(new Runnable() {  @Override public void run() {
            if (mAllowSleep) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } });
    }

    public boolean getDisplaySleep() { return mAllowSleep; }

    /**
     * Captures from the main view and only shrinks, keeping the aspect ratio. Example: a 1920x1080
     * capture with a configured width of 480 scales by 0.25 to 480x270; a narrower capture is kept
     * as it is.
     */
    public void takeScreenshot()
    {
        Bitmap screenshot = mView.takeScreenshot();
        if (screenshot != null)
        {
            DCCore core = DCCore.getInstance();

            int destWidth = core.getScreenshotWidth();
            if (destWidth < screenshot.getWidth())
            {
                float widthScale = destWidth * 1.0f / screenshot.getWidth();
                // The cast truncates, so fractional heights round down.
                int destHeight   = (int)(screenshot.getHeight() * widthScale);
                screenshot = Bitmap.createScaledBitmap(screenshot, destWidth, destHeight, true);
            }

            File tempFile = null;
            OutputStream outputStream = null;
            try
            {
                File cacheDir = this.getCacheDir();
                // Each call creates a new uniquely named file in the cache directory.
                tempFile = File.createTempFile("screenshot", ".jpg", cacheDir);
                outputStream = new FileOutputStream(tempFile, false);
                // Quality is multiplied by 100 for the 0–100 range compress takes, e.g. 0.8 gives
                // 80.
                screenshot.compress(Bitmap.CompressFormat.JPEG, (int)(core.getScreenshotQuality() * 100), outputStream);
                outputStream.flush();
                outputStream.close();
                // Set only after a complete write. On any exception the previous value stays and
                // the partial file is deleted.
                mScreenshot = tempFile;
            }
            catch (Exception e)
            {
                if (outputStream != null)
                    try { outputStream.close(); } catch (Exception ignored) {}
                if (tempFile != null)
                    tempFile.delete();
            }
        }
    }

    public File getScreenshot()
    {
        return mScreenshot;
    }

    /**
     * Deletes the file and forgets it, and does nothing when there is none.
     */
    public void clearScreenshot()
    {
        if (mScreenshot != null)
        {
            mScreenshot.delete();
            mScreenshot = null;
        }
    }

    public boolean isVideoActive()
    {
        return mVideoView.isVideoActive();
    }

    /**
     * Reports whether the video view has finished; sendVideoResult then completes it through
     * finishVideo.
     */
    public boolean isVideoResultWaiting()
    {
        return mVideoView.isVideoFinished();
    }

    public void sendVideoResult()
    {
        mVideoView.finishVideo();
    }

    /**
     * KitKat+ uses sticky immersive mode hiding status and navigation bars; Jelly Bean up to
     * KitKat hides the status bar and dims; Ice Cream Sandwich only dims; earlier levels get
     * nothing.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void focus()
    {
        View decorView = getWindow().getDecorView();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            decorView.setSystemUiVisibility
            (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            decorView.setSystemUiVisibility
            (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LOW_PROFILE
            );
        }
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    public void playVideo(String videoFile, boolean allowSkip)
    {
        mVideoView.playVideo(videoFile, allowSkip);
    }

    /**
     * Activating adds the video view full size over the content and shows it. Deactivating hides
     * it and calls setContentView(mView), which replaces all content and removes the video view,
     * so the next activation adds it again.
     */
    public void toggleVideo(boolean active)
    {
        if (active)
        {
            if (!mVideoViewAdded)
            {
                ActionBar.LayoutParams layoutParams =   new ActionBar.LayoutParams(
                                                            ActionBar.LayoutParams.MATCH_PARENT,
                                                            ActionBar.LayoutParams.MATCH_PARENT
                                                        );
                addContentView(mVideoView, layoutParams);
                mVideoView.setZOrderOnTop(true);
            }
            mVideoView.setVisibility(View.VISIBLE);
        }
        else
        {
            mVideoView.setVisibility(View.INVISIBLE);
            setContentView(mView);
        }
    }
}
