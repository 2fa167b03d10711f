// Stand-in for the Facebook SDK's Graph API request (com.facebook.GraphRequest): the me and my-friends requests, answered from the account set with FacebookSdk.setAccount.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest
{
    public interface GraphJSONObjectCallback
    {
        public void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback
    {
        public void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mMeCallback;
    private final GraphJSONArrayCallback mFriendsCallback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback meCallback, GraphJSONArrayCallback friendsCallback)
    {
        mAccessToken = accessToken;
        mMeCallback = meCallback;
        mFriendsCallback = friendsCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
    {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback)
    {
        return new GraphRequest(accessToken, null, callback);
    }

    /**
     * Answers later on the main thread. Only an unexpired token of the set account gets the
     * account's data; any other gets null.
     */
    public void executeAsync()
    {
        // No network request is made, and nothing is returned, while the SDK's executeAsync
        // returns its GraphRequestAsyncTask.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                boolean valid = (mAccessToken != null) && !mAccessToken.isExpired() && mAccessToken.getUserId().equals(FacebookSdk.getAccountID());

                if (mMeCallback != null)
                {
                    // A bad token gets null with an empty response, where the SDK's response
                    // carries the error.
                    mMeCallback.onCompleted(valid ? FacebookSdk.getAccountMe() : null, new GraphResponse());
                }
                else
                {
                    mFriendsCallback.onCompleted(valid ? FacebookSdk.getAccountFriends() : null, new GraphResponse());
                }
            }
        });
    }
}
