/*
 * Sends the user's score to one leaderboard of the current app and reads back the resulting rank.
 * Only leaderboardId and score are serialized, so a queued submission can be replayed later, but
 * rank is filled in only by a successful run. Under the session lock, execute sends the request
 * only when both an app and a user are in session. A missing session, a failed request or a reply
 * without data.rank each re-queue the submission instead of reporting failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;

/**
 * Submits the score of the authenticated user.
 * <p>
 * If the authorized user hasn't already participated in the leaderboard
 * it creates the entry. If the leaderboard entry already exists, the existing value is overwritten.
 * <p>
 */
public class SubmitLeaderboardScore extends QueueableOperation {
    public String leaderboardId;
    public int score;
    /**
     * rank is set from the reply before the success observers run. Until then it keeps its
     * previous value, which is 0 for a new instance.
     */
    public int rank;

    @Override
    public int getOperationType() {
        return 3;
    }

    @Override
    public String serialize() {
        final JsonObject object = new JsonObject();
        object.addProperty("leaderboardId", leaderboardId);
        object.addProperty("score", score);
        return object.toString();
    }

    @Override
    public void deserialize(String jsonString) {
        final JsonObject object = GsonHelper.parse(jsonString).getAsJsonObject();
        leaderboardId = object.get("leaderboardId").getAsString();
        score = object.get("score").getAsInt();
    }

    @Override
    public void execute() {
        // The session lock is released at the end of execute on every branch, including the one
        // that queues.
        session.lock("SubmitLeaderboardScore");
        if (session.isAppInSession() && session.isUserInSession()) {
            GetSocialCommunication communication = new GetSocialCommunication(String.format("games/%s/leaderboards/%s/progress",
                    session.get(Session.Entity.Type.APP).getGuid(), leaderboardId));
            communication.setWAMPRequest(true);
            communication.setOperation(GetSocialCommunication.Operation.CREATE);
            // The body is built by hand; for example, score 1500 gives {"score":1500}.
            communication.setRequestBody("{\"score\":" + score + "}");
            communication.setObserver(new CommunicationObserver(false) {
                @Override
                protected void onComplete(Communication communication) {
                    try {
                        rank = communication.getResponseBodyAsJSONObject().getAsJsonObject("data").get("rank").getAsInt();
                        callObserversOnSuccess();
                    } catch (ParsingException | NullPointerException e) {
                        queue();
                    }
                }

                @Override
                protected void onFailure(Communication communication) {
                    queue();
                }
            });
            runOnMain(communication);
        } else {
            queue();
        }
        session.unlock("SubmitLeaderboardScore");
    }
}
