/*
 * Replaces the current user's custom properties on the server with an UPDATE to that user's
 * "basic" resource. The reply body is ignored: completion means success, and only a communication
 * failure reports failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class SetUserProperties extends Operation {
    public JsonObject properties;

    @Override
    public void execute() {
        // No session check is made here; the user's GUID is read from the session entity directly.
        GetSocialCommunication communication = new GetSocialCommunication("users/" + session.get(Session.Entity.Type.USER).getGuid() + "/basic");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.UPDATE);
        final JsonObject object = new JsonObject();
        // properties is sent as a JSON string, not as a nested object, so {"a":1} becomes
        // {"properties":"{\"a\":1}"}. A null properties field throws here.
        object.addProperty("properties", properties.toString());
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
