/*
 * Gives the social services module a native peer, plus empty hooks, so a subclass overrides only
 * the lifecycle, frame and activity-result calls it needs.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;

/**
 * Base of the social services module (sign-in to a scoring service). DCCore forwards the activity
 * lifecycle, the per-frame update and activity results; each does nothing unless a subclass needs
 * it.
 */
public abstract class DMSocialServices
{
	/**
	 * nativeInit runs in this constructor, so the native side is set up before any subclass
	 * constructor body runs.
	 */
	public DMSocialServices()
	{
		// Init native side
		nativeInit();
	}

	public void start(Activity inActivity)
	{
	}

	public void stop(Activity inActivity)
	{
	}

	public void pause(Activity inActivity)
	{
	}

	public void resume(Activity inActivity)
	{
	}

	public void destroy(Activity inActivity)
	{
	}

	public void update(Activity inActivity)
	{
	}

	public void activityResult(int inRequestCode, int inResultCode, Intent inData)
	{
	}

	// Native functions
	private native void nativeInit();
	protected native void nativeScoringSignedIn();
	protected native void nativeScoringSignedOut();
}
