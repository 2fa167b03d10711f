// Stand-in for the Facebook SDK's access token (com.facebook.AccessToken): the signed-in user, the granted permissions and the expiry, stored across runs.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class AccessToken
{
    private static final String PREFERENCES = "com.facebook.AccessToken";
    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static AccessToken sCurrent = null;

    private final String mUserID;
    private final Set<String> mPermissions;
    private final long mExpires;

    /**
     * A new token lives for 60 days from now.
     */
    public AccessToken(String userID, Set<String> permissions)
    {
        this(userID, permissions, System.currentTimeMillis() + LIFETIME_MS);
    }

    private AccessToken(String userID, Set<String> permissions, long expires)
    {
        mUserID = userID;
        mPermissions = permissions;
        mExpires = expires;
    }

    public static AccessToken getCurrentAccessToken()
    {
        return sCurrent;
    }

    /**
     * Stored in the preferences, so the next run finds it; null removes it.
     */
    public static void setCurrentAccessToken(AccessToken accessToken)
    {
        sCurrent = accessToken;

        SharedPreferences.Editor editor = FacebookSdk.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();

        if (accessToken == null)
        {
            editor.clear();
        }
        else
        {
            editor.putString("userID", accessToken.mUserID);
            editor.putStringSet("permissions", accessToken.mPermissions);
            editor.putLong("expires", accessToken.mExpires);
        }

        editor.apply();
    }

    static void load(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String userID = preferences.getString("userID", null);

        sCurrent = (userID == null) ? null : new AccessToken(userID, new HashSet<String>(preferences.getStringSet("permissions", new HashSet<String>())), preferences.getLong("expires", 0));
    }

    /**
     * Package-private here, while the SDK's getUserId is public.
     */
    String getUserId()
    {
        return mUserID;
    }

    public boolean isExpired()
    {
        return System.currentTimeMillis() >= mExpires;
    }

    public Set<String> getPermissions()
    {
        // Hands back the set given to the constructor, so callers can change it, unlike the SDK's
        // unmodifiable copy.
        return mPermissions;
    }
}
