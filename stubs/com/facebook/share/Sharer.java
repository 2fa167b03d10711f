// Stand-in for the Facebook SDK's sharer (com.facebook.share.Sharer): only its result type is used.
package com.facebook.share;

public interface Sharer
{
    /**
     * Empty here, with no getPostId as the SDK's Sharer.Result has.
     */
    public static class Result
    {
    }
}
