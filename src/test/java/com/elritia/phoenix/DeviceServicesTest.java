/*
 * Robolectric tests for services the core exposes on a started program: network reachability, the
 * rate dialog and its three buttons, audio focus and the user's own music, keep-screen-on and
 * screenshots, and time synchronicity kept across starts. The DCAppRate and DCAudio shadows record
 * native calls and give the rate dialog a fixed support address and user id, which the feedback
 * mail is checked against. Calls that post work to the main looper are followed by Program.idle()
 * before anything is asserted.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.WindowManager;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Reachability, rate dialog, audio, display sleep and screenshot, time synchronicity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Engine.ShadowDCCore.class, DeviceServicesTest.ShadowDCAppRate.class, DeviceServicesTest.ShadowDCAudio.class })
public class DeviceServicesTest
{
    @Implements(DCAppRate.class)
    public static class ShadowDCAppRate
    {
        /**
         * Each dismissal is recorded so the test can count how often each button reached the
         * engine.
         */
        @Implementation protected void nativeOnRateDismiss() { Engine.call("nativeOnRateDismiss"); }
        @Implementation protected void nativeOnFeedbackDismiss() { Engine.call("nativeOnFeedbackDismiss"); }
        @Implementation protected void nativeOnNotNowDismiss() { Engine.call("nativeOnNotNowDismiss"); }
        /**
         * Fixed values that the feedback mail must carry.
         */
        @Implementation protected static String nativeGetSupportEmail() { return "support@example.com"; }
        @Implementation protected static String nativeGetUserID() { return "user-7"; }
    }

    @Implements(DCAudio.class)
    public static class ShadowDCAudio
    {
        /**
         * Prefixed with the class name so these records differ from the core's own pause and
         * resume calls.
         */
        @Implementation protected void nativePause() { Engine.call("DCAudio.nativePause"); }
        @Implementation protected void nativeResume() { Engine.call("DCAudio.nativeResume"); }
        @Implementation protected void nativeUserMusicState(boolean playing) { Engine.call("nativeUserMusicState", playing); }
    }

    @Before
    public void clear()
    {
        Engine.calls.clear();
    }

    @Test
    public void reachabilityFollowsTheNetworkState()
    {
        Program.started();
        ConnectivityManager cm = (ConnectivityManager) Program.core().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        DCReachability reachability = Program.core().getDCReachability();
        // Clears both the active network and the wifi entry, so neither check can pass.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertFalse(reachability.isReachable());
        assertFalse(reachability.isReachableViaWifi());

        // A connected wifi network, set both as active and as the wifi entry, makes both checks
        // true.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        assertTrue(reachability.isReachable());
        assertTrue(reachability.isReachableViaWifi());
    }

    @Test
    public void rateDialogButtonsReachTheEngine()
    {
        Program program = Program.started();
        // With activity checking on, starting an intent that no activity resolves throws. The rate
        // and feedback buttons must handle that by falling back.
        shadowOf(program.activity.getApplication()).checkActivities(true);
        DCAppRate rate = Program.core().getDCAppRate();

        // Rate: the market link, or the web store page when no app takes it.
        resolve(program, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.quanenia.champman17")));
        // So far only the web store page resolves, so the positive button opens it.
        click(rate, AlertDialog.BUTTON_POSITIVE, "Rate ChampMan17?");
        Intent store = shadowOf(program.activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.quanenia.champman17", store.getDataString());
        // Once the market link resolves as well, it is chosen over the web page.
        resolve(program, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.quanenia.champman17")));
        click(rate, AlertDialog.BUTTON_POSITIVE, "Rate ChampMan17?");
        assertEquals("market://details?id=com.quanenia.champman17", shadowOf(program.activity).getNextStartedActivity().getDataString());

        // Feedback without a mail app counts as Not Now; with one, the chooser carries the template.
        click(rate, AlertDialog.BUTTON_NEUTRAL, "Rate ChampMan17?");
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
        // Turns checking off so the mail chooser can start without a resolving app.
        shadowOf(program.activity.getApplication()).checkActivities(false);
        click(rate, AlertDialog.BUTTON_NEUTRAL, "Rate ChampMan17?");
        // The mail intent travels inside the chooser as its extra intent.
        Intent mail = shadowOf(program.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("User Feedback for ChampMan17", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User ID: user-7"));

        click(rate, AlertDialog.BUTTON_NEGATIVE, "Rate ChampMan17?");
        // Rate counts two clicks and feedback counts one, the one that reached a chooser. Not Now
        // counts two: the failed feedback and the negative button.
        assertEquals(2, Engine.count("nativeOnRateDismiss"));
        assertEquals(1, Engine.count("nativeOnFeedbackDismiss"));
        assertEquals(2, Engine.count("nativeOnNotNowDismiss"));
    }

    @Test
    public void audioFocusAndUserMusicReachTheEngine()
    {
        Program program = Program.started();
        AudioManager audio = (AudioManager) program.activity.getSystemService(Context.AUDIO_SERVICE);
        // The start reports the user's music as not playing and resumes audio once.
        assertEquals(1, Engine.count("nativeUserMusicState false"));
        assertEquals(1, Engine.count("DCAudio.nativeResume"));

        // After focus is lost, each frame reports the user's music state when it has changed.
        Program.core().getDCAudio().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(audio).setIsMusicActive(true);
        program.frames(1);
        assertEquals(1, Engine.count("nativeUserMusicState true"));
        shadowOf(audio).setIsMusicActive(false);
        program.frames(1);
        assertEquals(2, Engine.count("nativeUserMusicState false"));

        // Resume takes effect on the first frame at least 100 ms later.
        program.controller.pause().resume();
        // Pause stops the audio at once, but resume waits.
        assertEquals(1, Engine.count("DCAudio.nativePause"));
        // A frame right after the resume does not resume audio yet.
        program.frames(1);
        assertEquals(1, Engine.count("DCAudio.nativeResume"));
        // Advancing the clock by 100 ms lets the next frame resume it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        program.frames(1);
        assertEquals(2, Engine.count("DCAudio.nativeResume"));
    }

    @Test
    public void displaySleepAndScreenshot()
    {
        Program program = Program.started();
        DCCore core = Program.core();
        core.setDisplaySleep(false);
        // The flag change runs on the main looper, so the looper is idled before the window is
        // read.
        Program.idle();
        assertNotEquals(0, program.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        core.setDisplaySleep(true);
        Program.idle();
        assertEquals(0, program.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Width 960 at quality 0.8. The height follows the frame's aspect ratio: a 16:9 frame
        // scaled to 960 wide gives 960 × 9 / 16 = 540.
        core.setScreenshotParameters(960, 0.8f);
        core.takeScreenshot();
        File screenshot = program.activity.getScreenshot();
        assertEquals(program.activity.getCacheDir(), screenshot.getParentFile());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image bounds, without decoding the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(screenshot.getPath(), options);
        assertEquals(960, options.outWidth);
        assertEquals(540, options.outHeight);
        program.activity.clearScreenshot();
        assertFalse(screenshot.exists());
    }

    @Test
    public void timeSynchronicityReachesTheNextStartUntilReset()
    {
        Program.started();
        // Stored for the next start. The recorded load shows the fractions dropped: 1234.9 becomes
        // 1234.0, 56.2 becomes 56.0, and 789 is sent as 789.0.
        Program.core().storeTimeSynchronicity(1234.9, 56.2, 789);
        Program.started();
        assertEquals(1, Engine.count("nativeLoadTimeSynchronicity 1234.0 56.0 789.0"));
        // Clears the stored values before the third start.
        Program.core().resetTimeSynchronicity();
        Program.started();
        assertEquals(1, Engine.count("nativeLoadTimeSynchronicity"));
    }

    private static void click(DCAppRate rate, int button, String title)
    {
        // Shows a fresh dialog for each click, then idles so that it is posted.
        rate.showAppRateDialog();
        Program.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // Clicks, then runs the looper so the button's handler, and any toast or activity start it
        // triggers, completes before the caller asserts.
        dialog.getButton(button).performClick();
        Program.idle();
    }

    private static void resolve(Program program, Intent intent)
    {
        // Registers a resolving activity for exactly this intent, so that starting it succeeds
        // while activity checking is on.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        shadowOf(program.activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
