// Stand-in for the Supersonic mediation SDK's own ad network adapter (com.supersonic.adapters.supersonicads): its settings.
package com.supersonic.adapters.supersonicads;

public class SupersonicConfig
{
    private static SupersonicConfig sConfig = null;

    private boolean mClientSideCallbacks = false;

    public static synchronized SupersonicConfig getConfigObj()
    {
        if (sConfig == null)
        {
            sConfig = new SupersonicConfig();
        }

        return sConfig;
    }

    public void setClientSideCallbacks(boolean clientSideCallbacks)
    {
        mClientSideCallbacks = clientSideCallbacks;
    }
}
