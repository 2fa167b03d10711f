package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Leaderboard;
import im.getsocial.sdk.core.util.GsonHelper;

class GetLeaderboardsByPage$1 implements OnRawDataListener {
    final GetLeaderboardsByPage this$0;

    GetLeaderboardsByPage$1(GetLeaderboardsByPage getLeaderboardsByPage) {
        this.this$0 = getLeaderboardsByPage;
    }

    /**
     * Parses the raw JSON string into a new leaderboard list for this page, replacing the previous
     * one. Any exception, including malformed JSON or a non-object root, is dropped and reported
     * as failure.
     */
    public void onSuccess(String data) {
        try {
            JsonObject asJsonObject = GsonHelper.parse(data).getAsJsonObject();
            this.this$0.leaderboards = new ResourceFactory(Leaderboard.class, asJsonObject);
            this.this$0.callObserversOnSuccess();
        } catch (Exception e) {
            this.this$0.callObserversOnFailure();
        }
    }

    public void onFailure(String data) {
        this.this$0.callObserversOnFailure();
    }
}
