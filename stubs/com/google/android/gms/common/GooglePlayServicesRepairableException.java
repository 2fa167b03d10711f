// Stand-in for Google Play services' "repairable" error (com.google.android.gms.common).
package com.google.android.gms.common;

/**
 * Holds only a message; Play services' version also carries the status code and a fix intent.
 */
public final class GooglePlayServicesRepairableException extends Exception
{
    public GooglePlayServicesRepairableException(String message)
    {
        super(message);
    }
}
