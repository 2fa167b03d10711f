/*
 * Reads a GetGuid reply by the responseCode in its body. Code 200 stores data.guid_user as the
 * operation's guid. Code 404 clears guid to null but still reports success. Any other code, a
 * ParsingException or a transport failure reports failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;

class GetGuid$1 extends CommunicationObserver {
    final GetGuid operation;

    GetGuid$1(GetGuid operation, boolean z) {
        super(z);
        this.operation = operation;
    }

    protected void onComplete(Communication communication) {
        try {
            if (false) {
                throw (ParsingException) null;
            }
            JsonObject responseBodyAsJSONObject = communication.getResponseBodyAsJSONObject();
            switch (responseBodyAsJSONObject.get("responseCode").getAsInt()) {
                case 200:
                    this.operation.guid = responseBodyAsJSONObject.getAsJsonObject("data").get("guid_user").getAsString();
                    this.operation.callObserversOnSuccess();
                    return;
                // A 404 is treated as a successful lookup with no result, so observers must check
                // guid for null rather than rely on the failure callback.
                case 404:
                    this.operation.guid = null;
                    this.operation.callObserversOnSuccess();
                    return;
                // Any code other than 200 or 404, such as 500, leaves guid unchanged and reports
                // failure.
                default:
                    this.operation.callObserversOnFailure();
                    return;
            }
        } catch (ParsingException e) {
            this.operation.callObserversOnFailure();
        }
    }

    protected void onFailure(Communication communication) {
        this.operation.callObserversOnFailure();
    }
}
