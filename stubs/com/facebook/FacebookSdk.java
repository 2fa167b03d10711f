// Stand-in for the Facebook SDK (com.facebook): set-up, the one account this device signs in with, and what that account has shared.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.share.model.ShareContent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookSdk
{
    private static Context sContext = null;
    private static JSONObject sMe = null;
    private static JSONArray sFriends = null;
    private static List<ShareContent> sShared = new ArrayList<ShareContent>();

    private FacebookSdk()
    {
    }

    /**
     * Keeps the application context and reads back the token stored by an earlier run.
     */
    public static void sdkInitialize(Context context)
    {
        // Unlike the SDK, reads no app id or other settings from the manifest.
        sContext = context.getApplicationContext();

        AccessToken.load(sContext);
    }

    public static Context getApplicationContext()
    {
        return sContext;
    }

    /**
     * Test hook: the account the login screen signs in, with its friends as name, id pairs. A null
     * name leaves no account, so login ends as when the user cancels. Either way the shared list
     * starts empty.
     */
    public static void setAccount(String name, String id, String... friends)
    {
        sMe = null;
        sFriends = null;
        sShared = new ArrayList<ShareContent>();

        if (name == null)
        {
            return;
        }

        try
        {
            sMe = new JSONObject().put("name", name).put("id", id);
            sFriends = new JSONArray();

            for (int i = 0; i + 1 < friends.length; i += 2)
            {
                sFriends.put(new JSONObject().put("name", friends[i]).put("id", friends[i + 1]));
            }
        }
        catch (JSONException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    public static String getAccountID()
    {
        return (sMe == null) ? null : sMe.optString("id");
    }

    static JSONObject getAccountMe()
    {
        return sMe;
    }

    static JSONArray getAccountFriends()
    {
        return sFriends;
    }

    /**
     * Test hook, also filled by the share and invite dialogs: what the account has posted, in
     * order.
     */
    public static List<ShareContent> getShared()
    {
        return sShared;
    }

    /**
     * Stands in for the SDK's own login and share screens: the screen ends at once, and its result
     * reaches the activity's onActivityResult on the main thread, as a finished screen's would.
     */
    public static void finishScreen(final Activity activity, final int requestCode, final int resultCode, final Intent data)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);

                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, requestCode, resultCode, data);
                }
                catch (Exception ex)
                {
                    throw new IllegalStateException(ex);
                }
            }
        });
    }
}
