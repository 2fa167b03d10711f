// Stand-in for the Facebook SDK's login manager (com.facebook.login.LoginManager): a login screen that signs in the account set with FacebookSdk.setAccount, or is cancelled when there is none.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager
{
    private static final int REQUEST_CODE = 0xFB01;

    private static LoginManager sInstance = null;

    public static LoginManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new LoginManager();
        }

        return sInstance;
    }

    /**
     * Only read permissions are asked for here, and they post nothing, so the audience has no
     * effect.
     */
    public void setDefaultAudience(DefaultAudience audience)
    {
    }

    /**
     * On a login result the granted token becomes the current one, then the callback gets it.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
    {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler()
        {
            @Override
            public void onActivityResult(int resultCode, Intent data)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    AccessToken accessToken = new AccessToken(data.getStringExtra("userID"), new HashSet<String>(data.getStringArrayListExtra("permissions")));

                    AccessToken.setCurrentAccessToken(accessToken);

                    callback.onSuccess(new LoginResult(accessToken));
                }
                else
                {
                    // Every other result code counts as a cancel, so onError is never called,
                    // unlike the SDK on a failed login.
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * The set account grants every permission asked for. With no account the screen is cancelled.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
    {
        String userID = FacebookSdk.getAccountID();

        if (userID == null)
        {
            FacebookSdk.finishScreen(activity, REQUEST_CODE, Activity.RESULT_CANCELED, null);

            return;
        }

        Intent data = new Intent();

        data.putExtra("userID", userID);
        data.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));

        FacebookSdk.finishScreen(activity, REQUEST_CODE, Activity.RESULT_OK, data);
    }

    public void logOut()
    {
        // Only the token is cleared; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
