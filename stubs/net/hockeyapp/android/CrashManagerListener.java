// Stand-in for the HockeyApp crash-reporting SDK (net.hockeyapp.android): crash callbacks.
package net.hockeyapp.android;

public abstract class CrashManagerListener
{
    /**
     * HockeyApp's listener has more callbacks than this one.
     */
    public void onNewCrashesFound()
    {
    }
}
