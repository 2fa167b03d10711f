package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Leaderboard;
import im.getsocial.sdk.core.util.GsonHelper;

class GetLeaderboard$1 implements OnRawDataListener {
    final GetLeaderboard this$0;

    GetLeaderboard$1(GetLeaderboard getLeaderboard) {
        this.this$0 = getLeaderboard;
    }

    public void onSuccess(String data) {
        try {
            // Keeps only the first leaderboard parsed from the raw JSON. Any exception during
            // parsing is dropped and reported as failure.
            this.this$0.leaderboard = (Leaderboard) new ResourceFactory(Leaderboard.class, GsonHelper.parse(data).getAsJsonObject()).get(0);
            this.this$0.callObserversOnSuccess();
        } catch (Exception e) {
            this.this$0.callObserversOnFailure();
        }
    }

    public void onFailure(String data) {
        this.this$0.callObserversOnFailure();
    }
}
