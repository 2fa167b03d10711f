// Stand-in for Google Play Games' score submission data (com.google.android.gms.games.leaderboard).
package com.google.android.gms.games.leaderboard;

public final class ScoreSubmissionData
{
    private final String mLeaderboardId;

    ScoreSubmissionData(String leaderboardId)
    {
        mLeaderboardId = leaderboardId;
    }

    /**
     * Only the id is held; Play services' submission data also gives each time span's result.
     */
    public String getLeaderboardId()
    {
        return mLeaderboardId;
    }
}
