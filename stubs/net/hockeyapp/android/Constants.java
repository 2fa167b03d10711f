// Stand-in for the HockeyApp crash-reporting SDK (net.hockeyapp.android): where crash files live.
package net.hockeyapp.android;

import android.content.Context;

public class Constants
{
    /** Folder where the engine's crash handler leaves its dump files. */
    public static String FILES_PATH = null;

    public static void loadFromContext(Context context)
    {
        // HockeyApp also loads app and device details here.
        FILES_PATH = context.getFilesDir().getAbsolutePath();
    }
}
