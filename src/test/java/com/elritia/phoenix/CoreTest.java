/*
 * Robolectric tests of the game activity's start-up. Program.launch() builds the core and its
 * early modules; surface(w, h) delivers the first surface, which builds the remaining modules and
 * starts the engine. Frames, lifecycle steps and back presses are then checked as recorded Engine
 * calls. The DCCore and DCApp shadows record native calls instead of running them, and the last
 * test swaps in a PhoenixLoader whose initializer throws, to check a start without a core.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.quanenia.champman17.ChampMan17;
import com.quanenia.champman17.ChampMan17App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/** Launch, surface and frame loop, lifecycle and crash-on-last-run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Engine.ShadowDCCore.class, Engine.ShadowDCApp.class })
public class CoreTest
{
    @Before
    public void clear()
    {
        // Recorded calls persist across tests, so each test starts with an empty list.
        Engine.calls.clear();
    }

    @Test
    public void launchBuildsTheCoreAndEarlyModules()
    {
        Program program = Program.launch();
        DCCore core = Program.core();
        assertTrue(program.activity.getApplication() instanceof ChampMan17App);
        assertTrue(core instanceof DCCoreGoogle);
        assertNotNull(core.getDMAdvertising());
        assertNotNull(core.mDCTracking);
        assertNotNull(Program.get(GetSocialManager.class, "sInstance", null));
        assertTrue(core.getDCLicensing() instanceof DCLicensingGoogle);
        assertTrue(core.getDMSocialServices() instanceof DMSocialServicesGoogle);
        // Breakpad is set up once, pointed at the app's files directory.
        assertEquals(1, Engine.count("nativeSetupBreakpad " + program.activity.getFilesDir().getAbsolutePath()));
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").get(0).msg.startsWith("startTracking"));
        // The file module is not built until the first surface arrives.
        assertNull(core.getDCFile());
    }

    @Test
    public void firstSurfaceBuildsModulesAndFramesReachTheEngine()
    {
        Program program = Program.launch().surface(1920, 1080);
        DCCore core = Program.core();
        assertTrue(core.getDCFile() instanceof DCFileGoogle);
        assertTrue(core.getDCAppRate() instanceof DCAppRateGoogle);
        for (Object module : new Object[] { core.getDCInput(), core.getDCPlatform(), core.getDCApp(), core.getDCReachability(),
                core.getDCHttpManager(), core.getDCAudio(), core.getDMNotifications(), OBBFileDownloader.getInstance(), DDStoreGoogle.getInstance() })
            assertNotNull(module);
        // The engine starts once, with the first surface's size.
        assertEquals(1, Engine.count("nativeStart 1920 1080"));

        // A second surface with the size swapped neither restarts the engine nor changes the
        // stored width.
        program.surface(1080, 1920);
        assertEquals(1920, core.getScreenWidth());
        assertEquals(0, Engine.count("nativeRestart"));

        program.activity.onBackPressed();
        // Each frame is one update, and the single back press reaches the engine once.
        program.frames(2);
        assertEquals(2, Engine.count("nativeUpdate"));
        assertEquals(1, Engine.count("nativeBackPressed"));
    }

    @Test
    public void lifecycleReachesTheEngineAndARunWithoutPauseCountsAsCrashed()
    {
        Program program = Program.launch().surface(1920, 1080);
        program.controller.pause();
        program.controller.resume();
        assertEquals(1, Engine.count("nativePause"));
        // Two resumes are recorded, one from the launch and one from the explicit resume, against
        // one pause.
        assertEquals(2, Engine.count("nativeResume"));
        assertEquals(0, Engine.count("nativeSetAppAbnormalTerminateFlag"));

        // The process dies while resumed; the next start finds the alive flag still set.
        Program.launch().surface(1920, 1080);
        // The second launch finds the alive flag still set, because no pause followed the last
        // resume.
        assertEquals(1, Engine.count("nativeSetAppAbnormalTerminateFlag true"));
    }

    /** The core cannot be built: its initializer throws. */
    @Implements(PhoenixLoader.class)
    public static class ShadowFailingLoader
    {
        /**
         * Replaces the loader so that the core's initializer throws when the activity tries to
         * build it.
         */
        @Implementation protected static void doLoad()
        {
            DCCore.setInitializer((activity, savedInstanceState) -> { throw new IllegalStateException("no core"); });
        }
    }

    @Test
    @Config(shadows = ShadowFailingLoader.class)
    public void aCoreThatCannotBeBuiltLeavesTheActivityAliveWithoutIt()
    {
        // Clears any core left by an earlier test, so the null check below reflects this start
        // alone.
        Program.set("com.elritia.phoenix.DCCore", "sInstance", null);
        // The whole lifecycle must run without throwing even though no core exists.
        Robolectric.buildActivity(ChampMan17.class).setup().pause().resume().stop().destroy();
        assertNull(Program.core());
    }
}
