// Stand-in for Google Play Games' leaderboard score buffer (com.google.android.gms.games.leaderboard).
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class LeaderboardScoreBuffer extends DataBuffer<LeaderboardScore>
{
    LeaderboardScoreBuffer(List<LeaderboardScore> scores)
    {
        super(scores);
    }
}
