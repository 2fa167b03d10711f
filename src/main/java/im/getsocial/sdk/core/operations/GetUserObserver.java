/*
 * Completes a GetUser operation from its server reply. On success, the first InternalUser parsed
 * from the body is stored in operation.user before the operation's observers hear of success. A
 * parse error is logged under this class's simple name and, like a communication failure, is
 * reported as failure.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

class GetUserObserver extends CommunicationObserver {

    final GetUser operation;

    GetUserObserver(GetUser operation, boolean triggerManagerOnFailure) {
        super(triggerManagerOnFailure);
        this.operation = operation;
    }

    @Override
    protected void onComplete(Communication communication) {
        try {
            // get(0) takes only the first entry, and the field is set before
            // callObserversOnSuccess so that observers see it.
            operation.user = new ResourceFactory<>(InternalUser.class, communication.getResponseBodyAsJSONObject()).get(0);
            operation.callObserversOnSuccess();
        } catch (ParsingException e) {
            Log.e(getClass().getSimpleName(), e, e.getMessage());
            operation.callObserversOnFailure();
        }
    }

    @Override
    protected void onFailure(Communication communication) {
        operation.callObserversOnFailure();
    }
}
