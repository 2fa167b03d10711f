/*
 * Represents a user whose JSON carries the core entity under "user", beside separate
 * "relationshipStatus", "relationshipsSummary", "versions" and "authProviders" objects, each
 * parsed by its own ResourceFactory. Identities map provider names to user ids, and an empty map
 * marks the user as anonymous. The stored SDK versions answer whether a module meets a minimum
 * dotted version. The follow helpers adjust the parsed relationship data locally.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.AuthProviders;
import im.getsocial.sdk.core.resources.PresenceType;
import im.getsocial.sdk.core.resources.RelationshipStatus;
import im.getsocial.sdk.core.resources.RelationshipsSummary;
import im.getsocial.sdk.core.resources.Versions;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class InternalUser extends CoreEntity {

    public abstract static class Presence {
        /**
         * Maps ONLINE and OFFLINE to strings from the active language; any other presence type
         * gives an empty string.
         */
        public static String getPresenceText(final PresenceType presenceType) {
            switch (presenceType) {
                case ONLINE:
                    return Localisation.getLanguageStrings().PresenceOnline;
                case OFFLINE:
                    return Localisation.getLanguageStrings().PresenceOffline;
                default:
                    return "";
            }
        }
    }

    private RelationshipsSummary relationshipsSummary;
    protected Map<String, String> identities = new HashMap<>();
    protected Versions sdkVersions;

    public InternalUser() {
    }

    public InternalUser(String userId, String displayName, String avatarUrl, Map<String, String> identities) {
        setAvatar(avatarUrl);
        setDisplayName(displayName);
        setGuid(userId);
        if (identities != null) {
            // Copies the map so later changes by the caller do not reach this user; a null map
            // leaves the empty default in place.
            this.identities = new HashMap<>(identities);
        }
    }

    public RelationshipsSummary getRelationshipsSummary() {
        return relationshipsSummary;
    }

    public Map<String, String> getIdentities() {
        // Callers get either the shared empty map or a read-only view, never the internal map
        // itself.
        if (identities == null || identities.isEmpty()) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(identities);
    }

    public boolean isAnonymous() {
        return (identities == null || identities.isEmpty());
    }

    public String getUserIdForProvider(String provider) {
        // The provider name is lowercased before lookup, so it matches only keys stored in
        // lowercase.
        return identities.get(provider.toLowerCase());
    }

    public boolean hasRequiredVersion(String module, String version) {
        // Returns true when the stored version of the module is at least the required one; with no
        // versions parsed, or no entry for the module, the answer is false.
        if (sdkVersions == null || sdkVersions.getVersion(module) == null) {
            return false;
        }

        final String versionInCore = sdkVersions.getVersion(module);
        if (version.equals(versionInCore)) {
            return true;
        }

        // Pattern.quote is needed because split takes a regex, and a bare "." would match every
        // character.
        final String[] actualTokens = (versionInCore).split(Pattern.quote("."));
        final String[] requiredTokens = version.split(Pattern.quote("."));

        // Components are compared as integers from the left, the first difference decides, and a
        // missing component counts as 0: stored "1.2" against required "1.2.0" is true, "1.10"
        // against "1.9" is true, and "1.0.0" against "1.0.1" is false.
        for (int idx = 0; idx < Math.max(actualTokens.length, requiredTokens.length); ++idx) {
            String actual = idx < actualTokens.length ? actualTokens[idx] : "0";
            String required = idx < requiredTokens.length ? requiredTokens[idx] : "0";
            try {
                if (Integer.parseInt(required) < Integer.parseInt(actual)) {
                    return true;
                }
                if (Integer.parseInt(actual) < Integer.parseInt(required)) {
                    return false;
                }
            } catch (NumberFormatException e) {
                // A non-numeric component, as in "1.0-beta", makes the check return false rather
                // than throw.
                return false;
            }
        }
        return true;
    }

    public boolean hasRequiredMinimumChatVersion() {
        return hasRequiredChatVersion("1.0.0");
    }

    public boolean hasRequiredChatVersion(String version) {
        return hasRequiredVersion(Versions.COMPONENT_CHAT, version);
    }

    public void updateAfterFollow() {
        // Needs the relationship status and summary from a prior parse; on a user without them
        // this throws a NullPointerException. The follower count is raised by one locally.
        getRelationshipStatus().setFollowing(true);
        final int numberOfFollowers = getRelationshipsSummary().getNumberOfFollowers() + 1;
        getRelationshipsSummary().setNumberOfFollowers(numberOfFollowers);
    }

    public void updateAfterUnfollow() {
        getRelationshipStatus().setFollowing(false);
        final int numberOfFollowers = getRelationshipsSummary().getNumberOfFollowers() - 1;
        getRelationshipsSummary().setNumberOfFollowers(numberOfFollowers);
    }

    @Override
    protected void parse(JsonObject rootObject) {
        // The base classes read the guid, avatar and other fields from "user.data", while the
        // sibling objects below come from the root.
        super.parse(rootObject.getAsJsonObject("user"));
        relationshipStatus = new ResourceFactory<>(RelationshipStatus.class,
            GsonHelper.asJsonObject(rootObject.get("relationshipStatus"), null)).get(0);
        relationshipsSummary = new ResourceFactory<>(RelationshipsSummary.class,
            GsonHelper.asJsonObject(rootObject.get("relationshipsSummary"), null)).get(0);
        sdkVersions = new ResourceFactory<>(Versions.class,
            GsonHelper.asJsonObject(rootObject.get("versions"), null)).get(0);

        // Clearing first makes a repeated parse replace the identities instead of merging old
        // providers with new ones.
        identities.clear();
        final AuthProviders authProviders = new ResourceFactory<>(AuthProviders.class,
            GsonHelper.asJsonObject(rootObject.get("authProviders"), null)).get(0);

        if (authProviders != null) {
            final Map<String, String> providers = authProviders.getProviders();
            for (String provider : providers.keySet()) {
                identities.put(provider, providers.get(provider));
            }
        }
    }
}
