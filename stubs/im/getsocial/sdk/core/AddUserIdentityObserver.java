// Stand-in for the GetSocial SDK's add-identity observer (im.getsocial.sdk.core.AddUserIdentityObserver), with its nested result, resolver and strategy types.
package im.getsocial.sdk.core;

public interface AddUserIdentityObserver
{
    public enum AddIdentityResult
    {
        SUCCESSFULLY_ADDED_IDENTITY,
        CONFLICT_WAS_RESOLVED_WITH_REMOTE
    }

    public enum AddIdentityConflictResolutionStrategy
    {
        /**
         * Only REMOTE here; the SDK also offers a LOCAL strategy.
         */
        REMOTE
    }

    public interface UserIdentityResolver
    {
        public void resolve(AddIdentityConflictResolutionStrategy strategy);
    }

    public void onComplete(AddIdentityResult result);

    public void onError(Exception error);

    public void onConflict(User currentUser, User remoteUser, UserIdentityResolver resolver);
}
