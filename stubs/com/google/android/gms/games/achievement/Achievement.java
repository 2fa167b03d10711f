// Stand-in for Google Play Games' achievement (com.google.android.gms.games.achievement): one
// achievement as loaded for the signed-in player.
package com.google.android.gms.games.achievement;

public final class Achievement
{
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String mAchievementId;
    private final int mType;
    private final int mCurrentSteps;
    private final int mTotalSteps;

    Achievement(String achievementId, int type, int currentSteps, int totalSteps)
    {
        mAchievementId = achievementId;
        mType = type;
        mCurrentSteps = currentSteps;
        mTotalSteps = totalSteps;
    }

    public String getAchievementId()
    {
        return mAchievementId;
    }

    public int getType()
    {
        return mType;
    }

    public int getState()
    {
        // The state is worked out from the steps, so an achievement is never hidden here. Play
        // services keeps the state itself and also has a hidden state.
        return (mCurrentSteps >= mTotalSteps) ? STATE_UNLOCKED : STATE_REVEALED;
    }

    public int getCurrentSteps()
    {
        return mCurrentSteps;
    }

    public int getTotalSteps()
    {
        return mTotalSteps;
    }
}
