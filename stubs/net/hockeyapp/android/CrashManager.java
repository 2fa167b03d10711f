// Stand-in for the HockeyApp crash-reporting SDK (net.hockeyapp.android): finds the crash
// reports left since the last run, tells the listener and reports each once (to the log).
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class CrashManager
{
    public static void register(Context context, String appIdentifier, CrashManagerListener listener)
    {
        Constants.loadFromContext(context);
        File[] reports = new File(Constants.FILES_PATH).listFiles((dir, name) -> name.endsWith(".stacktrace"));
        if (reports == null || reports.length == 0)
            return;
        listener.onNewCrashesFound();
        for (File report : reports)
        {
            // Logs instead of uploading; HockeyApp sends reports to its servers, often asking
            // first.
            Log.i("HockeyApp", "Sent crash report " + report.getName() + " for " + appIdentifier);
            report.delete();
        }
    }
}
