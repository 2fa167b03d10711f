/*
 * Follows or unfollows entity depending on the current state in isFollowed. false sends a CREATE
 * to "following" and true sends a DELETE, both with the body {"entity": entity}. Success is
 * decided by the responseCode field inside the reply body, not by the transport alone.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.Log;

public class ToggleFollow extends Operation {
    /**
     * isFollowed holds the state before the call, and execute does not change it after the
     * request.
     */
    public boolean isFollowed;
    public String entity;

    @Override
    public void execute() {
        final GetSocialCommunication communication = new GetSocialCommunication("following");
        communication.setWAMPRequest(true);
        communication.setOperation(!isFollowed ?
                GetSocialCommunication.Operation.CREATE :
                GetSocialCommunication.Operation.DELETE);

        final JsonObject object = new JsonObject();
        object.addProperty("entity", entity);
        communication.setRequestBody(object.toString());
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                try {
                    // Only 200 and 201 count as success. A missing responseCode throws a
                    // NullPointerException, which is logged and reported as failure like a parse
                    // error.
                    int responseCode = communication.getResponseBodyAsJSONObject().get("responseCode").getAsInt();
                    if (responseCode != 200 && responseCode != 201) {
                        callObserversOnFailure();
                    } else {
                        callObserversOnSuccess();
                    }
                } catch (ParsingException | NullPointerException e) {
                    Log.e(e, e.getMessage());
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                callObserversOnFailure();
            }
        });
        runOnMain(communication);
    }
}
