// Stand-in for Google Play Games' achievements (com.google.android.gms.games.achievement): the
// achievements a test defined, and each player's unlocks and steps, kept in memory and loaded back
// from there. The load method keeps the ProGuard-merged name the game calls.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Achievements
{
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    // Status codes: not signed in, unknown achievement, steps on a standard achievement.
    private static final int STATUS_SIGN_IN_REQUIRED = 4;
    private static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
    private static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;

    // id -> {type, total steps}, in the order defined
    private static final Map<String, int[]> sDefinitions = new LinkedHashMap<String, int[]>();
    // player id + "/" + achievement id -> steps done (1 of 1 for an unlocked standard achievement)
    private static final Map<String, Integer> sSteps = new HashMap<String, Integer>();

    public static final class LoadAchievementsResult implements Result
    {
        private final Status mStatus;
        private final AchievementBuffer mAchievements;

        LoadAchievementsResult(Status status, AchievementBuffer achievements)
        {
            mStatus = status;
            mAchievements = achievements;
        }

        public Status getStatus()
        {
            return mStatus;
        }

        public AchievementBuffer getAchievements()
        {
            return mAchievements;
        }
    }

    // Test hook: defines an achievement (a standard one has one step).
    public static void define(String id, int type, int totalSteps)
    {
        sDefinitions.put(id, new int[] { type, (type == Achievement.TYPE_STANDARD) ? 1 : totalSteps });
    }

    // Test hook: the steps a player has done, as the game's server keeps them.
    public static int getSteps(String playerId, String id)
    {
        Integer steps = sSteps.get(playerId + "/" + id);
        return (steps == null) ? 0 : steps;
    }

    public static void reset()
    {
        sDefinitions.clear();
        sSteps.clear();
    }

    public Intent getAchievementsIntent(GoogleApiClient client)
    {
        return new Intent(ACTION_SHOW_ACHIEVEMENTS).putExtra("playerId", client.getPlayer() == null ? null : client.getPlayer().getPlayerId());
    }

    public PendingResult<Status> unlockImmediate(GoogleApiClient client, String id)
    {
        // Completes with a bare Status. Play services wraps it in an UpdateAchievementResult that
        // also carries the achievement id.
        return new PendingResult<Status>(addSteps(client, id, 0, true));
    }

    public PendingResult<Status> incrementImmediate(GoogleApiClient client, String id, int numSteps)
    {
        return new PendingResult<Status>(addSteps(client, id, numSteps, false));
    }

    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client)
    {
        List<Achievement> achievements = new ArrayList<Achievement>();
        if (!client.isConnected())
        {
            return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new Status(STATUS_SIGN_IN_REQUIRED), new AchievementBuffer(achievements)));
        }
        for (Map.Entry<String, int[]> entry : sDefinitions.entrySet())
        {
            int[] definition = entry.getValue();
            achievements.add(new Achievement(entry.getKey(), definition[0], getSteps(client.getPlayer().getPlayerId(), entry.getKey()), definition[1]));
        }
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new Status(0), new AchievementBuffer(achievements)));
    }

    private static Status addSteps(GoogleApiClient client, String id, int numSteps, boolean unlock)
    {
        int[] definition = sDefinitions.get(id);
        if (!client.isConnected())
        {
            return new Status(STATUS_SIGN_IN_REQUIRED);
        }
        if (definition == null)
        {
            return new Status(STATUS_ACHIEVEMENT_UNKNOWN);
        }
        if (!unlock && definition[0] != Achievement.TYPE_INCREMENTAL)
        {
            return new Status(STATUS_ACHIEVEMENT_NOT_INCREMENTAL);
        }
        String playerId = client.getPlayer().getPlayerId();
        int steps = unlock ? definition[1] : getSteps(playerId, id) + numSteps;
        sSteps.put(playerId + "/" + id, Math.min(steps, definition[1]));
        // This always reports 0, even when an increment reaches the total. Play services reports
        // that unlock with its own status code.
        return new Status(0);
    }
}
