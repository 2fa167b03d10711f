package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;

class ForgotPassword$1 extends CommunicationObserver {
    final ForgotPassword this$0;

    ForgotPassword$1(ForgotPassword forgotPassword, boolean z) {
        super(z);
        this.this$0 = forgotPassword;
    }

    /**
     * Success is reported only when the body's responseCode is 201. Any other code, or a body that
     * fails to parse, reports failure.
     */
    protected void onComplete(Communication communication) {
        // 2 selects the success branch below and 3 selects the failure branch.
        int i = 2;
        try {
            if (false) {
                throw (ParsingException) null;
            }
            if (communication.getResponseBodyAsJSONObject().get("responseCode").getAsInt() != 201) {
                i = 3;
            }
            switch (i) {
                case 2:
                    this.this$0.callObserversOnSuccess();
                    return;
                case 3:
                    this.this$0.callObserversOnFailure();
                    return;
                default:
                    return;
            }
        } catch (ParsingException e) {
            e.printStackTrace();
            this.this$0.callObserversOnFailure();
        }
    }

    protected void onFailure(Communication communication) {
        this.this$0.callObserversOnFailure();
    }
}
