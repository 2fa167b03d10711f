/*
 * Keeps the current activity in a field that stays null until setActivity is first called;
 * getActivity returns it unchanged.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;

/**
 * Application of a Phoenix game. It keeps the activity that is current, which DCCore hands to
 * the modules and uses to run code on the UI thread.
 */
public class PhoenixApplication extends Application
{
    private Activity mActivity = null;

    public Activity getActivity()
    {
        return mActivity;
    }

    public void setActivity(Activity activity)
    {
        mActivity = activity;
    }
}
