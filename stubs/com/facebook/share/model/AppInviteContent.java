// Stand-in for the Facebook SDK's app invite (com.facebook.share.model.AppInviteContent): the app link the invite carries.
package com.facebook.share.model;

/**
 * Only the app link; the SDK's also holds a preview image URL.
 */
public final class AppInviteContent extends ShareContent
{
    private final String mApplinkUrl;

    private AppInviteContent(Builder builder)
    {
        mApplinkUrl = builder.mApplinkUrl;
    }

    public String getApplinkUrl()
    {
        return mApplinkUrl;
    }

    public static final class Builder
    {
        private String mApplinkUrl = null;

        public Builder setApplinkUrl(String applinkUrl)
        {
            mApplinkUrl = applinkUrl;
            return this;
        }

        public AppInviteContent build()
        {
            return new AppInviteContent(this);
        }
    }
}
