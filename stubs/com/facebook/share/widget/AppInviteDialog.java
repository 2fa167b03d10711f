// Stand-in for the Facebook SDK's app invite dialog (com.facebook.share.widget.AppInviteDialog): sends as the account set with FacebookSdk.setAccount, or is cancelled when there is none.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;

/**
 * Lacks the SDK's registerCallback, so no callback learns the invite's result.
 */
public class AppInviteDialog
{
    private static final int REQUEST_CODE = 0xFB03;

    /**
     * Invites fall back to the web dialog without the Facebook app, so they can always be shown.
     */
    public static boolean canShow()
    {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content)
    {
        FacebookSdk.finishScreen(activity, REQUEST_CODE, ShareDialog.post(content), null);
    }
}
