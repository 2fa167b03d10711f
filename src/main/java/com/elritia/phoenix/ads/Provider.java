/*
 * Every hook receives the activity on each call, so a provider needs no stored reference to it,
 * and overriding any hook is optional.
 */
package com.elritia.phoenix.ads;

import android.app.Activity;

/**
 * Base class of every ad or media provider that DMAdvertising registers by class name.
 * Subclasses need a public no-argument constructor and override only the callbacks they use;
 * the defaults do nothing and leave back presses to others.
 */
public abstract class Provider
{
    ////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////
    public Provider()
    {
    }

    public void start(Activity activity)
    {
    }

    public void stop(Activity activity)
    {
    }

    public void pause(Activity activity)
    {
    }

    public void resume(Activity activity)
    {
    }

    public void destroy(Activity activity)
    {
    }

    /**
     * Called once a frame by DMAdvertising.
     */
    public void update(Activity activity)
    {
    }

    /**
     * @return true if the provider handled the back press, which stops it reaching later providers.
     */
    public boolean backPressed()
    {
        // The default false lets the back press go on to later providers.
        return false;
    }
}
