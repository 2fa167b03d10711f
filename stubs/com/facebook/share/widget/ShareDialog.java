// Stand-in for the Facebook SDK's share dialog (com.facebook.share.widget.ShareDialog): posts as the account set with FacebookSdk.setAccount, or is cancelled when there is none.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog
{
    private static final int REQUEST_CODE = 0xFB02;
    private static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";

    private final Activity mActivity;

    public ShareDialog(Activity activity)
    {
        mActivity = activity;
    }

    /**
     * Links go through the web dialog, so they can always be shown. Photos need the Facebook app.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType)
    {
        if (contentType != SharePhotoContent.class)
        {
            return true;
        }

        try
        {
            FacebookSdk.getApplicationContext().getPackageManager().getPackageInfo(FACEBOOK_APP_PACKAGE, 0);

            return true;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            return false;
        }
    }

    public static void show(Activity activity, ShareContent content)
    {
        new ShareDialog(activity).show(content);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback)
    {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler()
        {
            @Override
            public void onActivityResult(int resultCode, Intent data)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    callback.onSuccess(new Sharer.Result());
                }
                else
                {
                    // Any other result is reported as a cancel; the SDK's dialog also calls
                    // onError on failure, which never happens here.
                    callback.onCancel();
                }
            }
        });
    }

    public void show(ShareContent content)
    {
        FacebookSdk.finishScreen(mActivity, REQUEST_CODE, post(content), null);
    }

    /**
     * Keeps the content for the set account and returns the screen's result code.
     */
    static int post(ShareContent content)
    {
        if (FacebookSdk.getAccountID() == null)
        {
            return Activity.RESULT_CANCELED;
        }

        FacebookSdk.getShared().add(content);

        return Activity.RESULT_OK;
    }
}
