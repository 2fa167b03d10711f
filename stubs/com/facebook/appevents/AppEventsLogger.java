// Stand-in for the Facebook SDK's app events logger (com.facebook.appevents.AppEventsLogger): app events are not sent anywhere by this stand-in.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger
{
    /**
     * The SDK's activateApp logs an app-activation event; this body does nothing.
     */
    public static void activateApp(Application application)
    {
    }
}
