/*
 * Receives raw leaderboard JSON as a string and parses it with GsonHelper into a single
 * Leaderboard, which it stores on the operation before reporting success. Any exception while
 * parsing, or a raw-data failure, reports failure.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Leaderboard;
import im.getsocial.sdk.core.util.GsonHelper;

class GetLeaderboard$1 implements OnRawDataListener {
    final GetLeaderboard operation;

    GetLeaderboard$1(GetLeaderboard operation) {
        this.operation = operation;
    }

    public void onSuccess(String data) {
        try {
            // Only the first parsed resource is kept.
            this.operation.leaderboard = (Leaderboard) new ResourceFactory(Leaderboard.class, GsonHelper.parse(data).getAsJsonObject()).get(0);
            this.operation.callObserversOnSuccess();
        } catch (Exception e) {
            this.operation.callObserversOnFailure();
        }
    }

    public void onFailure(String data) {
        this.operation.callObserversOnFailure();
    }
}
