/*
 * Extends an entity with an avatar URL, a display name, free-form JSON properties and a
 * relationship status. Parse fills these fields from the "data" object after the base class has
 * checked the guid. Each setter stores its value and then calls callOnResourceChanged.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resources.RelationshipStatus;
import im.getsocial.sdk.core.util.GsonHelper;

public class CoreEntity extends Entity {

    private String avatarUrl;
    private String displayName;
    private JsonObject properties;
    /**
     * Protected and never set in this class; subclasses such as InternalUser fill it during their
     * own parse.
     */
    protected RelationshipStatus relationshipStatus;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public JsonObject getProperties() {
        return properties;
    }

    public RelationshipStatus getRelationshipStatus() {
        return relationshipStatus;
    }

    public void setAvatar(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        callOnResourceChanged();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        callOnResourceChanged();
    }

    public void setProperties(JsonObject properties) {
        this.properties = properties;
        callOnResourceChanged();
    }

    @Override
    protected void parse(JsonObject rootObject) {
        super.parse(rootObject);
        final JsonObject data = rootObject.getAsJsonObject("data");
        avatarUrl = GsonHelper.asString(data.get("avatar"), "");
        // Required: if "display_name" is absent, data.get returns null and getAsString throws a
        // NullPointerException.
        displayName = data.get("display_name").getAsString();
        // A missing or null "properties" becomes an empty object, so getProperties does not return
        // null after a parse.
        if (GsonHelper.isNull(data.get("properties"))) {
            properties = new JsonObject();
        } else {
            properties = data.getAsJsonObject("properties");
        }
    }

}
