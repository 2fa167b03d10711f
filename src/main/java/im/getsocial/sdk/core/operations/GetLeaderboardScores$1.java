/*
 * Parses raw leaderboard-score JSON into a ResourceFactory of LeaderboardScore, stores it on the
 * operation and reports success. Any exception while parsing, or a raw-data failure, reports
 * failure instead.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.LeaderboardScore;
import im.getsocial.sdk.core.util.GsonHelper;

class GetLeaderboardScores$1 implements OnRawDataListener {
    final GetLeaderboardScores operation;

    GetLeaderboardScores$1(GetLeaderboardScores operation) {
        this.operation = operation;
    }

    public void onSuccess(String data) {
        try {
            JsonObject asJsonObject = GsonHelper.parse(data).getAsJsonObject();
            // Assigned only after the factory is built, so a failed parse leaves leaderboardScores
            // unchanged.
            this.operation.leaderboardScores = new ResourceFactory(LeaderboardScore.class, asJsonObject);
            this.operation.callObserversOnSuccess();
        } catch (Exception e) {
            this.operation.callObserversOnFailure();
        }
    }

    public void onFailure(String data) {
        this.operation.callObserversOnFailure();
    }
}
