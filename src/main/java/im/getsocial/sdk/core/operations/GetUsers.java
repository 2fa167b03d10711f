/*
 * Resolves a set of user GUIDs to InternalUser resources. Each user is served from the local Cache
 * when possible, and only the misses are fetched, in a single batch request. Cached and fetched
 * users collect in the public users factory, and the observers are notified once: after all users
 * are in place, or when parsing or the request fails. guids must be assigned before execute runs.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.Set;

public class GetUsers extends Operation {

    public ResourceFactory<InternalUser> users = new ResourceFactory<>(InternalUser.class);
    public Set<String> guids;

    @Override
    public void execute() {
        final Cache cache = Cache.getInstance();
        JsonArray uncachedGuids = new JsonArray();
        // Any exception during lookup, whether a cache miss or a stored entry that fails to parse,
        // sends the GUID to the batch list instead of failing the operation. Because guids is a
        // Set, no GUID is requested twice.
        for (String guid : guids) {
            try {
                String userJsonString = new String(cache.retrieve(GetSocial.API + "users/" + guid, null));
                JsonObject jsonObject = GsonHelper.parse(userJsonString).getAsJsonObject();
                users.add(jsonObject);
            } catch (Exception e) {
                uncachedGuids.add(guid);
            }
        }

        // When every GUID was cached, or the set was empty, success is reported at once with no
        // network call.
        if (uncachedGuids.size() == 0) {
            callObserversOnSuccess();
        } else {
            final JsonObject object = new JsonObject();
            object.addProperty("pattern", "users/*");
            object.add("parameters", uncachedGuids);

            GetSocialCommunication communication = new GetSocialCommunication("batch");
            communication.setWAMPRequest(true);
            communication.setPreferCache(false);
            communication.setRequestBody(object.toString());
            communication.setObserver(new CommunicationObserver(false) {
                @Override
                protected void onComplete(Communication communication) {
                    try {
                        JsonArray response = communication.getResponseBodyAsJSONObject().getAsJsonArray("data");
                        int length = response.size();
                        // Each element of the reply's data array is parsed on its own, and only
                        // its first resource is added to users.
                        for (int index = 0; index < length; index++) {
                            JsonObject data = response.get(index).getAsJsonObject();
                            ResourceFactory<InternalUser> usersList = new ResourceFactory<>(InternalUser.class, data);
                            users.add(usersList.get(0));
                        }
                        callObserversOnSuccess();
                    } catch (ParsingException e) {
                        Log.e(getClass().getSimpleName(), e, e.getMessage());
                        callObserversOnFailure();
                    }
                }

                @Override
                protected void onFailure(Communication communication) {
                    callObserversOnFailure();
                }
            });
            runOnMain(communication);
        }
    }
}
