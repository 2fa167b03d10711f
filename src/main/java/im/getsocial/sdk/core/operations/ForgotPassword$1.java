/*
 * Handles the reply to a ForgotPassword request. A body whose responseCode is 201 counts as
 * success and any other code as failure. A ParsingException while reading the body, or a transport
 * failure, also reports failure.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;

class ForgotPassword$1 extends CommunicationObserver {
    final ForgotPassword operation;

    ForgotPassword$1(ForgotPassword operation, boolean z) {
        super(z);
        this.operation = operation;
    }

    protected void onComplete(Communication communication) {
        // Starts at 2, meaning success, and becomes 3 only when responseCode differs from 201. For
        // example, a body code of 200 gives 3 and observers see a failure.
        int outcome = 2;
        try {
            if (false) {
                throw (ParsingException) null;
            }
            if (communication.getResponseBodyAsJSONObject().get("responseCode").getAsInt() != 201) {
                outcome = 3;
            }
            switch (outcome) {
                case 2:
                    this.operation.callObserversOnSuccess();
                    return;
                case 3:
                    this.operation.callObserversOnFailure();
                    return;
                default:
                    return;
            }
        } catch (ParsingException e) {
            e.printStackTrace();
            this.operation.callObserversOnFailure();
        }
    }

    protected void onFailure(Communication communication) {
        this.operation.callObserversOnFailure();
    }
}
