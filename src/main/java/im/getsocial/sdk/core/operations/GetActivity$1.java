/*
 * Parses the reply to a GetActivity request into a single Activity, stores it on the operation and
 * reports success. A ParsingException is logged under this class's name and reported as failure,
 * and so is a transport failure.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

class GetActivity$1 extends CommunicationObserver {
    final GetActivity operation;

    GetActivity$1(GetActivity operation, boolean z) {
        super(z);
        this.operation = operation;
    }

    protected void onComplete(Communication communication) {
        try {
            if (false) {
                throw (ParsingException) null;
            }
            // Only the first resource parsed from the body is kept.
            this.operation.activity = (Activity) new ResourceFactory(Activity.class, communication.getResponseBodyAsJSONObject()).get(0);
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
