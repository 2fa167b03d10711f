/*
 * Builds a Play Store link that carries the invite's referral data as an install referrer, and
 * shares it as a Facebook link post; the Messenger channel reuses the same link builder. The share
 * result comes back through the CallbackManager passed in, so the callback runs only when the
 * activity forwards its activity results to that manager, and the callback only logs.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import im.getsocial.sdk.core.InvitePlugin;

import java.util.Map;

/**
 * GetSocial invite channel "facebook": posts the invite through Facebook's share dialog as a link
 * post, with the subject as its title and the text as its description.
 */
public class FacebookInvitePlugin implements InvitePlugin
{
    private Activity mActivity = null;
    private CallbackManager mCallbackManager = null;

    public FacebookInvitePlugin(Activity activity, CallbackManager callbackManager)
    {
        mActivity = activity;
        mCallbackManager = callbackManager;
    }

    /**
     * The link an invite carries: the game's store page, with the referral data as the install
     * referrer that the store hands to the game once installed.
     */
    static Uri createInviteLink(Context context, Map<String, String> referralData)
    {
        // Each referral entry becomes one query parameter of a scratch URI, whose encoded query is
        // the referrer string. For example, {a=1, b=2} gives a=1&b=2, in the map's iteration
        // order. That string is encoded again as the referrer parameter, giving
        // ...details?id=<package>&referrer=a%3D1%26b%3D2.
        Uri.Builder referrer = new Uri.Builder();

        for (Map.Entry<String, String> entry : referralData.entrySet())
        {
            referrer.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        return Uri.parse("https://play.google.com/store/apps/details").buildUpon()
            .appendQueryParameter("id", context.getPackageName())
            .appendQueryParameter("referrer", referrer.build().getEncodedQuery())
            .build();
    }

    @Override
    public boolean isAvailableForDevice(Context context)
    {
        return ShareDialog.canShow(ShareLinkContent.class);
    }

    @Override
    public void inviteFriends(Context context, String subject, String text, Map<String, String> referralData)
    {
        // The Context argument is not used; both the link and the dialog are built from the stored
        // activity.
        ShareLinkContent content = new ShareLinkContent.Builder()
            .setContentTitle(subject)
            .setContentDescription(text)
            .setContentUrl(createInviteLink(mActivity, referralData))
            .build();

        // A new dialog is made for each invite, and each registers the same callback on the shared
        // manager.
        ShareDialog shareDialog = new ShareDialog(mActivity);

        shareDialog.registerCallback(mCallbackManager, mShareCallback);
        shareDialog.show(content);
    }

    private FacebookCallback<Sharer.Result> mShareCallback = new FacebookCallback<Sharer.Result>()
    {
        @Override
        public void onSuccess(Sharer.Result result)
        {
            Log.d("GetSocial", "Facebook invite sent");
        }

        @Override
        public void onCancel()
        {
            Log.d("GetSocial", "Facebook invite cancelled");
        }

        @Override
        public void onError(FacebookException error)
        {
            Log.e("GetSocial", "Facebook invite failed", error);
        }
    };
}
