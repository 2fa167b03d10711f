/*
 * Robolectric tests for the device-facing modules of a started program: touch and accelerometer
 * input, the video player laid over the game, the file module's save folder, pack registration and
 * asset listing, platform data and intents, orientation, the advertising id and app info. The
 * DCInput, PhoenixVideoView, DCFile and DCPlatform shadows record each native call as a string in
 * Engine.calls. calls() filters that list by prefix, so a test can compare only the calls it cares
 * about, in order. Some answers arrive on other threads or only after frames, so tests idle the
 * looper, run frames or poll before asserting.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Input, video, files, platform, app. Assets come from src/test/assets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Engine.ShadowDCCore.class, Engine.ShadowDCApp.class, DeviceTest.ShadowDCInput.class,
        DeviceTest.ShadowPhoenixVideoView.class, DeviceTest.ShadowDCFile.class, DeviceTest.ShadowDCPlatform.class })
public class DeviceTest
{
    @Implements(DCInput.class)
    public static class ShadowDCInput
    {
        @Implementation protected void nativeUpdateTouches(DCInput.Touch[] t, int n)
        {
            // Records only the first n touches, each as pointer id, phase, x and y, joined with
            // commas, so one frame's batch becomes one string.
            Engine.call("nativeUpdateTouches", Arrays.stream(t, 0, n).map(x -> x.mPointerID + " " + x.mPhase + " " + x.mX + " " + x.mY).collect(Collectors.joining(", ")));
        }
        @Implementation protected void nativeResetTouches() { Engine.call("nativeResetTouches"); }
        @Implementation protected void nativeUpdateAccelerometer(float x, float y, float z) { Engine.call("nativeUpdateAccelerometer", x, y, z); }
    }

    @Implements(PhoenixVideoView.class)
    public static class ShadowPhoenixVideoView extends ShadowVideoView
    {
        /**
         * Start and end of playback are recorded so the test can check when each reached the
         * engine.
         */
        @Implementation protected void nativeStartVideo() { Engine.call("nativeStartVideo"); }
        @Implementation protected void nativeEndVideo(boolean complete) { Engine.call("nativeEndVideo", complete); }
    }

    @Implements(DCFile.class)
    public static class ShadowDCFile
    {
        /**
         * The callback handle is kept in the record, so a listing can be matched to the call that
         * asked for it.
         */
        @Implementation protected void nativeAddFile(long callback, String path) { Engine.call("nativeAddFile", callback, path); }
        @Implementation protected void nativeSetStoragePath(String path) { Engine.call("nativeSetStoragePath", path); }
        @Implementation protected void nativeUnregisterPackFiles() { Engine.call("nativeUnregisterPackFiles"); }
        @Implementation protected void nativeRegisterPackFile(String name, boolean check) { Engine.call("nativeRegisterPackFile", name, check); }
    }

    @Implements(DCPlatform.class)
    public static class ShadowDCPlatform
    {
        /**
         * The four values are joined by spaces. Model and short model both appear, so the expected
         * string repeats the maker's name.
         */
        @Implementation protected void nativeInit(String model, String shortModel, String uuid, String os) { Engine.call("DCPlatform.nativeInit", model, shortModel, uuid, os); }
        @Implementation protected void nativeEnableAdvertisingID(String id) { Engine.call("nativeEnableAdvertisingID", id); }
        @Implementation protected void nativeDisableAdvertisingID() { Engine.call("nativeDisableAdvertisingID"); }
    }

    @Before
    public void clear()
    {
        Engine.calls.clear();
    }

    private static List<String> calls(String... prefixes)
    {
        // Holds the list's lock while streaming, so an append from another thread, such as the
        // advertising-id answer, cannot interleave with the iteration.
        synchronized (Engine.calls)
        {
            return Engine.calls.stream().filter(c -> Arrays.stream(prefixes).anyMatch(c::startsWith)).collect(Collectors.toList());
        }
    }

    private static MotionEvent touch(int action, float x, float y)
    {
        // Down time, event time and meta state are zero, and the single pointer has id 0.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void touchesAndAccelerometerReachTheEngine()
    {
        Program program = Program.started();
        View view = ((ViewGroup) program.activity.findViewById(android.R.id.content)).getChildAt(0);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 480, 270));
        // The down and the up fall at a quarter and three quarters of each axis. The recorded
        // positions fit a mapping of each axis onto −1..1: 480 of 1920 is 0.25, and 2 × 0.25 − 1 =
        // −0.5.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1440, 810));
        // Both events reach the engine as one batch on the frame.
        program.frames(2);
        assertEquals(List.of("nativeUpdateTouches 0 1 -0.5 -0.5, 0 4 0.5 0.5"), calls("nativeUpdateTouches"));

        DCInput input = Program.core().getDCInput();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        // Reset drops the pending down. The next frame sends no touches, which leaves the single
        // earlier update.
        input.resetTouches();
        program.frames(1);
        assertEquals(1, Engine.count("nativeUpdateTouches"));
        assertEquals(1, Engine.count("nativeResetTouches"));

        SensorManager sensors = (SensorManager) program.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).addSensor(gravity);
        // In gravity mode, a gravity sensor that is present is listened to directly.
        input.setupAccelerometer(DCInput.AccelerometerMode.GRAVITY.ordinal());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] { 1, 2, 9.5f }).build(), gravity);
        input.closeAccelerometer();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] { 1, 2, 9.5f }).build(), gravity);
        // The reading (1, 2, 9.5) reaches the engine as (−2, 1, 9.5): x becomes −y, y becomes x
        // and z is unchanged. The reading sent after closeAccelerometer is not delivered.
        assertEquals(List.of("nativeUpdateAccelerometer -2.0 1.0 9.5"), calls("nativeUpdateAccelerometer"));
    }

    @Test
    public void pauseStopsTheFilteredAccelerometerUntilResume()
    {
        // No gravity sensor: the filter on the raw accelerometer stands in for it.
        Program program = Program.started();
        SensorManager sensors = (SensorManager) program.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor raw = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(raw);
        Program.core().getDCInput().setupAccelerometer(DCInput.AccelerometerMode.GRAVITY.ordinal());
        // The same raw reading every time; only whether it is delivered matters.
        Runnable reading = () -> shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(raw, new float[] { 5, 5, 10 }).build(), raw);

        reading.run();
        program.controller.pause();
        reading.run();
        // The reading sent while paused is dropped.
        assertEquals(1, Engine.count("nativeUpdateAccelerometer"));
        program.controller.resume();
        reading.run();
        assertEquals(2, Engine.count("nativeUpdateAccelerometer"));
    }

    @Test
    public void videoPlaysOverTheGameAndItsResultReachesTheEngine() throws Exception
    {
        Program program = Program.started();
        // Reads the activity's private video view by reflection.
        PhoenixVideoView video = (PhoenixVideoView) Program.get(PhoenixActivity.class, "mVideoView", program.activity);
        File copy = new File(program.activity.getExternalFilesDir(null), "intro.mp4");
        byte[] asset = program.activity.getAssets().open("intro.mp4").readAllBytes();

        // Not skippable: taps do nothing, the player's completion ends it as complete.
        Program.core().getDCApp().playVideo("intro.mp4", false);
        Program.idle();
        // Playing copies the asset byte for byte to the external files directory, and the player
        // is given the copy's file uri.
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
        assertEquals(Uri.fromFile(copy).toString(), shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertNotNull(video.getParent());
        assertEquals(1, Engine.count("nativeStartVideo"));
        // The game keeps receiving frames while the video is up.
        program.frames(1);
        assertEquals(1, Collections.frequency(Engine.calls, "nativeUpdate"));
        // Two taps on a video that cannot be skipped leave it active.
        video.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        video.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        assertTrue(Program.core().isVideoActive());
        // Completion deletes the copy and removes the view straight away.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertFalse(copy.exists());
        assertNull(video.getParent());
        // Once a surface and a frame follow, the end is recorded as complete and the game has had
        // its second update.
        program.surface(1920, 1080).frames(1);
        assertEquals(List.of("nativeStartVideo", "nativeEndVideo true"), calls("nativeStartVideo", "nativeEndVideo"));
        assertEquals(2, Collections.frequency(Engine.calls, "nativeUpdate"));

        // Skippable: a double tap ends it as incomplete.
        Program.core().getDCApp().playVideo("intro.mp4", true);
        Program.idle();
        // One tap does not end a skippable video. The second tap ends it, and it is recorded as
        // incomplete.
        video.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        assertTrue(Program.core().isVideoActive());
        video.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        program.surface(1920, 1080).frames(1);
        assertEquals(1, Engine.count("nativeEndVideo false"));
    }

    @Test
    public void focusPausesAndResumesTheVideo()
    {
        Program program = Program.started();
        PhoenixVideoView video = (PhoenixVideoView) Program.get(PhoenixActivity.class, "mVideoView", program.activity);
        Program.core().getDCApp().playVideo("intro.mp4", true);
        Program.idle();
        // Losing window focus pauses playback, and regaining it starts playback again.
        program.activity.onWindowFocusChanged(false);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        program.activity.onWindowFocusChanged(true);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void filesMakeTheSaveFolderRegisterPacksAndListAssets() throws Exception
    {
        // A main expansion file of version 3 is expected and present: it is the extra pack.
        Program program = Program.launch();
        // Must be set before surface(), because the file module is built on the first surface.
        Program.core().getMetadataBundle().putInt("com.elritia.phoenix.MAIN_OBB_LAST_VERSION_CODE", 3);
        // The expected main expansion file for version 3, under the obb folder of shared storage.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.quanenia.champman17/main.3.com.quanenia.champman17.obb");
        obb.getParentFile().mkdirs();
        obb.createNewFile();
        // Grants read access to shared storage before the modules are built.
        shadowOf(program.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        program.surface(1920, 1080);

        String save = program.activity.getApplicationInfo().dataDir + "/save";
        assertTrue(new File(save).isDirectory());
        String core = "nativeRegisterPackFile packres-android_core.png true";
        // Packs are registered in two rounds, each starting with an unregister. The first round
        // holds only the checked core pack. After the storage path is set, the second round adds
        // the expansion file unchecked, then the core pack checked again.
        assertEquals(List.of("nativeUnregisterPackFiles", core, "nativeSetStoragePath " + save,
                "nativeUnregisterPackFiles", "nativeRegisterPackFile " + obb.getPath() + " false", core),
                calls("nativeUnregisterPackFiles", "nativeRegisterPackFile", "nativeSetStoragePath"));

        // 42 is the callback handle returned with each file. Nested assets are listed with their
        // folder.
        Program.core().getDCFile().listAssetFiles(42);
        assertTrue(calls("nativeAddFile").containsAll(List.of("nativeAddFile 42 intro.mp4", "nativeAddFile 42 text/strings.txt")));
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp-mdpi")
    public void platformReportsTheDeviceAndOpensServices()
    {
        // Maker and model feed the model strings sent to the engine.
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("X 10");
        Program.started();
        // The first start creates a 36-character UUID string and stores it in the shared
        // preferences.
        String uuid = Program.core().getSharedPreferences().getString("UUID", "");
        assertEquals(36, uuid.length());
        // The second start reuses the stored UUID, so the same init string is recorded twice. The
        // short model is maker plus model with the spaces removed.
        Program program = Program.started();
        DCPlatform platform = Program.core().getDCPlatform();
        assertEquals(2, Engine.count("DCPlatform.nativeInit Maker X 10 MakerX10 " + uuid + " " + Build.VERSION.RELEASE));

        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        // Country first, then language, both taken from the default locale.
        assertEquals("BR pt", platform.getCountryCode() + " " + platform.getLanguageCode());
        // Restores the process-wide default before anything else reads it. The screen size checked
        // next is the diagonal in inches: √(5² + 3.75²) = √39.0625 = 6.25.
        Locale.setDefault(locale);
        // 800 x 600 pixels at 160 dpi: 5 x 3.75 inches.
        assertEquals(6.25f, platform.getScreenSize(), 0.001f);

        // A url with no scheme is opened with http added in front.
        platform.gotoURL("example.com/news");
        assertEquals("http://example.com/news", shadowOf(program.activity).getNextStartedActivity().getDataString());
        // The review page is opened through the market link.
        platform.showAppReviewPage();
        assertEquals("market://details?id=com.quanenia.champman17", shadowOf(program.activity).getNextStartedActivity().getDataString());

        assertTrue(platform.composeEmail("a@example.com", "Hi", "Body"));
        // Mail goes through a chooser whose extra intent holds the recipient list, the subject and
        // the body.
        Intent mail = shadowOf(program.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[a@example.com] Hi Body", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)) + " "
                + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
        // No app takes the intent: false, and the user is told.
        shadowOf(program.activity.getApplication()).checkActivities(true);
        assertFalse(platform.composeEmail("a@example.com", "Hi", "Body"));
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orientationFollowsTheDisplayRotation()
    {
        Program program = Program.started();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Rotation 90 with a landscape surface. Orientation values come back one below the named
        // constants.
        display.setRotation(Surface.ROTATION_90);
        program.surface(1920, 1080);
        assertEquals(DCPlatform.Orientation.LANDSCAPE_RIGHT - 1, Program.core().getDCPlatform().getOrientation());

        display.setRotation(Surface.ROTATION_180);
        // A fresh launch with a portrait surface at rotation 180. A later surface at rotation 0
        // gives plain portrait, so the orientation is read again on each surface.
        program = Program.launch().surface(1080, 1920);
        assertEquals(DCPlatform.Orientation.PORTRAIT_FLIPPED - 1, Program.core().getDCPlatform().getOrientation());
        display.setRotation(Surface.ROTATION_0);
        program.surface(1080, 1920);
        assertEquals(DCPlatform.Orientation.PORTRAIT - 1, Program.core().getDCPlatform().getOrientation());
    }

    /** Launches and waits for the advertising-id thread's answer to reach the engine. */
    private static String advertisingId() throws InterruptedException
    {
        // Starts from an empty list, so the poll sees only this start's answer.
        Engine.calls.clear();
        Program.started();
        // Polls at most 500 times, 10 ms apart (about five seconds), idling the looper each time
        // so an answer posted from the thread gets recorded.
        for (int i = 0; i < 500 && calls("nativeEnableAdvertisingID", "nativeDisableAdvertisingID").isEmpty(); i++)
        {
            Program.idle();
            Thread.sleep(10);
        }
        return calls("nativeEnableAdvertisingID", "nativeDisableAdvertisingID").toString();
    }

    @Test
    public void advertisingIdReachesTheEngineUnlessLimitedOrUnavailable() throws Exception
    {
        // No Play services are installed for this first start, so the id is disabled.
        assertEquals("[nativeDisableAdvertisingID]", advertisingId());

        Program.installPlayServices();
        String id = advertisingId();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.ads.identifier", 0);
        // The id sent to the engine is the one stored in the Play services preferences.
        assertEquals("[nativeEnableAdvertisingID " + prefs.getString("adid", null) + "]", id);

        // Limiting ad tracking disables the id even though Play services are present. The finally
        // block resets the static flag so later tests are unaffected.
        AdvertisingIdClient.setLimitAdTrackingEnabled(true);
        try
        {
            assertEquals("[nativeDisableAdvertisingID]", advertisingId());
        }
        finally
        {
            AdvertisingIdClient.setLimitAdTrackingEnabled(false);
        }
    }

    @Test
    public void appInfoReachesTheEngineAndTerminateEndsTheProcess()
    {
        Program program = Program.launch();
        Program.core().getMetadataBundle().putString("com.elritia.phoenix.AppNameFull", "Champ Man 17");
        program.surface(1920, 1080);
        // The init carries the app name, current version, first version and package name.
        assertEquals(1, Engine.count("DCApp.nativeInit ChampMan17 1.0 1.0 com.quanenia.champman17"));
        assertEquals("Champ Man 17", Program.core().getDCApp().getAppFullName());

        // An update keeps the first version.
        shadowOf(program.activity.getPackageManager()).getInternalMutablePackageInfo("com.quanenia.champman17").versionName = "1.1";
        Program.launch().surface(1920, 1080);
        assertEquals(1, Engine.count("DCApp.nativeInit ChampMan17 1.1 1.0 com.quanenia.champman17"));

        // Terminate kills the process and clears the alive flag, the flag a later start checks to
        // count a run as crashed.
        Program.core().getDCApp().terminate();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(Program.core().getSharedPreferences().getBoolean("IsAppAlive", true));
    }
}
