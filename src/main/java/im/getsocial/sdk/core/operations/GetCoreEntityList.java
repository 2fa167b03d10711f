/*
 * Reads a page of core entities related to a guid (who it follows, its followers, or who liked an
 * activity) as a WAMP READ request. The caller sets list, guid, offset and count and then calls
 * execute. execute picks the resource path from list and sends the page as a limit array [offset,
 * count]. The observer builds coreEntities from the response's data array one entry at a time and
 * reports success, or logs the error and reports failure on any exception.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.Entity;
import im.getsocial.sdk.core.util.Log;

public class GetCoreEntityList extends Operation {
    public ResourceFactory<CoreEntity> coreEntities;
    /**
     * Page size. With the default offset of 0, the body is {"limit":[0,20]}.
     */
    public int count = 20;
    public String guid;
    public EntityListType list;
    public int offset = 0;

    public enum EntityListType {
        FOLLOWING,
        FOLLOWERS,
        LIKERS
    }

    public void execute() {
        String resource = null;
        // list must be set before execute, because switching on a null enum throws
        // NullPointerException.
        switch (this.list) {
            case FOLLOWING:
                resource = "users/" + this.guid + "/following/users";
                break;
            case FOLLOWERS:
                resource = "users/" + this.guid + "/followers/users";
                break;
            case LIKERS:
                // For LIKERS, guid is an activity id rather than a user id.
                resource = "activities/" + this.guid + "/likes";
                break;
        }
        GetSocialCommunication getSocialCommunication = new GetSocialCommunication(resource);
        getSocialCommunication.setWAMPRequest(true);
        getSocialCommunication.setOperation(GetSocialCommunication.Operation.READ);
        JsonObject jsonObject = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        jsonArray.add(this.offset);
        jsonArray.add(this.count);
        jsonObject.add("limit", jsonArray);
        getSocialCommunication.setRequestBody(jsonObject.toString());
        getSocialCommunication.setObserver(new CoreEntitiesObserver(this, false));
        runOnMain(getSocialCommunication);
    }

    private static class CoreEntitiesObserver extends CommunicationObserver {
        final GetCoreEntityList operation;

        CoreEntitiesObserver(GetCoreEntityList operation, boolean z) {
            super(z);
            this.operation = operation;
        }

        protected void onComplete(Communication communication) {
            // Created before parsing, so after a failed parse coreEntities still holds the entries
            // added before the error.
            this.operation.coreEntities = new ResourceFactory(CoreEntity.class);
            try {
                JsonArray asJsonArray = communication.getResponseBodyAsJSONObject().getAsJsonArray("data");
                int size = asJsonArray.size();
                for (int i = 0; i < size; i++) {
                    // Each element must be a JSON object whose entity is a CoreEntity. Otherwise
                    // the conversion or cast throws, and the whole page is reported as failed.
                    this.operation.coreEntities.add((CoreEntity) Entity.getEntity(asJsonArray.get(i).getAsJsonObject()));
                }
                this.operation.callObserversOnSuccess();
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e, e.getMessage(), new Object[0]);
                this.operation.callObserversOnFailure();
            }
        }

        protected void onFailure(Communication communication) {
            this.operation.callObserversOnFailure();
        }
    }
}
