/*
 * Registers a DCCore initializer that builds a DCCoreGoogle from the activity and saved state;
 * PhoenixActivity calls doLoad reflectively before creating DCCore.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.os.Bundle;

public class PhoenixLoader
{
    static public void doLoad()
    {
        DCCore.setInitializer
        (
            new DCCore.DCCoreInitializer()
            {
                @Override public final DCCore init(Activity activity, Bundle savedInstanceState)
                {
                    return new DCCoreGoogle(activity, savedInstanceState);
                }
            }
        );
    }
}
