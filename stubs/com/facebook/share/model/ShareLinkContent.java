// Stand-in for the Facebook SDK's link post (com.facebook.share.model.ShareLinkContent).
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent
{
    private final String mContentTitle;
    private final Uri mContentUrl;
    private final String mContentDescription;
    private final Uri mImageUrl;

    private ShareLinkContent(Builder builder)
    {
        mContentTitle = builder.mContentTitle;
        mContentUrl = builder.mContentUrl;
        mContentDescription = builder.mContentDescription;
        mImageUrl = builder.mImageUrl;
    }

    public String getContentTitle()
    {
        return mContentTitle;
    }

    public Uri getContentUrl()
    {
        return mContentUrl;
    }

    public String getContentDescription()
    {
        return mContentDescription;
    }

    public Uri getImageUrl()
    {
        return mImageUrl;
    }

    public static final class Builder
    {
        private String mContentTitle = null;
        private Uri mContentUrl = null;
        private String mContentDescription = null;
        private Uri mImageUrl = null;

        public Builder setContentTitle(String contentTitle)
        {
            mContentTitle = contentTitle;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl)
        {
            mContentUrl = contentUrl;
            return this;
        }

        public Builder setContentDescription(String contentDescription)
        {
            mContentDescription = contentDescription;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl)
        {
            mImageUrl = imageUrl;
            return this;
        }

        public ShareLinkContent build()
        {
            return new ShareLinkContent(this);
        }
    }
}
