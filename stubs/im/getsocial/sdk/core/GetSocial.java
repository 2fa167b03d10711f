// Stand-in for the GetSocial SDK (im.getsocial.sdk.core.GetSocial): an anonymous user once initialised, invites through the registered plugins, referral data only from a test's call.
package im.getsocial.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import im.getsocial.sdk.core.UI.builder.SmartInviteViewBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GetSocial
{
    public interface OperationObserver
    {
        public void onSuccess(String message);

        public void onFailure(String message);
    }

    public interface OnReferralDataReceivedListener
    {
        public void onReferralDataReceived(List<Map<String, String>> referralData);
    }

    private static GetSocial sInstance = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, InvitePlugin> mPlugins = new LinkedHashMap<String, InvitePlugin>();
    private final List<User> mRemoteUsers = new ArrayList<User>();
    private Context mContext = null;
    private Activity mActivity = null;
    private CurrentUser mCurrentUser = null;
    private OnReferralDataReceivedListener mReferralListener = null;
    private SmartInviteViewBuilder mSmartInviteView = null;

    public static GetSocial getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new GetSocial();
        }

        return sInstance;
    }

    /**
     * Test hook: another user who already holds this identity, so adding it conflicts.
     */
    public static void addRemoteUser(String provider, String userID)
    {
        User user = new User();

        user.mIdentities.put(provider, userID);

        getInstance().mRemoteUsers.add(user);
    }

    /**
     * Test hook: referral data of installs made through invites reaches the listener only through
     * this call.
     */
    public static void receiveReferralData(List<Map<String, String>> referralData)
    {
        OnReferralDataReceivedListener listener = getInstance().mReferralListener;

        if (listener != null)
        {
            listener.onReferralDataReceived(referralData);
        }
    }

    User findRemoteUser(UserIdentity identity)
    {
        for (User user : mRemoteUsers)
        {
            if (identity.mUserID.equals(user.mIdentities.get(identity.mProvider)))
            {
                return user;
            }
        }

        return null;
    }

    /**
     * A plugin registered again under the same provider replaces the earlier one.
     */
    public void registerPlugin(String provider, InvitePlugin plugin)
    {
        mPlugins.put(provider, plugin);
    }

    /**
     * Answers later on the main thread. Any non-empty key is taken; the anonymous user started by
     * the first init stays for later ones.
     */
    public void init(Context context, final String appKey, final OperationObserver observer)
    {
        mContext = context;

        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (appKey.length() == 0)
                {
                    observer.onFailure("No app key");

                    return;
                }

                if (mCurrentUser == null)
                {
                    mCurrentUser = new CurrentUser();
                }

                observer.onSuccess("Signed in as an anonymous user");
            }
        });
    }

    public void setOnReferralDataReceivedListener(OnReferralDataReceivedListener listener)
    {
        mReferralListener = listener;
    }

    public CurrentUser getCurrentUser()
    {
        return mCurrentUser;
    }

    /**
     * The registered providers whose plugin can run on this device, in the order registered.
     */
    public String[] getSupportedInviteProviders()
    {
        List<String> providers = new ArrayList<String>();

        for (Map.Entry<String, InvitePlugin> entry : mPlugins.entrySet())
        {
            if (entry.getValue().isAvailableForDevice(mContext))
            {
                providers.add(entry.getKey());
            }
        }

        return providers.toArray(new String[providers.size()]);
    }

    public SmartInviteViewBuilder createSmartInviteView()
    {
        mSmartInviteView = new SmartInviteViewBuilder(mActivity);

        return mSmartInviteView;
    }

    /**
     * Hands the invite to the provider's plugin on the main thread, with the resumed activity. The
     * plugins send text and a link, so the image is not handed on. An unknown provider, or one
     * that cannot run here, sends nothing.
     */
    public void inviteFriendsUsingProvider(String provider, final String subject, final String text, Bitmap image, final Map<String, String> referralData)
    {
        final InvitePlugin plugin = mPlugins.get(provider);

        if ((plugin == null) || !plugin.isAvailableForDevice(mContext))
        {
            Log.w("GetSocial", "Invite provider not available: " + provider);

            return;
        }

        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                plugin.inviteFriends(mActivity, subject, text, referralData);
            }
        });
    }

    public void onResume(Activity activity)
    {
        mActivity = activity;
    }

    /**
     * Nothing here runs in the background, so there is nothing to pause.
     */
    public void onPause()
    {
    }

    /**
     * Back closes the smart invite view when it is open.
     */
    public boolean handleBackButtonPressed()
    {
        return (mSmartInviteView != null) && mSmartInviteView.close();
    }
}
