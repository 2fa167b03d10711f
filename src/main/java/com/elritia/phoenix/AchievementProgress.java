package com.elritia.phoenix;

import java.io.Serializable;

public final class AchievementProgress
implements Serializable
{
	// Member variables
	public int	mType		= 0;	// Achievement type
	/**
	 * Both steps start at zero; nothing here keeps mCurrentStep within mTotalStep.
	 */
	public int	mCurrentStep= 0;	// Current achievement progress
	public int	mTotalStep	= 0;	// Max achievement progress
}
