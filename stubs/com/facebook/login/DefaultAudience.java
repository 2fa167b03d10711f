// Stand-in for the Facebook SDK's audience setting (com.facebook.login.DefaultAudience).
package com.facebook.login;

/**
 * Only EVERYONE here; the SDK's enum also has NONE, ONLY_ME and FRIENDS.
 */
public enum DefaultAudience
{
    EVERYONE
}
