// Stand-in for Google Play Games' leaderboards (com.google.android.gms.games.leaderboard): the
// leaderboards and scores a test set, and the scores players submit, kept in memory (each player's
// best) and ranked from there. The load methods keep the ProGuard-merged names the game calls; a
// player-centred load returns the signed-in player's own entry.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Leaderboards
{
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";

    // Status codes: not signed in, unknown leaderboard.
    private static final int STATUS_SIGN_IN_REQUIRED = 4;
    private static final int STATUS_LEADERBOARD_UNKNOWN = 10;

    // id -> whether a lower score is better, in the order defined
    private static final Map<String, Boolean> sLowerIsBetter = new LinkedHashMap<String, Boolean>();
    // id -> player id -> that player's kept score (rank unset)
    private static final Map<String, Map<String, LeaderboardScore>> sScores = new LinkedHashMap<String, Map<String, LeaderboardScore>>();

    public static final class LoadScoresResult implements Result
    {
        private final Status mStatus;
        private final Leaderboard mLeaderboard;
        private final LeaderboardScoreBuffer mScores;

        LoadScoresResult(Status status, Leaderboard leaderboard, List<LeaderboardScore> scores)
        {
            mStatus = status;
            mLeaderboard = leaderboard;
            mScores = new LeaderboardScoreBuffer(scores);
        }

        public Status getStatus()
        {
            return mStatus;
        }

        public Leaderboard getLeaderboard()
        {
            return mLeaderboard;
        }

        public LeaderboardScoreBuffer getScores()
        {
            return mScores;
        }
    }

    public static final class LeaderboardMetadataResult implements Result
    {
        private final Status mStatus;
        private final LeaderboardBuffer mLeaderboards;

        LeaderboardMetadataResult(Status status, List<Leaderboard> leaderboards)
        {
            mStatus = status;
            mLeaderboards = new LeaderboardBuffer(leaderboards);
        }

        public Status getStatus()
        {
            return mStatus;
        }

        public LeaderboardBuffer getLeaderboards()
        {
            return mLeaderboards;
        }
    }

    public static final class SubmitScoreResult implements Result
    {
        private final Status mStatus;
        private final ScoreSubmissionData mScoreData;

        SubmitScoreResult(Status status, String leaderboardId)
        {
            mStatus = status;
            mScoreData = new ScoreSubmissionData(leaderboardId);
        }

        public Status getStatus()
        {
            return mStatus;
        }

        public ScoreSubmissionData getScoreData()
        {
            return mScoreData;
        }
    }

    // Test hook: defines a leaderboard; lowerIsBetter keeps and ranks the lowest score first.
    public static void define(String id, boolean lowerIsBetter)
    {
        sLowerIsBetter.put(id, lowerIsBetter);
        if (!sScores.containsKey(id))
        {
            sScores.put(id, new LinkedHashMap<String, LeaderboardScore>());
        }
    }

    // Test hook: sets a player's kept score (defining the leaderboard, higher better, if needed).
    public static void setScore(String id, String playerId, String displayName, long score)
    {
        if (!sLowerIsBetter.containsKey(id))
        {
            define(id, false);
        }
        sScores.get(id).put(playerId, new LeaderboardScore(new Player(playerId, displayName), 0, score));
    }

    // Test hook: a player's kept score, or null when there is none.
    public static Long getScore(String id, String playerId)
    {
        LeaderboardScore score = sScores.containsKey(id) ? sScores.get(id).get(playerId) : null;
        return (score == null) ? null : score.getRawScore();
    }

    public static void reset()
    {
        sLowerIsBetter.clear();
        sScores.clear();
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client)
    {
        return new Intent(ACTION_SHOW_LEADERBOARDS);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String id)
    {
        return new Intent(ACTION_SHOW_LEADERBOARD).putExtra("leaderboardId", id);
    }

    /**
     * Only one all-time best is kept. Play services also keeps daily and weekly bests and reports,
     * for each time span, whether the score was a new best.
     */
    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String id, long score)
    {
        Status status = check(client, id);
        if (status.isSuccess())
        {
            Player player = client.getPlayer();
            Long kept = getScore(id, player.getPlayerId());
            if (kept == null || (sLowerIsBetter.get(id) ? score < kept : score > kept))
            {
                sScores.get(id).put(player.getPlayerId(), new LeaderboardScore(player, 0, score));
            }
        }
        return new PendingResult<SubmitScoreResult>(new SubmitScoreResult(status, id));
    }

    /**
     * Takes no time span or collection, unlike Play services, which ranks daily, weekly and
     * all-time lists, and public and social lists, separately. Here all kept scores form one list.
     */
    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String id, int maxResults)
    {
        Status status = check(client, id);
        List<LeaderboardScore> scores = status.isSuccess() ? ranked(id) : new ArrayList<LeaderboardScore>();
        return new PendingResult<LoadScoresResult>(new LoadScoresResult(status, new Leaderboard(id), scores.subList(0, Math.min(Math.max(maxResults, 0), scores.size()))));
    }

    /**
     * Takes no forceReload flag. Each Leaderboard carries only its id, without the display name or
     * score order that Play services returns.
     */
    public PendingResult<LeaderboardMetadataResult> loadLeaderboardMetadata(GoogleApiClient client)
    {
        List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();
        if (client.isConnected())
        {
            for (String id : sLowerIsBetter.keySet())
            {
                leaderboards.add(new Leaderboard(id));
            }
        }
        return new PendingResult<LeaderboardMetadataResult>(new LeaderboardMetadataResult(new Status(client.isConnected() ? 0 : STATUS_SIGN_IN_REQUIRED), leaderboards));
    }

    /**
     * Takes no time span, collection or maxResults, unlike the Play services call.
     */
    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String id)
    {
        Status status = check(client, id);
        List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
        if (status.isSuccess())
        {
            for (LeaderboardScore score : ranked(id))
            {
                if (score.getScoreHolder().getPlayerId().equals(client.getPlayer().getPlayerId()))
                {
                    scores.add(score);
                }
            }
        }
        return new PendingResult<LoadScoresResult>(new LoadScoresResult(status, new Leaderboard(id), scores));
    }

    // Nothing is cached, so a forced reload loads the same as any other.
    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String id, boolean forceReload)
    {
        return loadPlayerCenteredScores(client, id);
    }

    private static Status check(GoogleApiClient client, String id)
    {
        return new Status(!client.isConnected() ? STATUS_SIGN_IN_REQUIRED : !sLowerIsBetter.containsKey(id) ? STATUS_LEADERBOARD_UNKNOWN : 0);
    }

    // The kept scores, best first; equal scores share a rank.
    private static List<LeaderboardScore> ranked(String id)
    {
        final boolean lowerIsBetter = sLowerIsBetter.get(id);
        List<LeaderboardScore> sorted = new ArrayList<LeaderboardScore>(sScores.get(id).values());
        sorted.sort((a, b) -> lowerIsBetter ? Long.compare(a.getRawScore(), b.getRawScore()) : Long.compare(b.getRawScore(), a.getRawScore()));
        List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>();
        for (int i = 0; i < sorted.size(); i++)
        {
            LeaderboardScore score = sorted.get(i);
            long rank = (i > 0 && sorted.get(i - 1).getRawScore() == score.getRawScore()) ? ranked.get(i - 1).getRank() : i + 1;
            ranked.add(new LeaderboardScore(score.getScoreHolder(), rank, score.getRawScore()));
        }
        return ranked;
    }
}
