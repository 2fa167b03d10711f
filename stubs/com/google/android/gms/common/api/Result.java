// Stand-in for Google Play services' API result (com.google.android.gms.common.api).
package com.google.android.gms.common.api;

public interface Result
{
    Status getStatus();
}
