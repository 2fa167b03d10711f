// Stand-in for the GetSocial SDK's smart invite view (im.getsocial.sdk.core.UI.builder.SmartInviteViewBuilder): a plain chooser of the supported invite providers.
package im.getsocial.sdk.core.UI.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.GetSocial;

import java.util.Map;

public class SmartInviteViewBuilder
{
    private final Activity mActivity;
    private String mSubject = null;
    private String mTitle = null;
    private String mText = null;
    private Map<String, String> mReferralData = null;
    private AlertDialog mDialog = null;

    public SmartInviteViewBuilder(Activity activity)
    {
        mActivity = activity;
    }

    public SmartInviteViewBuilder setSubject(String subject)
    {
        mSubject = subject;
        return this;
    }

    public SmartInviteViewBuilder setTitle(String title)
    {
        mTitle = title;
        return this;
    }

    public SmartInviteViewBuilder setText(String text)
    {
        mText = text;
        return this;
    }

    public SmartInviteViewBuilder setReferralData(Map<String, String> referralData)
    {
        mReferralData = referralData;
        return this;
    }

    /**
     * Opens on the main thread. Picking a provider closes the view and invites through it.
     */
    public void show()
    {
        final String[] providers = GetSocial.getInstance().getSupportedInviteProviders();

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                mDialog = new AlertDialog.Builder(mActivity).setTitle(mTitle).setItems(providers, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        GetSocial.getInstance().inviteFriendsUsingProvider(providers[which], mSubject, mText, null, mReferralData);
                    }
                }).show();
            }
        });
    }

    /**
     * Returns whether the view was open.
     */
    public boolean close()
    {
        if ((mDialog == null) || !mDialog.isShowing())
        {
            return false;
        }

        mDialog.dismiss();

        return true;
    }
}
