// Stand-in for the Facebook SDK's app invite (com.facebook.share.model.AppInviteContent): the caller sets nothing on it.
package com.facebook.share.model;

public final class AppInviteContent extends ShareContent
{
    private AppInviteContent()
    {
    }

    public static final class Builder
    {
        public AppInviteContent build()
        {
            return new AppInviteContent();
        }
    }
}
