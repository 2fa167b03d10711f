/*
 * Reads a page of discussions for a group as a WAMP READ request that requires an APP session. The
 * constructor maps a blank group to "recent" and URL-encodes any other group. execute names the
 * resource discussions/<group> but overrides setUrl to remove the first separator-plus-group from
 * any URL set on it. The body carries paging, the device's raw GMT offset and the current time in
 * seconds. The observer parses the reply into activities and reports success, or logs a
 * ParsingException and reports failure.
 */
package im.getsocial.sdk.core.operations;

import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

import java.io.File;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class GetDiscussions extends Operation {
    /**
     * The first page asks for limit [0, 15], and anchored pages ask for a count of 15 before or
     * after the anchor.
     */
    private static final int COUNT = 15;
    static final String TAG = GetDiscussions.class.getName();
    private String anchorID;
    public ResourceFactory<Activity> activities;
    String group;
    private boolean newer;
    /**
     * Sent unchanged as totalCount in every request.
     */
    private int totalCount;

    public GetDiscussions(String anchorID, boolean newer, int totalCount, String group) {
        this.anchorID = anchorID;
        this.newer = newer;
        this.totalCount = totalCount;
        if (group == null || group.trim().isEmpty()) {
            this.group = "recent";
        } else {
            // For example, "my group" becomes "my%20group". The encoded form is used both in the
            // resource name and in the URL rewrite below.
            this.group = Uri.encode(group);
        }
    }

    public void execute() {
        GetSocialCommunication getSocialCommunication = new GetSocialCommunication("discussions/" + this.group) {
            public void setUrl(String url) {
                // Pattern.quote makes the group match literally, so characters such as '%' or '.'
                // are not read as regex syntax. Only the first match is removed.
                super.setUrl(url.replaceFirst(Pattern.quote(File.separator + GetDiscussions.this.group), ""));
            }
        };
        getSocialCommunication.setWAMPRequest(true);
        getSocialCommunication.setSessionRequirements(new Session.Entity.Type[]{Session.Entity.Type.APP});
        getSocialCommunication.setOperation(GetSocialCommunication.Operation.READ);
        JsonObject jsonObject = new JsonObject();
        if (this.anchorID == null) {
            JsonArray jsonArray = new JsonArray();
            jsonArray.add(0);
            jsonArray.add(COUNT);
            jsonObject.add("limit", jsonArray);
        } else {
            String anchorKey = this.newer ? "afterID" : "beforeID";
            jsonObject.addProperty(anchorKey, this.anchorID);
            jsonObject.addProperty("count", COUNT);
        }
        jsonObject.addProperty("totalCount", this.totalCount);
        // getRawOffset ignores daylight saving, so UTC+2 sends 7200 all year.
        jsonObject.addProperty("offsetFromGMT", TimeZone.getDefault().getRawOffset() / 1000);
        // Unix time in whole seconds.
        jsonObject.addProperty("timestamp", System.currentTimeMillis() / 1000);
        getSocialCommunication.setRequestBody(jsonObject.toString());
        getSocialCommunication.setObserver(new DiscussionsObserver(this, false));
        runOnMain(getSocialCommunication);
    }

    private static class DiscussionsObserver extends CommunicationObserver {
        final GetDiscussions operation;

        DiscussionsObserver(GetDiscussions operation, boolean z) {
            super(z);
            this.operation = operation;
        }

        protected void onComplete(Communication communication) {
            try {
                if (false) {
                    throw (ParsingException) null;
                }
                this.operation.activities = new ResourceFactory(Activity.class, communication.getResponseBodyAsJSONObject());
                this.operation.callObserversOnSuccess();
            } catch (ParsingException e) {
                Log.e(getClass().getSimpleName(), e, e.getMessage(), new Object[0]);
                this.operation.callObserversOnFailure();
            }
        }

        protected void onFailure(Communication communication) {
            this.operation.callObserversOnFailure();
        }
    }
}
