// Stand-in for Google Play Games' leaderboard score (com.google.android.gms.games.leaderboard): a
// player's kept score and its rank.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public final class LeaderboardScore
{
    private final Player mScoreHolder;
    private final long mRank;
    private final long mRawScore;

    LeaderboardScore(Player scoreHolder, long rank, long rawScore)
    {
        mScoreHolder = scoreHolder;
        mRank = rank;
        mRawScore = rawScore;
    }

    public Player getScoreHolder()
    {
        return mScoreHolder;
    }

    /**
     * Throws when the holder is null; Play Games falls back to the score's own display name.
     */
    public String getScoreHolderDisplayName()
    {
        return mScoreHolder.getDisplayName();
    }

    public long getRank()
    {
        return mRank;
    }

    public long getRawScore()
    {
        return mRawScore;
    }
}
