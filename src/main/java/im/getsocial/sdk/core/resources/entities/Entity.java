/*
 * Base entity identified by a guid, which parse reads from the "data" object; parse also keeps the
 * whole parsed JSON as the string that toString returns. The static getEntity turns a JSON
 * fragment into a concrete entity, choosing the class first by a wrapper key and then by the
 * prefix of a "uri" field.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Notification;
import im.getsocial.sdk.core.util.GsonHelper;

import lombok.SneakyThrows;

public class Entity extends Resource {

    private String guid;
    /**
     * Null until parse runs, so an entity built only through setters returns null from toString.
     */
    private String toString;

    /**
     * @return guid of the entity
     */

    public String getGuid() {
        return guid;
    }

    /**
     * @param guid of the entity
     */
    public void setGuid(final String guid) {
        this.guid = guid;
    }

    /**
     * @return raw json of the entity
     */
    @Override
    public String toString() {
        return toString;
    }

    /**
     * @param property - json tree primitive is looked in it
     * @return Entity type referenced by json tree primitive
     */
    public static Entity getEntity(JsonObject property) {
        // Wrapper keys are tried in this order and the first one present wins; only its nested
        // object is handed to the factory.
        if (property.has("user")) {
            return new ResourceFactory<>(InternalUser.class, property.getAsJsonObject("user")).get(0);
        } else if (property.has("game")) {
            return new ResourceFactory<>(Game.class, property.getAsJsonObject("game")).get(0);
        } else if (property.has("developer")) {
            return new ResourceFactory<>(Developer.class, property.getAsJsonObject("developer")).get(0);
        } else if (property.has("notification")) {
            return new ResourceFactory<>(Notification.class, property.getAsJsonObject("notification")).get(0);
        } else if (property.has("activity")) {
            return new ResourceFactory<>(Activity.class, property.getAsJsonObject("activity")).get(0);
        } else {
            // Without a wrapper key the whole object is parsed, and the uri prefix picks the
            // class; for example "users/42" yields an InternalUser.
            if (property.has("uri")) {
                if (property.get("uri").getAsString().startsWith("users")) {
                    return new ResourceFactory<>(InternalUser.class, property).get(0);
                } else if (property.get("uri").getAsString().startsWith("games")) {
                    return new ResourceFactory<>(Game.class, property).get(0);
                } else if (property.get("uri").getAsString().startsWith("developers")) {
                    return new ResourceFactory<>(Developer.class, property).get(0);
                } else if (property.get("uri").getAsString().startsWith("notifications")) {
                    return new ResourceFactory<>(Notification.class, property).get(0);
                } else if (property.get("uri").getAsString().startsWith("activities")) {
                    return new ResourceFactory<>(Activity.class, property).get(0);
                }
            }

            // Returned when there is no known wrapper key and no uri, or when the uri prefix
            // matches none of the five.
            return null;
        }
    }

    @Override
    @SneakyThrows
    protected void parse(JsonObject rootObject) {
        final JsonObject data = rootObject.getAsJsonObject("data");
        // SneakyThrows lets this checked Exception leave parse without a throws clause, so a
        // missing or null guid aborts the parse.
        if(GsonHelper.isNull(data.get("guid"))) {
            throw new Exception("Can't parse entity with null guid");
        }
        guid = data.get("guid").getAsString();
        // Stores the object given to this parse, which for InternalUser is its "user" sub-object
        // rather than the full response.
        toString = rootObject.toString();
    }
}
