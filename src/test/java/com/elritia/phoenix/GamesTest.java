/*
 * Drives the Play Games path of DMSocialServicesGoogle and DTSocialScoresGoogle against Games,
 * Achievements and Leaderboards, which hold the device's player and the server's achievement and
 * score state. Shadows on the base classes and their Google subclasses record the native callbacks
 * in Engine.calls. Each test defines the server state and the player, starts the program with
 * startedWith, reaches the live objects through social and scores, and then checks both the server
 * state and what reached the engine. Games.reset runs before and after every test, so server state
 * never carries over.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Play Games sign-in/out and player, achievements and leaderboards. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Engine.ShadowDCCore.class, Engine.ShadowDCApp.class, GamesTest.ShadowDMSocialServices.class, GamesTest.ShadowDTSocialScores.class,
    GamesTest.ShadowDMSocialServicesGoogle.class, GamesTest.ShadowDTSocialScoresGoogle.class })
public class GamesTest
{
    @Implements(DMSocialServices.class)
    public static class ShadowDMSocialServices
    {
        @Implementation protected void nativeInit() { Engine.call("DMSocialServices.nativeInit"); }
        @Implementation protected void nativeScoringSignedIn() { Engine.call("nativeScoringSignedIn"); }
        @Implementation protected void nativeScoringSignedOut() { Engine.call("nativeScoringSignedOut"); }
    }

    @Implements(DTSocialScores.class)
    public static class ShadowDTSocialScores
    {
        @Implementation protected void nativeInit() { Engine.call("DTSocialScores.nativeInit"); }
        @Implementation protected void nativeLeaderboardTableCallback(int requestID, String[] names, long[] ranks, long[] scores)
        {
            // Ranks and scores are long[], which Engine.call would not expand, so they are
            // formatted here; Arrays.toString gives "null" for a null array.
            Engine.call("nativeLeaderboardTableCallback", requestID, names, Arrays.toString(ranks), Arrays.toString(scores));
        }
    }

    // Robolectric keeps the shadow a class had under an earlier test class's set unless that class's
    // own entry changes, so the subclasses the program builds are named too.
    @Implements(DMSocialServicesGoogle.class)
    public static class ShadowDMSocialServicesGoogle extends ShadowDMSocialServices
    {
    }

    @Implements(DTSocialScoresGoogle.class)
    public static class ShadowDTSocialScoresGoogle extends ShadowDTSocialScores
    {
    }

    @Before
    public void clear()
    {
        Engine.calls.clear();
        Games.reset();
    }

    @After
    public void reset()
    {
        Games.reset();
    }

    /** Play services on the device (the host's part) and this player on it (none when null), then the start. */
    private static Program startedWith(String playerId, String name)
    {
        // Play services must be present before the start; without them scoring is unsupported, as
        // the last tests show. A null player means no player is signed in on the device.
        Program.installPlayServices();
        Games.setPlayer(playerId, name);
        return Program.started();
    }

    private static DMSocialServicesGoogle social()
    {
        // The cast holds because the program builds the Google subclass when play services are
        // present.
        return (DMSocialServicesGoogle) Program.core().getDMSocialServices();
    }

    private static DTSocialScoresGoogle scores()
    {
        // The scores object is a private field of the services object, read by name through
        // Program.get.
        return (DTSocialScoresGoogle) Program.get(DMSocialServicesGoogle.class, "mDTSocialScores", social());
    }

    @Test
    public void signInWithAPlayerReachesTheEngineAndSignOutEndsIt()
    {
        Program program = startedWith("p1", "Ann");
        DMSocialServicesGoogle social = social();
        assertEquals(1, Engine.count("DMSocialServices.nativeInit"));
        assertEquals(1, Engine.count("DTSocialScores.nativeInit"));
        assertTrue(social.isScoringSupported());
        // Silent sign-in with a player already on the device completes at once, with no screen.
        social.scoringSignIn(false);
        assertTrue(social.isScoringSignedIn());
        assertFalse(social.isScoringSigningIn());
        assertEquals("p1", social.getScoringCurrentPlayerID());
        assertEquals("Ann", social.getScoringCurentPlayerDisplayName());
        assertEquals("p1", social.getScoringLastPlayerID());
        assertEquals(0, Engine.count("nativeScoringSignedIn"));
        // The engine hears of the sign-in only on the next frame.
        program.frames(1);
        assertEquals(1, Engine.count("nativeScoringSignedIn"));

        // Stopped and started again, the player stays signed in; after sign-out, not.
        program.controller.pause().stop().start().resume();
        assertTrue(social.isScoringSignedIn());
        social.scoringSignOut();
        // After sign-out and a restart of the activity, the display name is empty while the player
        // ID is kept.
        program.controller.pause().stop().start().resume();
        assertFalse(social.isScoringSignedIn());
        assertEquals("", social.getScoringCurentPlayerDisplayName());
        assertEquals("p1", social.getScoringCurrentPlayerID());
    }

    @Test
    public void signInWithoutAPlayerGoesThroughTheSignInScreen()
    {
        Program program = startedWith(null, null);
        DMSocialServicesGoogle social = social();
        // Without a player, silent sign-in starts no screen and does not stay pending.
        social.scoringSignIn(false);
        assertNull(shadowOf(program.activity).getNextStartedActivityForResult());
        assertFalse(social.isScoringSigningIn());

        // Interactive sign-in opens the sign-in screen with request code 9001 and stays pending
        // until that screen's result is received.
        social.scoringSignIn(true);
        IntentForResult screen = shadowOf(program.activity).getNextStartedActivityForResult();
        assertEquals(GoogleApiClient.ACTION_SIGN_IN, screen.intent.getAction());
        assertEquals(9001, screen.requestCode);
        assertTrue(social.isScoringSigningIn());
        shadowOf(program.activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertFalse(social.isScoringSigningIn());

        // After a cancel, automated sign-in gives up even with a player on the device.
        Games.setPlayer("p2", "Bob");
        social.scoringSignIn(false);
        assertFalse(social.isScoringSignedIn());

        // The player is cleared so interactive sign-in must show the screen, then set before the
        // OK result, as if chosen on that screen.
        Games.setPlayer(null, null);
        social.scoringSignIn(true);
        screen = shadowOf(program.activity).getNextStartedActivityForResult();
        Games.setPlayer("p2", "Bob");
        shadowOf(program.activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertTrue(social.isScoringSignedIn());
        assertEquals("Bob", social.getScoringCurentPlayerDisplayName());
    }

    @Test
    public void achievementsReachTheServerAndComeBackAtTheNextSignIn()
    {
        // An incremental achievement of 10 steps: progress 30, a percentage, becomes 3 steps, and
        // completing the standard one sets its single step.
        Achievements.define("std", Achievement.TYPE_STANDARD, 1);
        Achievements.define("inc", Achievement.TYPE_INCREMENTAL, 10);
        Program program = startedWith("p1", "Ann");
        social().scoringSignIn(false);
        scores().setAchievementProgress("inc", 30);
        scores().completeAchievement("std");
        assertEquals(3, Achievements.getSteps("p1", "inc"));
        assertEquals(1, Achievements.getSteps("p1", "std"));

        scores().showAchievements();
        IntentForResult screen = shadowOf(program.activity).getNextStartedActivityForResult();
        assertEquals(Achievements.ACTION_SHOW_ACHIEVEMENTS, screen.intent.getAction());
        assertEquals(9002, screen.requestCode);
        // The screen asks for a reconnect (10001): signed out, and the engine hears it.
        shadowOf(program.activity).receiveResult(screen.intent, 10001, null);
        assertFalse(social().isScoringSignedIn());
        assertEquals(1, Engine.count("nativeScoringSignedOut"));

        // A new process knows the server's progress only once signed in.
        Program.started();
        // The new process reports 0 before sign-in. After sign-in it reads 30 and 100 back from
        // the server's 3 of 10 and 1 of 1 steps.
        assertEquals(0, scores().getAchievementProgress("inc"));
        social().scoringSignIn(true);
        assertEquals(30, scores().getAchievementProgress("inc"));
        assertEquals(100, scores().getAchievementProgress("std"));
    }

    @Test
    public void leaderboardsRankTwoPlayersAndAnswerTables()
    {
        // The second argument sets the board's order. On goals, 55 ranks above 40; on time, the
        // other player's 90 ranks above this player's 120.
        Leaderboards.define("goals", false);
        Leaderboards.define("time", true);
        Leaderboards.setScore("goals", "p2", "Bob", 40);
        Leaderboards.setScore("time", "p2", "Bob", 90);
        Program program = startedWith("p1", "Ann");
        social().scoringSignIn(false);
        DTSocialScoresGoogle scores = scores();
        // -1 until this player has a score on the board.
        assertEquals(-1, scores.getLeaderboardRank("goals"));
        scores.submitLeaderboardScore("goals", 55);
        scores.submitLeaderboardScore("time", 120);
        assertEquals(55L, (long) Leaderboards.getScore("goals", "p1"));
        assertEquals(1, scores.getLeaderboardRank("goals"));
        assertEquals(2, scores.getLeaderboardRank("time"));
        assertEquals(120, scores.getLeaderboardScore("time"));

        // Each table answer goes back through the engine callback with its request ID; an unknown
        // board gets null arrays.
        scores.getLeaderboardTable("goals", 7, 0, 10);
        scores.getLeaderboardTable("unknown", 8, 0, 10);
        // Only the last two recorded calls are compared, so earlier callbacks do not affect the
        // check.
        assertEquals(Arrays.asList("nativeLeaderboardTableCallback 7 [Ann, Bob] [1, 2] [55, 40]",
            "nativeLeaderboardTableCallback 8 null null null"), Engine.calls.subList(Engine.calls.size() - 2, Engine.calls.size()));

        scores.showLeaderboards();
        scores.showLeaderboard("time");
        // Both screens use request code 9002; the one for a single board carries its ID in the
        // leaderboardId extra.
        IntentForResult one = shadowOf(program.activity).getNextStartedActivityForResult();
        IntentForResult all = shadowOf(program.activity).getNextStartedActivityForResult();
        assertEquals(Leaderboards.ACTION_SHOW_LEADERBOARDS, all.intent.getAction());
        assertEquals("time", one.intent.getStringExtra("leaderboardId"));
        assertEquals(9002, all.requestCode);
        assertEquals(9002, one.requestCode);
    }

    @Test
    public void progressMadeWhileSignedOutReachesTheNextSignIn()
    {
        Achievements.define("std", Achievement.TYPE_STANDARD, 1);
        Achievements.define("inc", Achievement.TYPE_INCREMENTAL, 3);
        // The server already holds 20 for this player on goals, and no player is on the device
        // while the progress below is made.
        Leaderboards.setScore("goals", "p1", "Ann", 20);
        startedWith(null, null);
        scores().completeAchievement("std");
        // 34 percent of 3 steps is 1.02, which the server receives as 1 step.
        scores().setAchievementProgress("inc", 34);
        scores().submitLeaderboardScore("goals", 70);

        // A new process reads the progress back from the caches and sends it at sign-in.
        Program.started();
        // The player appears only after the second start, so everything reaches the server from
        // the caches at this sign-in.
        Games.setPlayer("p1", "Ann");
        social().scoringSignIn(false);
        assertEquals(1, Achievements.getSteps("p1", "std"));
        assertEquals(1, Achievements.getSteps("p1", "inc"));
        assertEquals(70L, (long) Leaderboards.getScore("goals", "p1"));
        assertEquals(1, scores().getLeaderboardRank("goals"));

        // Again for the same player: the local best goes up at each sync, not once a run, and 2 of 3
        // steps stay 2 (a floored percentage gave 1).
        social().scoringSignOut();
        // A new local best of 90, made while signed out, goes to the server at the next sign-in
        // and replaces 70.
        scores().submitLeaderboardScore("goals", 90);
        scores().setAchievementProgress("inc", 67);
        social().scoringSignIn(true);
        assertEquals(90L, (long) Leaderboards.getScore("goals", "p1"));
        // 67 percent of 3 steps is 2.01, giving 2.
        assertEquals(2, Achievements.getSteps("p1", "inc"));

        // Progress left in one player's cache is not sent to another player.
        social().scoringSignOut();
        scores().submitLeaderboardScore("goals", 95);
        Games.setPlayer("p2", "Bob");
        social().scoringSignIn(true);
        // The 95 cached while the first player was last signed in never reaches the second
        // player's board.
        assertNull(Leaderboards.getScore("goals", "p2"));
    }

    @Test
    public void withoutPlayServicesScoringIsUnsupportedAndProgressStaysLocal()
    {
        // No installPlayServices here, so the program starts without play services and shows a
        // dialog.
        Games.setPlayer("p1", "Ann");
        Program program = Program.started();
        DMSocialServicesGoogle social = social();
        assertFalse(social.isScoringSupported());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        social.scoringSignIn(true);
        assertFalse(social.isScoringSignedIn());
        // Achievements and scores still work locally, but showAchievements starts no screen.
        scores().completeAchievement("std");
        scores().submitLeaderboardScore("goals", 70);
        scores().showAchievements();
        assertNull(shadowOf(program.activity).getNextStartedActivityForResult());
        // The local best is still kept and read back.
        assertEquals(70, scores().getLeaderboardScore("goals"));
    }

    @Test
    public void aServerKeepingALowerScoreEndsTheResubmits()
    {
        Leaderboards.define("time", true);
        startedWith("p1", "Ann");
        social().scoringSignIn(false);
        // On time, 80 beats 120. After syncScores the server holds 80 with rank 1, and the local
        // best matches it.
        scores().submitLeaderboardScore("time", 120);
        scores().submitLeaderboardScore("time", 80);
        scores().syncScores();
        assertEquals(80L, (long) Leaderboards.getScore("time", "p1"));
        assertEquals(80, scores().getLeaderboardScore("time"));
        assertEquals(1, scores().getLeaderboardRank("time"));
    }
}
