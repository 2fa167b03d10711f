// Stand-in for the GetSocial SDK's user identity (im.getsocial.sdk.core.UserIdentity): a user's ID with a provider.
package im.getsocial.sdk.core;

public final class UserIdentity
{
    final String mProvider;
    final String mUserID;

    private UserIdentity(String provider, String userID)
    {
        mProvider = provider;
        mUserID = userID;
    }

    /**
     * The access token is what GetSocial's servers would check; this stand-in has no secret to
     * check it against, so it is not kept.
     */
    public static UserIdentity create(String provider, String userID, String accessToken)
    {
        return new UserIdentity(provider, userID);
    }
}
