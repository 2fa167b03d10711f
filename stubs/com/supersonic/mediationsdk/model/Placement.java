// Stand-in for the Supersonic mediation SDK (com.supersonic.mediationsdk): a rewarded-video placement and its reward.
package com.supersonic.mediationsdk.model;

public class Placement
{
    private final String mPlacementName;
    /**
     * Lacks the SDK's reward name; only the placement name and amount are kept.
     */
    private final int mRewardAmount;

    public Placement(String placementName, int rewardAmount)
    {
        mPlacementName = placementName;
        mRewardAmount = rewardAmount;
    }

    public String getPlacementName()
    {
        return mPlacementName;
    }

    public int getRewardAmount()
    {
        return mRewardAmount;
    }

    @Override
    public String toString()
    {
        return "placement name: " + mPlacementName + ", reward amount: " + mRewardAmount;
    }
}
