package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

class GetDiscussions$2 extends CommunicationObserver {
    final GetDiscussions this$0;

    GetDiscussions$2(GetDiscussions getDiscussions, boolean z) {
        super(z);
        this.this$0 = getDiscussions;
    }

    protected void onComplete(Communication communication) {
        try {
            if (false) {
                throw (ParsingException) null;
            }
            // The whole response becomes the new activities list and replaces the previous one. A
            // parse error is logged and reported as failure.
            this.this$0.activities = new ResourceFactory(Activity.class, communication.getResponseBodyAsJSONObject());
            this.this$0.callObserversOnSuccess();
        } catch (ParsingException e) {
            Log.e(getClass().getSimpleName(), e, e.getMessage(), new Object[0]);
            this.this$0.callObserversOnFailure();
        }
    }

    protected void onFailure(Communication communication) {
        this.this$0.callObserversOnFailure();
    }
}
