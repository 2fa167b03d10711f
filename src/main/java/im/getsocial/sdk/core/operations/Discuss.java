/*
 * Posts a new activity or comment to the activities resource as a WAMP CREATE request and reports
 * the result to the operation's observers. The caller fills the public fields before execute.
 * execute turns tags into a JSON array and gathers the image, button text, action and approved
 * text into a properties object. It sends properties and tags as JSON strings nested in the body.
 * Comment text first goes through the GetSocial content hook, and a null from that hook stops the
 * request. Any exception while the body is built is logged and reported as failure.
 */
package im.getsocial.sdk.core.operations;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.util.Log;

import java.util.Arrays;

public class Discuss extends Operation {
    public String action;
    public String buttonText;
    public String comment;
    /**
     * Set to true only when the content hook rejects the comment, so observers can tell that
     * failure apart from a request failure.
     */
    public boolean contentNotApproved = false;
    public String image;
    public String tags;
    public String target;

    public void execute() {
        try {
            JsonArray jsonArray = new JsonArray();
            if (this.tags != null) {
                // Tags are comma separated, so "a, b" becomes ["a","b"] after trimming. An empty
                // tags string yields one empty tag.
                for (String tag : Arrays.asList(this.tags.split(","))) {
                    jsonArray.add(tag.trim());
                }
            }
            GetSocialCommunication getSocialCommunication = new GetSocialCommunication("activities");
            getSocialCommunication.setWAMPRequest(true);
            getSocialCommunication.setOperation(GetSocialCommunication.Operation.CREATE);
            JsonObject jsonObject = new JsonObject();
            JsonObject properties = new JsonObject();
            JsonArray imageList;
            if (this.image != null) {
                imageList = new JsonArray();
                imageList.add(this.image);
                properties.add("image_list", imageList);
            }
            if (this.buttonText != null) {
                properties.addProperty("button_text", this.buttonText);
            }
            if (this.action != null) {
                properties.addProperty("action", this.action);
            }
            String onUserGeneratedIntent = null;
            if (this.comment != null && !this.comment.isEmpty()) {
                GetSocial.ContentSource contentSource;
                // Text aimed at the app's own guid counts as an activity, and any other target is
                // treated as a comment.
                if (TextUtils.equals(this.target, this.session.get(Session.Entity.Type.APP).getGuid())) {
                    contentSource = GetSocial.ContentSource.ACTIVITY;
                } else {
                    contentSource = GetSocial.ContentSource.COMMENT;
                }
                // The hook's return value, not the raw comment, becomes the posted text.
                onUserGeneratedIntent = GetSocial.getInstance().onUserGeneratedContentIntent(contentSource, this.comment);
                if (onUserGeneratedIntent == null) {
                    this.contentNotApproved = true;
                    callObserversOnFailure();
                    return;
                }
            }
            // With a null or empty comment, no text property is sent.
            if (onUserGeneratedIntent != null) {
                properties.addProperty("text", onUserGeneratedIntent);
            }
            // properties is added as a serialized string, not as a nested object. tags is handled
            // the same way below.
            jsonObject.addProperty("properties", properties.toString());
            jsonObject.addProperty("owner", Session.getInstance().get(Session.Entity.Type.USER).toString());
            jsonObject.addProperty("target", this.target);
            jsonObject.addProperty("tags", jsonArray.toString());
            getSocialCommunication.setRequestBody(jsonObject.toString());
            getSocialCommunication.setObserver(new CommunicationObserver(false) {
                protected void onComplete(Communication communication) {
                    callObserversOnSuccess();
                }

                protected void onFailure(Communication communication) {
                    callObserversOnFailure();
                }
            });
            // Completion arrives through the observer above, not as a return value of execute.
            runOnMain(getSocialCommunication);
        } catch (Exception e) {
            Log.e(e, "");
            callObserversOnFailure();
        }
    }
}
