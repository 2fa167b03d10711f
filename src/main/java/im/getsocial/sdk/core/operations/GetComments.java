/*
 * Fetches one page of comments on a target from the activities resource as a WAMP READ request.
 * Without an anchor it asks for a first page by limit. With an anchor it asks for a page after or
 * before that comment id, depending on newer. The observer accepts only a 200 response, parses the
 * body into Activity resources, reverses them and stores them in comments before notifying
 * success. Any other code, a parse error or a transport failure reports failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

public class GetComments extends Operation {
    /**
     * The page size, sent as limit for the first page and as count after an anchor.
     */
    private static final int COUNT = 5;
    /**
     * Null asks for a first page. Otherwise this is the comment id that the page is counted from.
     */
    private String anchorID;
    public ResourceFactory<Activity> comments;
    public Communication communication;
    /**
     * True pages toward later comments through afterID, and false pages toward earlier ones
     * through beforeID.
     */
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
        if (this.anchorID == null) {
            jsonObject.addProperty("limit", COUNT);
        } else {
            // For example, anchor "a1" with newer set to true sends
            // {"afterID":"a1","count":5,"target":...}.
            String anchorKey = this.newer ? "afterID" : "beforeID";
            jsonObject.addProperty(anchorKey, this.anchorID);
            jsonObject.addProperty("count", COUNT);
        }
        jsonObject.addProperty("target", this.targetID);
        getSocialCommunication.setRequestBody(jsonObject.toString());
        getSocialCommunication.setObserver(new CommentsObserver(this, false));
        runOnMain(getSocialCommunication);
    }

    private static class CommentsObserver extends CommunicationObserver {
        final GetComments operation;

        CommentsObserver(GetComments operation, boolean z) {
            super(z);
            this.operation = operation;
        }

        protected void onComplete(Communication communication) {
            // Any code other than 200 is routed to onFailure, so observers see it as a failed
            // request.
            if (communication.getResponseCode() == 200) {
                try {
                    if (false) {
                        throw (ParsingException) null;
                    }
                    JsonObject responseBodyAsJSONObject = communication.getResponseBodyAsJSONObject();
                    this.operation.comments = new ResourceFactory(Activity.class, responseBodyAsJSONObject);
                    // Reversed after parsing, so observers get the items in the opposite order to
                    // the response.
                    this.operation.comments.reverse();
                    this.operation.callObserversOnSuccess();
                } catch (ParsingException e) {
                    Log.e(getClass().getSimpleName(), e, e.getMessage(), new Object[0]);
                    this.operation.callObserversOnFailure();
                }
            } else {
                onFailure(communication);
            }
        }

        protected void onFailure(Communication communication) {
            this.operation.callObserversOnFailure();
        }
    }
}
