package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.CoreEntity;

public class GetCoreEntityList extends Operation {
    public ResourceFactory<CoreEntity> coreEntities;
    /**
     * By default the first 20 entries are fetched, starting at offset 0.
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
        String str = null;
        // guid is a user guid for FOLLOWING and FOLLOWERS and an activity guid for LIKERS. For
        // example, FOLLOWERS with "u1" gives "users/u1/followers/users". A null list throws
        // NullPointerException here.
        switch (this.list) {
            case FOLLOWING:
                str = "users/" + this.guid + "/following/users";
                break;
            case FOLLOWERS:
                str = "users/" + this.guid + "/followers/users";
                break;
            case LIKERS:
                str = "activities/" + this.guid + "/likes";
                break;
        }
        GetSocialCommunication getSocialCommunication = new GetSocialCommunication(str);
        getSocialCommunication.setWAMPRequest(true);
        getSocialCommunication.setOperation(GetSocialCommunication.Operation.READ);
        JsonObject jsonObject = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        // limit is sent as [offset, count], e.g. [40, 20] for the third page of 20.
        jsonArray.add(this.offset);
        jsonArray.add(this.count);
        jsonObject.add("limit", jsonArray);
        getSocialCommunication.setRequestBody(jsonObject.toString());
        getSocialCommunication.setObserver(new GetCoreEntityList$1(this, false));
        runOnMain(getSocialCommunication);
    }
}
