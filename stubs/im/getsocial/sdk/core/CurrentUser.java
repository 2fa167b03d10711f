// Stand-in for the GetSocial SDK's signed-in user (im.getsocial.sdk.core.CurrentUser): identities kept in memory, answered later on the main thread.
package im.getsocial.sdk.core;

import android.os.Handler;
import android.os.Looper;

public class CurrentUser extends User
{
    public interface UpdateUserInfoObserver
    {
        public void onComplete();

        public void onError(Exception error);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    CurrentUser()
    {
    }

    /**
     * Conflicts only with a user set through GetSocial.addRemoteUser that holds the same identity.
     * Resolving with REMOTE makes this device that user.
     */
    public void addUserIdentity(final UserIdentity identity, final AddUserIdentityObserver observer)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final User remoteUser = GetSocial.getInstance().findRemoteUser(identity);

                if (remoteUser == null)
                {
                    mIdentities.put(identity.mProvider, identity.mUserID);

                    observer.onComplete(AddUserIdentityObserver.AddIdentityResult.SUCCESSFULLY_ADDED_IDENTITY);

                    return;
                }

                observer.onConflict(CurrentUser.this, remoteUser, new AddUserIdentityObserver.UserIdentityResolver()
                {
                    @Override
                    public void resolve(AddUserIdentityObserver.AddIdentityConflictResolutionStrategy strategy)
                    {
                        mIdentities.clear();
                        mIdentities.putAll(remoteUser.mIdentities);

                        observer.onComplete(AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_REMOTE);
                    }
                });
            }
        });
    }

    /**
     * Removing an identity the user does not hold leaves it as asked, so it also completes.
     */
    public void removeUserIdentity(final String provider, final UpdateUserInfoObserver observer)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mIdentities.remove(provider);

                observer.onComplete();
            }
        });
    }
}
