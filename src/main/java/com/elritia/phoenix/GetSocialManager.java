/*
 * Bridges the GetSocial SDK to native code, and each operation reports its outcome through native
 * callbacks rather than return values. A single lazily created instance restores saved invite
 * referrals from shared preferences and then starts sign-in. Sign-in registers invite plugins,
 * initialises the SDK and installs a listener that appends incoming referrals to the same list and
 * persists it. The flags mSignedIn, mSigningIn and mCloudUserIDPending gate every later call, so
 * cloud user ID add, remove and replace only proceed once sign-in has succeeded and no other
 * identity change is in flight. Invite accessors read the list by index, and clearInvites drops
 * entries from its front.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;

import im.getsocial.sdk.core.AddUserIdentityObserver;
import im.getsocial.sdk.core.CurrentUser;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.builder.SmartInviteViewBuilder;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.UserIdentity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSocialManager {
    private static final String GET_SOCIAL_HMAC_KEY = "YOUR_GETSOCIAL_IDENTITY_SECRET";

    private static GetSocialManager sInstance = null;

    /**
     * True only between a successful GetSocial init and signOut; every cloud user ID operation
     * fails while it is false.
     */
    private boolean mSignedIn = false;
    /**
     * Set while init is outstanding, so a second signIn call is reported as failed instead of
     * initialising again.
     */
    private boolean mSigningIn = false;
    /**
     * Set while an identity add or replace waits for its observer, so an overlapping add, replace
     * or remove is refused.
     */
    private boolean mCloudUserIDPending = false;
    /**
     * The cloud user ID last attached to the current GetSocial user, or null; it is sent as
     * inviterUserID in outgoing invite referral data.
     */
    private String mCloudUserID = null;
    /**
     * Received invite referrals in arrival order, each a map with inviterUserID, inviteTimestamp
     * and location. It stays null until one is loaded or received, and it is mirrored as a JSON
     * array under the GetSocialInviteReferrals preference.
     */
    private List<Map<String, String>> mInvites = null;

    /**
     * nativeInit is called once from the constructor before signIn, so native code is set up
     * before any sign-in callback arrives.
     */
    private native void nativeInit();
    private native void nativeOnSignInStart();
    private native void nativeOnSignInFailed();
    private native void nativeOnSignInSucceeded();
    private native void nativeOnSignOut();
    private native void nativeOnCloudUserFailed();
    private native void nativeOnCloudUserSuccess();

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
     * characters, or an empty string if MD5 is unavailable.
     */
    private static String md5HexDigest(String data) {
        try {
            MessageDigest               digest = MessageDigest.getInstance("MD5");
            digest.update(data.getBytes());
            StringBuilder               buffer = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xFF maps the signed byte into 0..255, so a byte of -1 gives ff
                // rather than ffffffff.
                String                  hex = Integer.toHexString(b & 0xFF);
                // Pads single-digit values, for example 0x0a gives a and becomes 0a, so every byte
                // takes exactly two characters.
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                buffer.append(hex);
            }
            return buffer.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The first call also runs the constructor, which starts sign-in.
     */
    public static GetSocialManager getInstance() {
        if (sInstance == null) {
            sInstance = new GetSocialManager();
        }
        return sInstance;
    }

    public boolean isSupported() {
        return true;
    }

    private GetSocialManager() {
        // Restores referrals saved by earlier sessions; when the key is absent, mInvites stays
        // null.
        String                          invitesStr = DCCore.getInstance().getSharedPreferences().getString("GetSocialInviteReferrals", null);
        if (invitesStr != null) {
            try
            {
                // A stored string that is not a JSON array is caught by the outer handler, and
                // mInvites stays null.
                JSONArray                   invites = new JSONArray(invitesStr);

                mInvites = new ArrayList<Map<String, String>>();

                for (int i = 0; i < invites.length(); i++)
                {
                    try
                    {
                        JSONObject                  jsonInvite = invites.getJSONObject(i);

                        String                      inviterCloudUserID = jsonInvite.getString("inviterUserID");
                        // Accepts entries saved under either inviteTimestamp or timestamp; a
                        // missing inviterUserID, timestamp or location throws and drops only that
                        // entry.
                        String                      inviteTimestamp = jsonInvite.optString("inviteTimestamp", null);
                        if (inviteTimestamp == null)
                        {
                            inviteTimestamp = jsonInvite.getString("timestamp");
                        }
                        String                      inviteLocation = jsonInvite.getString("location");

                        if (mInvites == null) {
                            mInvites = new ArrayList<Map<String, String>>();
                        }
                        Map<String, String> referral = new HashMap<String, String>();
                        referral.put("inviterUserID", inviterCloudUserID);
                        referral.put("inviteTimestamp", inviteTimestamp);
                        referral.put("location", inviteLocation);
                        mInvites.add(referral);

                        // Update our invite list in the shared preferences
                        JSONArray                   jsonInvites = new JSONArray(mInvites);
                        // Rewrites the stored array after each accepted entry, so the saved form
                        // uses the same three keys the accessors read.
                        SharedPreferences           sharedPrefs = DCCore.getInstance().getSharedPreferences();
                        SharedPreferences.Editor    editor = sharedPrefs.edit();
                        editor.putString("GetSocialInviteReferrals", jsonInvites.toString());
                        editor.apply();
                    }
                    catch (JSONException ex)
                    {
                        // A bad entry is skipped, so the entries after it are still read.
                    }
                }
            } catch (JSONException ex)
            {
                // NOP
            }
        }

        // Native init must come first because signIn immediately calls nativeOnSignInStart or
        // nativeOnSignInFailed.
        nativeInit();
        signIn();
    }

    /**
     * A call made while already signed in or signing in only reports failure and leaves all state
     * unchanged.
     */
    public void signIn() {
        if (mSignedIn || mSigningIn) {
            nativeOnSignInFailed();
        }
        else {
            mSigningIn = true;

            nativeOnSignInStart();

            // The app key comes from the manifest metadata, and any exception while reading it is
            // treated the same as a missing key.
            String                      appID = null;

            try
            {
                Bundle                      bundle = DCCore.getInstance().getMetadataBundle();
                if (bundle != null) {
                    appID = bundle.getString("com.elritia.phoenix.GetSocialAppKey");
                }
            }
            catch (Exception ex)
            {
            }

            if (appID == null) {
                Log.e("GetSocial", "GetSocial is misconfigured. Requires a valid manifest entry named 'com.elritia.phoenix.GetSocialAppKey'");
                nativeOnSignInFailed();
            }
            else {
                // Initialise GetSocial
                GetSocial.getInstance().registerPlugin("facebook", new FacebookInvitePlugin(DCCore.getInstance().getActivity(), CallbackManager.Factory.create()));
                GetSocial.getInstance().registerPlugin("facebookmessenger", new FacebookMessengerInvitePlugin());
                // Only this observer clears mSigningIn; until it fires, signIn keeps failing, and
                // identity calls fail because mSignedIn is still false.
                GetSocial.getInstance().init(DCCore.getInstance().getApplication(), appID, new GetSocial.OperationObserver() {
                    public final void onSuccess(String message) {
                        mSigningIn = false;
                        mSignedIn = true;
                        nativeOnSignInSucceeded();
                    }

                    public final void onFailure(String message) {
                        mSigningIn = false;
                        mSignedIn = false;
                        nativeOnSignInFailed();
                    }
                });
                // Register listener for invite notifications
                GetSocial.getInstance().setOnReferralDataReceivedListener(new GetSocial.OnReferralDataReceivedListener() {
                    // Appends each delivered referral and persists the whole list, so referrals
                    // survive a restart and are read back by the constructor.
                    public final void onReferralDataReceived(List<Map<String, String>> referralDatas) {
                        if (mInvites == null) {
                            mInvites = new ArrayList<Map<String, String>>();
                        }

                        for (Map<String, String> referralData : referralDatas) {
                            mInvites.add(referralData);
                        }

                        JSONArray                   jsonInvites = new JSONArray(mInvites);
                        SharedPreferences           sharedPrefs = DCCore.getInstance().getSharedPreferences();
                        SharedPreferences.Editor    editor = sharedPrefs.edit();

                        editor.putString("GetSocialInviteReferrals", jsonInvites.toString());
                        editor.apply();
                    }
                });
            }
        }
    }

    /**
     * Only clears the local flag and notifies native code, with no GetSocial call, so mCloudUserID
     * keeps whatever ID was recorded.
     */
    public void signOut() {
        if (mSignedIn) {
            mSignedIn = false;
            nativeOnSignOut();
        }
    }

    /**
     * Fails immediately unless signed in, no ID is recorded yet, cloudUserID is non-null and no
     * other identity change is pending.
     */
    public void addCloudUserID(final String cloudUserID) {
        if (!mSignedIn) {
            nativeOnCloudUserFailed();
        }
        else if (mCloudUserID != null) {
            nativeOnCloudUserFailed();
        }
        else if (cloudUserID == null) {
            nativeOnCloudUserFailed();
        }
        else if (mCloudUserIDPending) {
            nativeOnCloudUserFailed();
        }
        else {
            CurrentUser                 currentUser = GetSocial.getInstance().getCurrentUser();
            if (currentUser == null) {
                nativeOnCloudUserFailed();
            }
            else {
                // Set before the asynchronous call so that a second add or replace is refused
                // until onError or onComplete clears it.
                mCloudUserIDPending = true;
                // The token is the MD5 hex of the ID, a hyphen and the constant; for ID 42 the
                // hashed string is 42- followed by the constant.
                String token = md5HexDigest(cloudUserID + "-" + GET_SOCIAL_HMAC_KEY);
                UserIdentity userIdentity = UserIdentity.create("dmcloudservices", cloudUserID, token);
                currentUser.addUserIdentity(userIdentity, new AddUserIdentityObserver() {
                    @Override
                    public void onError(final Exception error) {
                        mCloudUserIDPending = false;
                        mCloudUserID = null;
                        nativeOnCloudUserFailed();
                    }

                    @Override
                    public void onComplete(final AddIdentityResult result) {
                        mCloudUserIDPending = false;
                        mCloudUserID = cloudUserID;
                        nativeOnCloudUserSuccess();
                    }

                    @Override
                    public void onConflict(final User currentUser, final User remoteUser, final UserIdentityResolver resolver) {
                        // There has been a conflict, so we need to resolve by choosing which user to keep.
                        // Here, we choose to keep the remote user.
                        resolver.resolve(AddIdentityConflictResolutionStrategy.REMOTE);
                    }
                });
            }
        }
    }

    /**
     * Detaches the identity stored under the same provider name, and it needs a recorded
     * mCloudUserID to proceed.
     */
    public void removeCloudUserID() {
        if (!mSignedIn) {
            nativeOnCloudUserFailed();
        }
        else if (mCloudUserIDPending) {
            nativeOnCloudUserFailed();
        }
        else if (mCloudUserID == null) {
            nativeOnCloudUserFailed();
        }
        else {
            CurrentUser                 currentUser = GetSocial.getInstance().getCurrentUser();
            if (currentUser == null) {
                nativeOnCloudUserFailed();
            }
            else {
                currentUser.removeUserIdentity("dmcloudservices", new CurrentUser.UpdateUserInfoObserver() {
                    @Override
                    public void onError(final Exception error) {
                        // On error mCloudUserID is kept, so the removal can be requested again.
                        nativeOnCloudUserFailed();
                    }

                    @Override
                    public void onComplete() {
                        mCloudUserID = null;
                        nativeOnCloudUserSuccess();
                    }
                });
            }
        }
    }

    /**
     * Removes whatever identity is attached under the provider name and then adds cloudUserID.
     * Unlike addCloudUserID, it neither needs an ID to be recorded already nor checks cloudUserID
     * for null.
     */
    public void replaceCloudUserID(final String cloudUserID) {
        if (!mSignedIn) {
            nativeOnCloudUserFailed();
        }
        else if (mCloudUserIDPending) {
            nativeOnCloudUserFailed();
        }
        else {
            final CurrentUser           currentUser = GetSocial.getInstance().getCurrentUser();
            if (currentUser == null) {
                nativeOnCloudUserFailed();
            }
            else {
                // Stays set across both asynchronous steps and is cleared only by a removal error
                // or by the final add observer.
                mCloudUserIDPending = true;
                currentUser.removeUserIdentity("dmcloudservices", new CurrentUser.UpdateUserInfoObserver() {
                    @Override
                    public void onError(final Exception error) {
                        // If the removal fails, the previously recorded mCloudUserID is left
                        // unchanged.
                        mCloudUserIDPending = false;
                        nativeOnCloudUserFailed();
                    }

                    @Override
                    public void onComplete() {
                        String hash = md5HexDigest(cloudUserID + "-" + GET_SOCIAL_HMAC_KEY);
                        UserIdentity userIdentity = UserIdentity.create("dmcloudservices", cloudUserID, hash);
                        currentUser.addUserIdentity(userIdentity, new AddUserIdentityObserver() {
                            @Override
                            public void onError(final Exception error) {
                                mCloudUserIDPending = false;
                                // The removal has already succeeded by this point, so after an add
                                // failure no ID is attached and the recorded one is cleared.
                                mCloudUserID = null;
                                nativeOnCloudUserFailed();
                            }

                            @Override
                            public void onComplete(final AddIdentityResult result) {
                                mCloudUserIDPending = false;
                                mCloudUserID = cloudUserID;
                                nativeOnCloudUserSuccess();
                            }

                            @Override
                            public void onConflict(final User currentUser, final User remoteUser, final UserIdentityResolver resolver) {
                                // There has been a conflict, so we need to resolve by choosing which user to keep.
                                // Here, we choose to keep the remote user.
                                resolver.resolve(AddIdentityConflictResolutionStrategy.REMOTE);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * The provider IDs returned here are the values inviteOnPlatform takes as providerID.
     */
    public String[] getInvitePlatforms() {
        return GetSocial.getInstance().getSupportedInviteProviders();
    }

    /**
     * Referral data carries mCloudUserID, which is null if no cloud ID is attached, and the
     * timestamp as a decimal string that getInviterTimestamp parses back.
     */
    public void openInviteWindow(long inviteTimestamp, String inviteLocation, String inviteMessage, String inviteTitle, String inviteSubject) {
        Map<String, String> referralData = new HashMap<String, String>();
        referralData.put("inviterUserID", mCloudUserID);
        referralData.put("inviteTimestamp", String.valueOf(inviteTimestamp));
        referralData.put("location", inviteLocation);

        SmartInviteViewBuilder  builder = GetSocial.getInstance().createSmartInviteView();
        builder.setSubject(inviteSubject);
        builder.setTitle(inviteTitle);
        builder.setText(inviteMessage);
        builder.setReferralData(referralData);
        builder.show();
    }

    /**
     * Sends an invite through one provider directly, with the same referral data as
     * openInviteWindow and null as the fourth argument.
     */
    public void inviteOnPlatform(long inviteTimestamp, String providerID, String inviteLocation, String inviteMessage, String inviteSubject) {
        Map<String, String> referralData = new HashMap<String, String>();
        referralData.put("inviterUserID", mCloudUserID);
        referralData.put("inviteTimestamp", String.valueOf(inviteTimestamp));
        referralData.put("location", inviteLocation);

        GetSocial.getInstance().inviteFriendsUsingProvider(providerID, inviteSubject, inviteMessage, null, referralData);
    }

    /**
     * Forwards activity lifecycle events to the SDK; backPressed returns whether the SDK consumed
     * the press.
     */
    public void resume(Activity activity) {
        GetSocial.getInstance().onResume(activity);
    }

    public void pause() {
        GetSocial.getInstance().onPause();
    }

    public boolean backPressed() {
        return GetSocial.getInstance().handleBackButtonPressed();
    }

    /**
     * Counts all held referrals, both those restored from preferences and those newly received.
     */
    public int getInviteCount() {
        return mInvites == null ? 0 : mInvites.size();
    }

    public String getInviterCloudUserID(int num) {
        return mInvites == null ? null : mInvites.get(num).get("inviterUserID");
    }

    /**
     * Parses the stored string, so an entry whose inviteTimestamp is missing or not numeric throws
     * here; num must be below getInviteCount.
     */
    public long getInviterTimestamp(int num) {
        return mInvites == null ? 0 : Long.parseLong(mInvites.get(num).get("inviteTimestamp"));
    }

    public String getInviterLocation(int num) {
        return mInvites == null ? null : mInvites.get(num).get("location");
    }

    /**
     * Drops the first num entries, which are the oldest. With five held and num 2, entries 2 to 4
     * become 0 to 2. num must not exceed getInviteCount, and a num of zero removes nothing but
     * still rewrites the stored list.
     */
    public void clearInvites(int num) {
        if (mInvites != null) {
            for (int i = num; i > 0; i--) {
                mInvites.remove(0);
            }

            // Update our stored invite list
            JSONArray                   jsonInvites = new JSONArray(mInvites);
            SharedPreferences           sharedPrefs = DCCore.getInstance().getSharedPreferences();
            SharedPreferences.Editor    editor = sharedPrefs.edit();
            editor.putString("GetSocialInviteReferrals", jsonInvites.toString());
            editor.apply();
        }
    }
}
