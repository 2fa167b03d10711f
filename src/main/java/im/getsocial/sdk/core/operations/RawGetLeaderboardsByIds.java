/*
 * Requests several leaderboards of the current app in one batch call without parsing them. execute
 * holds the session lock while it checks that an app is in session and builds the request. The
 * request is kept in the public communication field, so the raw reply can only be read from that
 * field after the success callback, since onComplete reads nothing itself.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.Set;

public class RawGetLeaderboardsByIds extends Operation {
    private static final String LOG_TAG = "RawGetLeaderboardsByIds";
    public Set<String> leaderboardIds;
    public GetSocialCommunication communication;

    @Override
    public void execute() {

        // The lock taken here is released at the end of execute in both branches, whether or not a
        // request was started.
        session.lock(LOG_TAG);
        if (session.isAppInSession()) {
            final JsonObject object = new JsonObject();
            object.addProperty("pattern", String.format("games/%s/leaderboards/*", session.get(Session.Entity.Type.APP).getGuid()));
            object.add("parameters", GsonHelper.createJsonArrayFromCollection(leaderboardIds));
            communication = new GetSocialCommunication("batch");
            communication.setWAMPRequest(true);
            communication.setPreferCache(false);
            communication.setRequestBody(object.toString());
            communication.setObserver(new CommunicationObserver(false) {
                @Override
                protected void onComplete(Communication communication) {
                    callObserversOnSuccess();
                }

                @Override
                protected void onFailure(Communication communication) {
                    callObserversOnFailure();
                }
            });

            runOnMain(communication);
        } else {
            // Without an app in session the call fails right away rather than being queued.
            callObserversOnFailure();
        }
        session.unlock(LOG_TAG);
    }
}
