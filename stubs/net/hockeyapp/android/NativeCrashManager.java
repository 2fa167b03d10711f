// Stand-in for the HockeyApp crash-reporting SDK (net.hockeyapp.android): turns the engine's
// dump files into crash reports that CrashManager finds.
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

import java.io.File;

public class NativeCrashManager
{
    public static void handleDumpFiles(Activity activity, String identifier)
    {
        File[] dumps = new File(Constants.FILES_PATH).listFiles((dir, name) -> name.endsWith(".dmp"));
        for (File dump : dumps == null ? new File[0] : dumps)
        {
            File report = new File(dump.getParent(), dump.getName().replace(".dmp", ".stacktrace"));
            Log.i("HockeyApp", "Crash dump " + dump.getName() + " for " + identifier + " -> " + report.getName());
            // Renamed for CrashManager; HockeyApp's version uploads each dump to its servers
            // instead.
            dump.renameTo(report);
        }
    }
}
