/*
 * Registers each scores module with native code when it is constructed; native code then reports
 * leaderboard tables back through the callback.
 */
package com.elritia.phoenix;

/**
 * Base of the achievements and leaderboards module; hands itself to native code, which calls the
 * subclass's methods and receives leaderboard tables through nativeLeaderboardTableCallback.
 */
public abstract class DTSocialScores
{
	/**
	 * Runs before the subclass constructor body.
	 */
	public DTSocialScores()
	{
		// Init native side
		nativeInit();
	}

	// Native functions
	private native void nativeInit();
	/**
	 * The arrays are parallel (one entry per row), or all null when the table could not be loaded.
	 */
	protected native void nativeLeaderboardTableCallback(int requestID, String[] userNames, long[] ranks, long[] scores);
}
