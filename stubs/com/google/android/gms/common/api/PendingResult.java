// Stand-in for Google Play services' pending result (com.google.android.gms.common.api): the
// stand-in services answer at once, so the callback gets the result as soon as it is set.
package com.google.android.gms.common.api;

public final class PendingResult<R extends Result>
{
    private final R mResult;

    public PendingResult(R result)
    {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback)
    {
        // The callback runs on the calling thread before this returns; Play services posts it to
        // the client's looper instead.
        callback.onResult(mResult);
    }
}
