/*
 * Parses one page of raw leaderboard JSON into a ResourceFactory of Leaderboard, stores it on the
 * operation and reports success. Any exception while parsing, or a raw-data failure, reports
 * failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Leaderboard;
import im.getsocial.sdk.core.util.GsonHelper;

class GetLeaderboardsByPage$1 implements OnRawDataListener {
    final GetLeaderboardsByPage operation;

    GetLeaderboardsByPage$1(GetLeaderboardsByPage operation) {
        this.operation = operation;
    }

    public void onSuccess(String data) {
        try {
            JsonObject asJsonObject = GsonHelper.parse(data).getAsJsonObject();
            // Assigned only after the factory is built, so a failed parse leaves leaderboards
            // unchanged.
            this.operation.leaderboards = new ResourceFactory(Leaderboard.class, asJsonObject);
            this.operation.callObserversOnSuccess();
        } catch (Exception e) {
            this.operation.callObserversOnFailure();
        }
    }

    public void onFailure(String data) {
        this.operation.callObserversOnFailure();
    }
}
