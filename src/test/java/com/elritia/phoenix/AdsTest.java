/*
 * Robolectric tests for the advertising layer: the provider list kept by DMAdvertising and the
 * Supersonic provider inside it. A shadow of SupersonicProvider captures the provider instance as
 * it initialises and turns every native callback into a recorded Engine call. Each test drives the
 * provider through its public methods, pumps the main looper or runs frames, and then compares the
 * recorded call strings in order. Every test relies on clear() having wiped the static Supersonic
 * and advertising-id state first, because a started program builds and registers the provider
 * again and reads those statics.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elritia.phoenix.ads.Provider;
import com.elritia.phoenix.ads.SupersonicProvider;
import com.supersonic.mediationsdk.sdk.Supersonic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;

/** Ads: the provider registry and the Supersonic provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Engine.ShadowDCCore.class, Engine.ShadowDCApp.class, AdsTest.ShadowSupersonicProvider.class })
public class AdsTest
{
    /** The engine's part: the provider hands itself over in its constructor, and its callbacks are recorded. */
    @Implements(SupersonicProvider.class)
    public static class ShadowSupersonicProvider
    {
        /**
         * The provider seen most recently. Tests read it after Program.started() to reach the
         * instance the engine registered, and clear() sets it back to null.
         */
        static SupersonicProvider sProvider;
        /**
         * Filled in by Robolectric with the real object this shadow belongs to.
         */
        @RealObject SupersonicProvider mReal;

        /**
         * Records the instance instead of calling into native code, so each construction
         * overwrites sProvider.
         */
        @Implementation protected void nativeInitForInterstitial() { sProvider = mReal; }
        /**
         * Each callback is recorded as its name followed by its arguments. Interstitial ids arrive
         * empty, which is why the expected strings below end in a space.
         */
        @Implementation protected void nativeCachedInterstitial(String id) { Engine.call("nativeCachedInterstitial", id); }
        @Implementation protected void nativeCachedRewardedVideo(String id) { Engine.call("nativeCachedRewardedVideo", id); }
        @Implementation protected void nativeClickedInterstitial(String id) { Engine.call("nativeClickedInterstitial", id); }
        @Implementation protected void nativeClosedInterstitial(String id) { Engine.call("nativeClosedInterstitial", id); }
        @Implementation protected void nativeClosedRewardedVideo(String id) { Engine.call("nativeClosedRewardedVideo", id); }
        @Implementation protected void nativeCompletedRewardedVideo(String id, int amount) { Engine.call("nativeCompletedRewardedVideo", id, amount); }
        @Implementation protected void nativeDismissedInterstitial(String id) { Engine.call("nativeDismissedInterstitial", id); }
        @Implementation protected void nativeDismissedRewardedVideo(String id) { Engine.call("nativeDismissedRewardedVideo", id); }
        @Implementation protected void nativeFailedLoadInterstitial(String id) { Engine.call("nativeFailedLoadInterstitial", id); }
        @Implementation protected void nativeShowedInterstitial(String id) { Engine.call("nativeShowedInterstitial", id); }
        @Implementation protected void nativeShowedRewardedVideo(String id) { Engine.call("nativeShowedRewardedVideo", id); }
    }

    /** A provider the game could add: records what reaches it and may take back presses. */
    static class Recorder extends Provider
    {
        final List<String> calls = new ArrayList<>();
        /**
         * The answer backPressed() gives; true claims the press and stops it from going further.
         */
        final boolean mTakesBack;

        Recorder(boolean takesBack) { mTakesBack = takesBack; }

        @Override public void pause(Activity activity) { calls.add("pause"); }
        @Override public void resume(Activity activity) { calls.add("resume"); }
        @Override public void update(Activity activity) { calls.add("update"); }
        /**
         * Records the press even when it declines it, so the lists show which providers were
         * asked.
         */
        @Override public boolean backPressed() { calls.add("back"); return mTakesBack; }
    }

    @Before
    public void clear()
    {
        // The recorded list is shared across tests, so it is emptied before anything else records.
        Engine.calls.clear();
        // A new process: no ad service, no advertising id yet; the host has Play services.
        Program.set("com.supersonic.mediationsdk.sdk.SupersonicFactory", "sInstance", null);
        // Reflection writes null into private statics so the provider is built fresh. Without
        // this, an earlier test's instance and advertising id would carry over into this one.
        Program.set("com.elritia.phoenix.ads.SupersonicProvider", "sSupersonicInstance", null);
        Program.set("com.elritia.phoenix.ads.SupersonicProvider", "sUserAID", null);
        // Cleared so that a test cannot pick up an earlier test's provider if construction does
        // not happen.
        ShadowSupersonicProvider.sProvider = null;
        // Every test here starts with Play services present, so the advertising-id lookup has
        // something to answer.
        Program.installPlayServices();
    }

    @Test
    public void registryHandsLifecycleFramesAndBackToProviders()
    {
        Program program = Program.started();
        DMAdvertising ads = Program.core().getDMAdvertising();
        // Reads the private list by reflection. After start it holds exactly the Supersonic
        // provider captured by the shadow.
        List<?> providers = (List<?>) Program.get(DMAdvertising.class, "mProviders", ads);
        assertEquals(Arrays.asList(ShadowSupersonicProvider.sProvider), providers);
        // The start logs a fixed count of nine registration failures under the Phoenix tag. A
        // change in which providers register shows up here.
        assertEquals(9, ShadowLog.getLogsForTag("Phoenix").stream().filter(l -> l.msg.startsWith("Failed to register advertising provider")).count());

        Recorder taker = new Recorder(true), after = new Recorder(true);
        // Both join after the Supersonic provider, in this order, and both would take a back
        // press.
        ads.registerProvider(taker);
        ads.registerProvider(after);
        program.controller.pause();
        program.controller.resume();
        // Dispatch stops at the first provider whose backPressed() returns true. taker claims the
        // press, so after never records "back" and nativeBackPressed is never called.
        program.activity.onBackPressed();
        // One frame delivers update to every provider, whether or not it took the back press.
        program.frames(1);
        assertEquals(Arrays.asList("pause", "resume", "back", "update"), taker.calls);
        assertEquals(Arrays.asList("pause", "resume", "update"), after.calls);
        assertEquals(0, Engine.count("nativeBackPressed"));
    }

    @Test
    public void supersonicServesInterstitialRewardedVideoAndOfferwall() throws Exception
    {
        Program program = Program.started();
        SupersonicProvider ads = ShadowSupersonicProvider.sProvider;
        ads.startSession("app-key");
        // Runs a frame every 10 ms for up to five seconds, sleeping in between so that work
        // finishing outside the test thread can complete before isInited() is checked again.
        for (long end = System.currentTimeMillis() + 5000; !ads.isInited() && System.currentTimeMillis() < end; Thread.sleep(10))
            program.frames(1);
        assertTrue(ads.isInited());
        // Initialisation caches the default rewarded video exactly once.
        assertEquals(1, Engine.count("nativeCachedRewardedVideo DefaultRewardedVideo"));

        Engine.calls.clear();
        // Returns true once the provider is inited. The cache callback itself is recorded only
        // after the looper runs.
        assertTrue(ads.cacheInterstitial());
        Program.idle();
        // Arms a click on the next shown interstitial, which puts the clicked callback between
        // showed and dismissed.
        Supersonic.clickNextInterstitial();
        ads.showInterstitial();
        Program.idle();
        // The cached one was used: a second, named show fails and only closes.
        ads.showNamedInterstitial("Menu");
        Program.idle();
        // One successful show runs cached, showed, clicked, dismissed and closed. The named show
        // after it, with nothing cached, adds only a second closed.
        assertEquals(Arrays.asList("nativeCachedInterstitial ", "nativeShowedInterstitial ", "nativeClickedInterstitial ",
            "nativeDismissedInterstitial ", "nativeClosedInterstitial ", "nativeClosedInterstitial "), Engine.calls);

        Engine.calls.clear();
        // Each placement has its own reward. The completion callback carries the placement name
        // and amount, for example Level 10, while showed, dismissed and closed carry the default
        // id.
        Supersonic.setReward("Level", 10);
        Supersonic.setReward("Shop", 25);
        ads.showNamedRewardedVideo("Level");
        Program.idle();
        ads.showNamedRewardedVideo("Shop");
        Program.idle();
        assertEquals(Arrays.asList("nativeShowedRewardedVideo DefaultRewardedVideo", "nativeCompletedRewardedVideo Level 10",
            "nativeDismissedRewardedVideo DefaultRewardedVideo", "nativeClosedRewardedVideo DefaultRewardedVideo",
            "nativeShowedRewardedVideo DefaultRewardedVideo", "nativeCompletedRewardedVideo Shop 25",
            "nativeDismissedRewardedVideo DefaultRewardedVideo", "nativeClosedRewardedVideo DefaultRewardedVideo"), Engine.calls);

        Engine.calls.clear();
        // The offerwall reports its credits as a rewarded-video completion under its own id. That
        // completion arrives before the showed callback.
        Supersonic.setOfferwallCredits(5);
        ads.showOfferWall();
        Program.idle();
        assertEquals(Arrays.asList("nativeCompletedRewardedVideo DefaultOfferWall 5", "nativeShowedRewardedVideo DefaultOfferWall",
            "nativeDismissedRewardedVideo DefaultOfferWall", "nativeClosedRewardedVideo DefaultOfferWall"), Engine.calls);
    }

    @Test
    public void aTypeThatIsReadyIsNotInitialisedAgainWhileTheOthersArePending() throws Exception
    {
        Program program = Program.started();
        SupersonicProvider ads = ShadowSupersonicProvider.sProvider;
        ads.startSession("app-key");
        // Waits until the provider has stored an advertising id, the point at which updates can
        // start initialising.
        Program.await(() -> Program.get(SupersonicProvider.class, "sUserAID", null) != null);
        // The first update starts the pending initialisations.
        ads.update(program.activity);
        // Only the rewarded video's init has answered when the next update runs.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // This update sees the rewarded video ready and the other types still pending. Starting
        // the rewarded video again here would record a second cache callback.
        ads.update(program.activity);
        Program.idle();
        assertEquals(1, Engine.count("nativeCachedRewardedVideo DefaultRewardedVideo"));
    }

    @Test
    public void nothingIsShownBeforeTheProviderIsReadyWhichWaitsForTheNetwork() throws Exception
    {
        Program program = Program.started();
        SupersonicProvider ads = ShadowSupersonicProvider.sProvider;
        ConnectivityManager connectivity = (ConnectivityManager) program.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        // Removes the active network. The original is kept so it can be restored later.
        network.setActiveNetworkInfo(null);
        ads.startSession("app-key");
        Program.await(() -> Program.get(SupersonicProvider.class, "sUserAID", null) != null);
        // Three frames without a network leave the provider uninited.
        program.frames(3);
        assertFalse(ads.isInited());
        // Every request below is refused or ignored, so no interstitial or rewarded-video callback
        // gets recorded.
        assertFalse(ads.cacheInterstitial());
        ads.showInterstitial();
        ads.showNamedRewardedVideo("Level");
        ads.showOfferWall();
        Program.idle();
        assertTrue(Engine.calls.stream().noneMatch(c -> c.contains("Interstitial") || c.contains("RewardedVideo")));

        // Restoring the network lets the following frames finish initialisation; two are enough.
        network.setActiveNetworkInfo(active);
        program.frames(2);
        assertTrue(ads.isInited());
    }
}
