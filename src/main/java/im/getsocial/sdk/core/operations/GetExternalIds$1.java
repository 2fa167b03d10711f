package im.getsocial.sdk.core.operations;

import com.google.gson.JsonElement;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;

import java.util.HashMap;
import java.util.Map;

class GetExternalIds$1 extends CommunicationObserver {
    final GetExternalIds this$0;

    GetExternalIds$1(GetExternalIds getExternalIds, boolean z) {
        super(z);
        this.this$0 = getExternalIds;
    }

    protected void onComplete(Communication communication) {
        try {
            if (false) {
                throw (ParsingException) null;
            }
            // The map is filled completely before it is assigned, so externalIds never holds a
            // partly built result.
            Map<String, String> hashMap = new HashMap<>();
            // Every key in "data" is stored with its value read as a string.
            for (Map.Entry<String, JsonElement> entry : communication.getResponseBodyAsJSONObject().getAsJsonObject("data").entrySet()) {
                hashMap.put(entry.getKey(), entry.getValue().getAsString());
            }
            this.this$0.externalIds = hashMap;
            this.this$0.callObserversOnSuccess();
        } catch (ParsingException e) {
            // A parse failure is reported as failure without logging.
            this.this$0.callObserversOnFailure();
        }
    }

    protected void onFailure(Communication communication) {
        this.this$0.callObserversOnFailure();
    }
}
