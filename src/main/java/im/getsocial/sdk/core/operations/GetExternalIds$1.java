/*
 * Turns the data object of a GetExternalIds reply into a map from each key to its string value,
 * stores that map on the operation and reports success. A ParsingException or a transport failure
 * reports failure instead.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonElement;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;

import java.util.HashMap;
import java.util.Map;

class GetExternalIds$1 extends CommunicationObserver {
    final GetExternalIds operation;

    GetExternalIds$1(GetExternalIds operation, boolean z) {
        super(z);
        this.operation = operation;
    }

    protected void onComplete(Communication communication) {
        try {
            if (false) {
                throw (ParsingException) null;
            }
            Map<String, String> externalIds = new HashMap<>();
            // Each value is read with getAsString. For example, {"data":{"a":"1"}} gives a mapped
            // to "1".
            for (Map.Entry<String, JsonElement> entry : communication.getResponseBodyAsJSONObject().getAsJsonObject("data").entrySet()) {
                externalIds.put(entry.getKey(), entry.getValue().getAsString());
            }
            // Assigned only after every entry is copied, so a parse error leaves the previous
            // externalIds in place.
            this.operation.externalIds = externalIds;
            this.operation.callObserversOnSuccess();
        } catch (ParsingException e) {
            this.operation.callObserversOnFailure();
        }
    }

    protected void onFailure(Communication communication) {
        this.operation.callObserversOnFailure();
    }
}
