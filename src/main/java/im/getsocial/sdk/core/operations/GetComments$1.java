package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

class GetComments$1 extends CommunicationObserver {
    final GetComments this$0;

    GetComments$1(GetComments getComments, boolean z) {
        super(z);
        this.this$0 = getComments;
    }

    protected void onComplete(Communication communication) {
        // Only status 200 is parsed. Any other status goes through onFailure.
        if (communication.getResponseCode() == 200) {
            try {
                if (false) {
                    throw (ParsingException) null;
                }
                JsonObject responseBodyAsJSONObject = communication.getResponseBodyAsJSONObject();
                this.this$0.comments = new ResourceFactory(Activity.class, responseBodyAsJSONObject);
                // The parsed list is reversed, so observers see the entries in the opposite order
                // from the response.
                this.this$0.comments.reverse();
                this.this$0.callObserversOnSuccess();
            } catch (ParsingException e) {
                Log.e(getClass().getSimpleName(), e, e.getMessage(), new Object[0]);
                this.this$0.callObserversOnFailure();
            }
        } else {
            onFailure(communication);
        }
    }

    protected void onFailure(Communication communication) {
        this.this$0.callObserversOnFailure();
    }
}
