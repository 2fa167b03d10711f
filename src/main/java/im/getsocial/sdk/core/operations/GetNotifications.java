/*
 * Fetches a page of the user's notifications with a WAMP read of the "notifications" resource and
 * exposes the parsed result. The constructor fixes the paging parameters, execute builds the
 * request body from them, and the inline observer fills the public notifications field before
 * notifying this operation's observers, so the field holds a result only once the success callback
 * fires.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Notification;
import im.getsocial.sdk.core.util.Log;

public class GetNotifications extends Operation {

    private String anchorID;
    private boolean newer;
    private int count;
    public ResourceFactory<Notification> notifications;

    public GetNotifications(String anchorID, boolean newer, int count) {
        this.anchorID = anchorID;
        this.newer = newer;
        this.count = count;
    }

    @Override
    public void execute() {
        final GetSocialCommunication communication = new GetSocialCommunication("notifications");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.READ);
        // Cache reads are switched off, so each call asks the server for current notifications
        // rather than a stored copy.
        communication.setUseCacheRead(false);

        final JsonObject object = new JsonObject();
        
        // Without an anchor the first page is requested as the pair [0, count]; for example, count
        // 20 gives {"limit":[0,20]}. With an anchor, newer picks the direction: anchor "n42",
        // newer true and count 10 give {"afterID":"n42","count":10}, and newer false sends
        // beforeID instead.
        if (anchorID == null) {
            JsonArray limitJsonArray = new JsonArray();
            limitJsonArray.add(0);
            limitJsonArray.add(count);
            object.add("limit", limitJsonArray);    
        } else {
            object.addProperty(newer ? "afterID" : "beforeID", anchorID);
            object.addProperty("count", count);    
        }
        
        communication.setRequestBody(object.toString());
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                try {
                    notifications = new ResourceFactory<>(Notification.class, communication.getResponseBodyAsJSONObject());
                    callObserversOnSuccess();
                } catch (ParsingException e) {
                    Log.e(getClass().getSimpleName(), e, e.getMessage());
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
