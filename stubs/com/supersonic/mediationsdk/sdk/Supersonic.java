// Stand-in for the Supersonic mediation SDK (com.supersonic.mediationsdk): a plain ad service that fills every request with a placeholder ad and "shows" it by firing the listeners' callbacks in order; rewards, offerwall credits and clicks come only from a test's own call.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;

import java.util.HashMap;
import java.util.Map;

public class Supersonic
{
    private static final String TAG = "Supersonic";
    private static final String DEFAULT_REWARDED_VIDEO = "DefaultRewardedVideo";
    private static final String DEFAULT_INTERSTITIAL = "DefaultInterstitial";

    // Set by a test's own call: reward per rewarded-video placement, credits earned in the
    // offerwall and not yet delivered, and whether the user clicks the next interstitial.
    private static final Map<String, Integer> sRewards = new HashMap<String, Integer>();
    private static int sPendingCredits = 0;
    private static boolean sClickNextInterstitial = false;

    // Callbacks arrive later on the main thread, as they would from the network.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoListener mRewardedVideoListener = null;
    private InterstitialListener mInterstitialListener = null;
    private OfferwallListener mOfferwallListener = null;
    private boolean mRewardedVideoAvailable = false;
    private boolean mInterstitialInited = false;
    private boolean mInterstitialLoaded = false;
    private boolean mOfferwallInited = false;
    private int mTotalCredits = 0;

    Supersonic()
    {
    }

    ////////////////////////////////////////////////////////////////////////////
    // Test hooks
    ////////////////////////////////////////////////////////////////////////////

    public static void setReward(String placementName, int amount)
    {
        sRewards.put(placementName, amount);
    }

    public static void setOfferwallCredits(int credits)
    {
        sPendingCredits += credits;
    }

    public static void clickNextInterstitial()
    {
        sClickNextInterstitial = true;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Rewarded video
    ////////////////////////////////////////////////////////////////////////////

    public void setRewardedVideoListener(RewardedVideoListener listener)
    {
        mRewardedVideoListener = listener;
    }

    public void initRewardedVideo(Activity activity, String appKey, String userId)
    {
        // Only empty values fail here and the activity is unused; the SDK also checks the key with
        // its servers.
        final SupersonicError error = checkInit(appKey, userId);

        mHandler.post(() ->
        {
            if (error != null)
            {
                mRewardedVideoListener.onRewardedVideoInitFail(error);
                return;
            }

            mRewardedVideoListener.onRewardedVideoInitSuccess();

            // The placeholder video fills at once and stays available.
            mRewardedVideoAvailable = true;
            mRewardedVideoListener.onVideoAvailabilityChanged(true);
        });
    }

    public boolean isRewardedVideoAvailable()
    {
        return mRewardedVideoAvailable;
    }

    public void showRewardedVideo()
    {
        showRewardedVideo(DEFAULT_REWARDED_VIDEO);
    }

    public void showRewardedVideo(final String placementName)
    {
        mHandler.post(() ->
        {
            if (!mRewardedVideoAvailable)
            {
                mRewardedVideoListener.onRewardedVideoShowFail(new SupersonicError(2, "No rewarded video available"));
                return;
            }

            Log.i(TAG, "Showing placeholder rewarded video: " + placementName);
            mRewardedVideoListener.onRewardedVideoAdOpened();
            mRewardedVideoListener.onVideoStart();
            mRewardedVideoListener.onVideoEnd();

            Integer amount = sRewards.get(placementName);

            if (amount != null)
            {
                mRewardedVideoListener.onRewardedVideoAdRewarded(new Placement(placementName, amount));
            }

            mRewardedVideoListener.onRewardedVideoAdClosed();
        });
    }

    ////////////////////////////////////////////////////////////////////////////
    // Interstitial
    ////////////////////////////////////////////////////////////////////////////

    public void setInterstitialListener(InterstitialListener listener)
    {
        mInterstitialListener = listener;
    }

    public void initInterstitial(Activity activity, String appKey, String userId)
    {
        final SupersonicError error = checkInit(appKey, userId);

        mHandler.post(() ->
        {
            if (error != null)
            {
                mInterstitialListener.onInterstitialInitFailed(error);
                return;
            }

            mInterstitialInited = true;
            mInterstitialListener.onInterstitialInitSuccess();
        });
    }

    public void loadInterstitial()
    {
        mHandler.post(() ->
        {
            if (!mInterstitialInited)
            {
                mInterstitialListener.onInterstitialLoadFailed(new SupersonicError(3, "Interstitial not initialised"));
                return;
            }

            mInterstitialLoaded = true;
            mInterstitialListener.onInterstitialReady();
        });
    }

    public void showInterstitial()
    {
        showInterstitial(DEFAULT_INTERSTITIAL);
    }

    public void showInterstitial(final String placementName)
    {
        mHandler.post(() ->
        {
            if (!mInterstitialLoaded)
            {
                mInterstitialListener.onInterstitialShowFailed(new SupersonicError(4, "No interstitial loaded"));
                return;
            }

            // A loaded interstitial is shown once.
            mInterstitialLoaded = false;

            Log.i(TAG, "Showing placeholder interstitial: " + placementName);
            mInterstitialListener.onInterstitialOpen();
            mInterstitialListener.onInterstitialShowSuccess();

            if (sClickNextInterstitial)
            {
                sClickNextInterstitial = false;
                mInterstitialListener.onInterstitialClick();
            }

            mInterstitialListener.onInterstitialClose();
        });
    }

    ////////////////////////////////////////////////////////////////////////////
    // Offerwall
    ////////////////////////////////////////////////////////////////////////////

    public void setOfferwallListener(OfferwallListener listener)
    {
        mOfferwallListener = listener;
    }

    public void initOfferwall(Activity activity, String appKey, String userId)
    {
        final SupersonicError error = checkInit(appKey, userId);

        mHandler.post(() ->
        {
            if (error != null)
            {
                mOfferwallListener.onOfferwallInitFail(error);
                return;
            }

            mOfferwallInited = true;
            mOfferwallListener.onOfferwallInitSuccess();
        });
    }

    public void showOfferwall()
    {
        mHandler.post(() ->
        {
            if (!mOfferwallInited)
            {
                mOfferwallListener.onOfferwallShowFail(new SupersonicError(5, "Offerwall not initialised"));
                return;
            }

            Log.i(TAG, "Showing placeholder offerwall");
            mOfferwallListener.onOfferwallOpened();
            mOfferwallListener.onOfferwallClosed();
        });
    }

    /**
     * Delivers the credits earned since the last delivery; they stay pending until the listener
     * returns true.
     */
    public void getOfferwallCredits()
    {
        mHandler.post(() ->
        {
            if (!mOfferwallInited)
            {
                mOfferwallListener.onGetOfferwallCreditsFail(new SupersonicError(5, "Offerwall not initialised"));
                return;
            }

            int credits = sPendingCredits;

            if ((credits > 0) && mOfferwallListener.onOfferwallAdCredited(credits, mTotalCredits + credits, false))
            {
                mTotalCredits += credits;
                sPendingCredits -= credits;
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////
    // Statics
    ////////////////////////////////////////////////////////////////////////////

    private static SupersonicError checkInit(String appKey, String userId)
    {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(userId))
        {
            return new SupersonicError(1, "Init failed: an app key and a user id are needed");
        }

        return null;
    }
}
