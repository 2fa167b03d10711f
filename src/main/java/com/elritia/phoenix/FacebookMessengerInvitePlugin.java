/*
 * Sends the invite as a plain-text share limited to the Messenger package, reusing
 * FacebookInvitePlugin's store link so referral data travels the same way.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import im.getsocial.sdk.core.InvitePlugin;

import java.util.Map;

/**
 * GetSocial invite channel "facebookmessenger": hands the invite to the Messenger app as shared
 * text, the invite text followed by the invite link. Offered only while Messenger is installed.
 */
public class FacebookMessengerInvitePlugin implements InvitePlugin
{
    private static final String MESSENGER_PACKAGE = "com.facebook.orca";

    @Override
    public boolean isAvailableForDevice(Context context)
    {
        try
        {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that is
            // the only case reported as unavailable.
            context.getPackageManager().getPackageInfo(MESSENGER_PACKAGE, 0);

            return true;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            return false;
        }
    }

    @Override
    public void inviteFriends(Context context, String subject, String text, Map<String, String> referralData)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        // Setting the package limits the share to Messenger, so no other app can take it.
        intent.setPackage(MESSENGER_PACKAGE);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text + " " + FacebookInvitePlugin.createInviteLink(context, referralData));

        context.startActivity(intent);
    }
}
