/*
 * Asks the server to create a push notification that carries message and dialogId to the listed
 * user GUIDs. The caller sets the public fields before execute, which copies them into one request
 * body. The reply is not read: any completed request counts as success, and only a communication
 * failure reports failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

import java.util.ArrayList;
import java.util.List;

public class PushNotifications extends Operation {

    /**
     * The defaults are an empty list and empty strings, so an unset field still yields a body such
     * as {"guid_users":[],"message":"","dialog_id":""}.
     */
    public List<String> users = new ArrayList<>(0);
    public String message = "";
    public String dialogId = "";

    @Override
    public void execute() {
        final GetSocialCommunication communication = new GetSocialCommunication("pushnotifications");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);

        final JsonArray usersList = new JsonArray();
        for (String user : users) {
            usersList.add(user);
        }

        JsonObject object = new JsonObject();
        object.add("guid_users", usersList);
        object.addProperty("message", message);
        object.addProperty("dialog_id", dialogId);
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
    }
}
