// Stand-in for Google Play Games' leaderboard (com.google.android.gms.games.leaderboard).
package com.google.android.gms.games.leaderboard;

/**
 * Holds only an id; Play Games' Leaderboard also has a display name and variants.
 */
public final class Leaderboard
{
    private final String mLeaderboardId;

    Leaderboard(String leaderboardId)
    {
        mLeaderboardId = leaderboardId;
    }

    public String getLeaderboardId()
    {
        return mLeaderboardId;
    }
}
