package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;

public class GetComments extends Operation {
    /**
     * The page size. execute writes the literal 5, so that value has to change along with this
     * one.
     */
    private static final int COUNT = 5;
    private String anchorID;
    public ResourceFactory<Activity> comments;
    public Communication communication;
    private boolean newer;
    private String targetID;

    public GetComments(String targetID, String anchorID, boolean newer) {
        this.targetID = targetID;
        this.newer = newer;
        this.anchorID = anchorID;
    }

    public void execute() {
        GetSocialCommunication getSocialCommunication = new GetSocialCommunication("activities");
        getSocialCommunication.setWAMPRequest(true);
        getSocialCommunication.setOperation(GetSocialCommunication.Operation.READ);
        JsonObject jsonObject = new JsonObject();
        // With no anchor the first 5 are fetched with limit. With an anchor, newer picks afterID
        // over beforeID, so the page continues from anchorID in that direction.
        if (this.anchorID == null) {
            jsonObject.addProperty("limit", Integer.valueOf(5));
        } else {
            String str = "count";
            String str2 = this.newer ? "afterID" : "beforeID";
            jsonObject.addProperty(str2, this.anchorID);
            jsonObject.addProperty(str, Integer.valueOf(5));
        }
        jsonObject.addProperty("target", this.targetID);
        getSocialCommunication.setRequestBody(jsonObject.toString());
        getSocialCommunication.setObserver(new GetComments$1(this, false));
        runOnMain(getSocialCommunication);
    }
}
