// Stand-in for Google Play services' API status (com.google.android.gms.common.api): a status code,
// 0 for success.
package com.google.android.gms.common.api;

public final class Status implements Result
{
    private final int mStatusCode;

    public Status(int statusCode)
    {
        mStatusCode = statusCode;
    }

    public boolean isSuccess()
    {
        // Only 0 counts as success here; Play services also counts negative codes as success.
        return mStatusCode == 0;
    }

    public Status getStatus()
    {
        return this;
    }
}
