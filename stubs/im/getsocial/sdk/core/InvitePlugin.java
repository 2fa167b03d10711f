// Stand-in for the GetSocial SDK's invite channel plugin (im.getsocial.sdk.core): what GetSocial.registerPlugin accepts.
package im.getsocial.sdk.core;

import android.content.Context;

import java.util.Map;

public interface InvitePlugin
{
    /**
     * Whether this channel can send from this device, e.g. its app is installed.
     */
    public boolean isAvailableForDevice(Context context);

    /**
     * Sends the invite; the referral data travels with it.
     */
    public void inviteFriends(Context context, String subject, String text, Map<String, String> referralData);
}
