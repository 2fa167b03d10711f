/*
 * Stores a save-data string on the server for the current app and user, retrying through the
 * operation queue. serialize and deserialize round-trip id and data, so a queued save persists
 * until it can run. execute sends the save only when both an app and a user are in session.
 * Otherwise, and whenever the request fails, it queues itself again instead of reporting failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.util.GsonHelper;

public class Save extends QueueableOperation {
    public String id = "";
    public String data = "";

    @Override
    public int getOperationType() {
        return 4;
    }

    @Override
    public String serialize() {
        final JsonObject object = new JsonObject();
        object.addProperty("id", id);
        object.addProperty("data", data);
        return object.toString();
    }

    @Override
    public void deserialize(String jsonString) {
        final JsonObject object = GsonHelper.parseToJsonObject(jsonString);
        id = object.get("id").getAsString();
        data = object.get("data").getAsString();
    }

    @Override
    public void execute() {
        Session session1 = Session.getInstance();
        if (session1.isAppInSession() && session1.isUserInSession()) {
            // The path ends in /saves, with "/" + id appended only for a non-empty id: id "slot1"
            // gives .../saves/slot1, and the default empty id gives .../saves.
            GetSocialCommunication communication = new GetSocialCommunication("games/" + session1.get(Session.Entity.Type.APP) + "/saves" + (id.length() > 0 ? "/" + id : ""));
            communication.setWAMPRequest(true);
            communication.setOperation(GetSocialCommunication.Operation.CREATE);

            JsonObject object = new JsonObject();
            object.addProperty("data", data);
            communication.setRequestBody(object.toString());

            communication.setObserver(new CommunicationObserver(false)  {
                @Override
                protected void onComplete(Communication communication) {
                    callObserversOnSuccess();
                }

                @Override
                protected void onFailure(Communication communication) {
                    // A failed request re-queues the save, so observers are never told of failure
                    // on this path.
                    queue();
                }
            });
            runOnMain(communication);
        } else {
            queue();
        }
    }
}
