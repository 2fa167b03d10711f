// Stand-in for the Supersonic mediation SDK (com.supersonic.mediationsdk): hands out the one ad service.
package com.supersonic.mediationsdk.sdk;

public class SupersonicFactory
{
    private static Supersonic sInstance = null;

    public static synchronized Supersonic getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new Supersonic();
        }

        return sInstance;
    }
}
