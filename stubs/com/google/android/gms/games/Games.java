// Stand-in for Google Play Games (com.google.android.gms.games): its entry points, and the player
// signed in on the device, which only a test's own call (or the start, as the host's part) sets.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games
{
    public static final PlayersApi Players = new PlayersApi();
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();

    private static Player sPlayer = null;

    // Test hook: the player signed in on the device, or none when id is null.
    public static void setPlayer(String id, String name)
    {
        sPlayer = (id == null) ? null : new Player(id, name);
    }

    public static Player getPlayer()
    {
        return sPlayer;
    }

    // Test hook: no player, achievements, leaderboards or scores.
    public static void reset()
    {
        sPlayer = null;
        com.google.android.gms.games.achievement.Achievements.reset();
        com.google.android.gms.games.leaderboard.Leaderboards.reset();
    }

    public static final class PlayersApi
    {
        public Player getCurrentPlayer(GoogleApiClient client)
        {
            return client.getPlayer();
        }
    }
}
