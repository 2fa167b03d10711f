// Stand-in for the Facebook SDK's photo post (com.facebook.share.model.SharePhotoContent).
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each added photo, null included; the SDK's builder skips a null photo.
 */
public final class SharePhotoContent extends ShareContent
{
    private final List<SharePhoto> mPhotos;

    private SharePhotoContent(Builder builder)
    {
        mPhotos = new ArrayList<SharePhoto>(builder.mPhotos);
    }

    public List<SharePhoto> getPhotos()
    {
        return mPhotos;
    }

    public static final class Builder
    {
        private final List<SharePhoto> mPhotos = new ArrayList<SharePhoto>();

        public Builder addPhoto(SharePhoto photo)
        {
            mPhotos.add(photo);
            return this;
        }

        public SharePhotoContent build()
        {
            return new SharePhotoContent(this);
        }
    }
}
