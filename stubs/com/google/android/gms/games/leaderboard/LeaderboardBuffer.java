// Stand-in for Google Play Games' leaderboard buffer (com.google.android.gms.games.leaderboard).
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class LeaderboardBuffer extends DataBuffer<Leaderboard>
{
    LeaderboardBuffer(List<Leaderboard> leaderboards)
    {
        super(leaderboards);
    }
}
