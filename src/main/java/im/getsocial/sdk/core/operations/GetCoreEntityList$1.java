package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.Entity;
import im.getsocial.sdk.core.util.Log;

class GetCoreEntityList$1 extends CommunicationObserver {
    final GetCoreEntityList this$0;

    GetCoreEntityList$1(GetCoreEntityList getCoreEntityList, boolean z) {
        super(z);
        this.this$0 = getCoreEntityList;
    }

    protected void onComplete(Communication communication) {
        // The list is replaced before parsing, so a failure partway leaves only the entries parsed
        // so far in coreEntities.
        this.this$0.coreEntities = new ResourceFactory(CoreEntity.class);
        try {
            JsonArray asJsonArray = communication.getResponseBodyAsJSONObject().getAsJsonArray("data");
            int size = asJsonArray.size();
            for (int i = 0; i < size; i++) {
                this.this$0.coreEntities.add((CoreEntity) Entity.getEntity(asJsonArray.get(i).getAsJsonObject()));
            }
            this.this$0.callObserversOnSuccess();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e, e.getMessage(), new Object[0]);
            this.this$0.callObserversOnFailure();
        }
    }

    protected void onFailure(Communication communication) {
        this.this$0.callObserversOnFailure();
    }
}
