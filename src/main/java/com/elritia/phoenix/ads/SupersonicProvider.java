/*
 * Connects the Supersonic mediation SDK to native game code through JNI callbacks. The constructor
 * registers native hooks, startSession stores the app key, and start looks up the advertising id
 * on a background thread. The host then calls update repeatedly: once the id and key are both
 * known, it sets up the SDK on the UI thread and starts rewarded video, interstitial and offerwall
 * initialization. The SDK listener callbacks set per-format ready and trying flags; a later update
 * turns these into mReady, which gates every cache and show call. SDK events are forwarded to
 * native methods tagged with a location string.
 */
package com.elritia.phoenix.ads;

import android.app.Activity;
import android.util.Log;

import com.elritia.phoenix.DCCore;
import com.elritia.phoenix.DCReachability;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.supersonic.mediationsdk.integration.IntegrationHelper;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.InterstitialListener;
import com.supersonic.mediationsdk.sdk.OfferwallListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.supersonicads.sdk.agent.SupersonicAdsAdvertiserAgent;

public class SupersonicProvider extends Provider
  implements InterstitialListener, OfferwallListener, RewardedVideoListener
{
	/**
	 * Written by the background thread in start and read by update, which returns early until it
	 * is non-null; it is static, so all instances share it.
	 */
	static String sUserAID = null;
	/**
	 * Assigned during the first one-time setup in update; the show and cache methods only use it
	 * after mReady is true, and by then it has been set.
	 */
	private static Supersonic sSupersonicInstance = null;
	/**
	 * Set together with mReady; once it is true, update returns at once and never re-initializes.
	 */
	private boolean mStarted = false;
	private String mPublisherID = null;
	private boolean mReady = false;
	/**
	 * Marks that the one-time SDK setup is done, so later update passes skip it and only retry the
	 * format initializations.
	 */
	private boolean mHalfReady = false;
	/**
	 * Ready flags are set by the init success callbacks. Trying flags stop update from re-issuing
	 * an init while one is outstanding. A failure callback clears both, so the next reachable
	 * update retries that format.
	 */
	private boolean mReadyOW = false;
	private boolean mReadyRV = false;
	private boolean mReadyIS = false;
	private boolean mTryingOW = false;
	private boolean mTryingRV = false;
	private boolean mTryingIS = false;
	private DCReachability mReachability = null;
	/**
	 * Lets the anonymous Runnable in update register this provider as the listener, because this
	 * inside the Runnable refers to the Runnable itself.
	 */
	SupersonicProvider mThisClass;
	private com.supersonic.mediationsdk.model.Placement mPlacement;
	private final String TAG = "SuperSonicAds";

    public SupersonicProvider()
    {
		Log.d(TAG,"SupersonicProvider 1");
		// Registers the native side for interstitial and rewarded-video callbacks before any SDK
		// event can arrive.
		nativeInitForInterstitial();
		Log.d(TAG,"SupersonicProvider 2");
		nativeInitForRewardedVideo();
		Log.d(TAG,"SupersonicProvider 3");
		mThisClass = this;
	}
	
	public void startSession(String appHash)
	{
		mPublisherID = appHash;
	}

	/**
	 * Returns false until mReady. Otherwise it only requests a load, and the outcome arrives later
	 * through onInterstitialReady or onInterstitialLoadFailed.
	 */
	public boolean cacheInterstitial() 
	{
		if (!mReady)
		{
			return false;
		}
		
		sSupersonicInstance.loadInterstitial();
		
		return true;
	}
	
	/**
	 * The location id is not used; this behaves exactly like cacheInterstitial.
	 */
	public boolean cacheNamedInterstitial(String locationID)
	{
		if (!mReady)
		{
			return false;
		}
		
		sSupersonicInstance.loadInterstitial();
		
		return true;
	}
		
	public void showInterstitial()
	{
		if (!mReady)
		{
			return;
		}
			
		final Runnable runnableCode = new Runnable()
		{
			@Override
			public final void run()
			{
				sSupersonicInstance.showInterstitial();
			}
		};
		
		// The SDK show call is posted to the UI thread through DCCore instead of running on the
		// caller's thread.
		DCCore.runOnUiThread(runnableCode);
	}

	public void showNamedInterstitial(String locationID)
	{
		if (!mReady)
		{
			return;
		}
		
		final String theLocationID = locationID;
			
		final Runnable runnableCode = new Runnable()
		{
			@Override
			public final void run()
			{
				sSupersonicInstance.showInterstitial(theLocationID);
			}
		};
		
		DCCore.runOnUiThread(runnableCode);
	}

	/**
	 * Always returns true without loading anything; availability is reported through
	 * onVideoAvailabilityChanged instead.
	 */
	public boolean cacheRewardedVideo()
	{
		return true;
	}
	
	public boolean cacheNamedRewardedVideo(String locationID)
	{
		return true;
	}

	public boolean isInited()
	{
		return mReady;
	}
	
	public void showOfferWall()
	{
		if (!mReady)
		{
			return;
		}
			
		final Runnable runnableCode = new Runnable()
		{
			@Override
			public final void run()
			{
				// Requests a credit check before opening the wall; any credits arrive through
				// onOfferwallAdCredited.
				sSupersonicInstance.getOfferwallCredits();
				sSupersonicInstance.showOfferwall();
			}
		};
		
		DCCore.runOnUiThread(runnableCode);
	}

	public void showRewardedVideo()
	{
		if (!mReady)
		{
			return;
		}
			
		final Runnable runnableCode = new Runnable()
		{
			@Override
			public final void run()
			{
				// Availability is checked when the Runnable runs. If no video is available,
				// nothing is shown and no native callback fires.
				if (sSupersonicInstance.isRewardedVideoAvailable())
				{
					sSupersonicInstance.showRewardedVideo();
				}
			}
		};
		
		DCCore.runOnUiThread(runnableCode);
	}

	public void showNamedRewardedVideo(String locationID)
	{
		if (!mReady)
		{
			return;
		}
		
		final String theLocationID = locationID;
		
		final Runnable runnableCode = new Runnable()
		{
			@Override
			public final void run()
			{
				if (sSupersonicInstance.isRewardedVideoAvailable())
				{
					sSupersonicInstance.showRewardedVideo(theLocationID);
				}
			}
		};
		
		DCCore.runOnUiThread(runnableCode);
	}

	/**
	 * Only starts the advertising-id lookup; SDK initialization is deferred to update.
	 */
	public void start(Activity theActivity)
	{
		final Activity theActivity1 = theActivity;
		
		Log.d(TAG,"SupersonicProvider::start 1");
		
		// The advertising id lookup blocks, so it runs off the main thread.
		new Thread(new Runnable()
		{
			public void run()
			{
				  try {
					  AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(theActivity1);
					  sUserAID = idInfo.getId();
				  } catch (Exception e) {
					  Log.e("Ads", "Failed: " + e);
				  }
				  catch (java.lang.Error e2)
				  {
					  Log.e("Ads", "Failed: " + e2);
				  }
			}
		}).start();
	}
	
	public void stop(Activity theActivity)
	{
		
	}

	public void pause(Activity theActivity)
	{
		
	}

	public void resume(Activity theActivity)
	{
		
	}

	public void destroy(Activity theActivity)
	{
		
	}

	public boolean backPressed()
	{
		return false;
	}

	/**
	 * Designed to be called repeatedly. Each call returns early until the id, the activity and the
	 * publisher key are all present; the real work runs on the activity's UI thread.
	 */
	public void update(Activity theActivity)
	{
		final Activity theActivity1 = theActivity;
		// Takes one snapshot of the shared id, so the null check and the init calls use the same
		// value.
		final String theUserID = sUserAID;
		
		if (theUserID == null)
		{
			return;
		}
		
		if (mStarted)
		{
			return;
		}

		if (theActivity == null)
		{
			return;
		}

		if (mPublisherID == null)
		{
			return;
		}

		theActivity1.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (!mHalfReady)
				{
					sSupersonicInstance = SupersonicFactory.getInstance();
					
					SupersonicAdsAdvertiserAgent advertierAgent = SupersonicAdsAdvertiserAgent.getInstance();
					
		            advertierAgent.reportAppStarted(theActivity1);

					Log.d(TAG,"SupersonicProvider::update 1");
	
					SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
					
					Log.d(TAG,"SupersonicProvider::update 4");
	
					IntegrationHelper.validateIntegration(theActivity1);
	
					mHalfReady = true;
				}
	
	            // Created lazily; format initializations are only attempted while the network is
	            // reachable.
	            if (mReachability == null)
	            {
	            	mReachability = new DCReachability();
	            }
	    
				if (!mReady && mReachability.isReachable())
				{
					Log.d(TAG,"SupersonicProvider::update 2");
							
					// mReady becomes true only on a pass after all three inits have succeeded. For
					// example, if rewarded video and interstitial succeed but the offerwall fails,
					// the offerwall flags are cleared. The next reachable pass re-inits only the
					// offerwall, and a pass after its success sets mReady.
					if (mReadyIS && mReadyOW && mReadyRV)
					{
						mReady = true;
						mStarted = true;
					}
					else
					{
						if (!mTryingRV && !mReadyRV)
						{
							Log.d(TAG,"SupersonicProvider::update 2a");
							
							sSupersonicInstance.setRewardedVideoListener(mThisClass);
							
							sSupersonicInstance.initRewardedVideo(theActivity1, mPublisherID, theUserID);
							
							mTryingRV = true;
						}
							
						if (!mTryingIS && !mReadyIS)
						{
							Log.d(TAG,"SupersonicProvider::update 2b");
	
							sSupersonicInstance.setInterstitialListener(mThisClass);
							sSupersonicInstance.initInterstitial(theActivity1, mPublisherID, theUserID);
							
							mTryingIS = true;
						}
						
						if (!mTryingOW && !mReadyOW)
						{
							Log.d(TAG,"SupersonicProvider::update 2c");
	
							sSupersonicInstance.setOfferwallListener(mThisClass);
							sSupersonicInstance.initOfferwall(theActivity1, mPublisherID, theUserID);
							
							mTryingOW = true;
						}
					}
				}
			}
		});
	}
	
	@Override
	public void onRewardedVideoInitSuccess()
	{
		Log.d(TAG, "onRewardedVideoInitSuccess");
		
		mReadyRV = true;
		mTryingRV = false;
	}
	
	@Override
	public void onRewardedVideoInitFail(SupersonicError error)
	{
		Log.d(TAG, "onRewardedVideoInitFail " + error);
		
		// Clearing mTryingRV lets the next update pass call initRewardedVideo again.
		mReadyRV = false;
		mTryingRV = false;
	}
	
	@Override
	public void onRewardedVideoAdOpened()
	{
		Log.d(TAG, "onRewardedVideoAdOpened");
		
		nativeShowedRewardedVideo("DefaultRewardedVideo");
	}
	
	@Override
	public void onRewardedVideoAdClosed()
	{
		Log.d(TAG, "onRewardedVideoAdClosed");
		
		// A close is reported to native code as a dismiss followed by a close, in that order.
		nativeDismissedRewardedVideo("DefaultRewardedVideo");
		
		nativeClosedRewardedVideo("DefaultRewardedVideo");
	}
	
	@Override
	public void onVideoAvailabilityChanged(boolean available)
	{
		Log.d(TAG, "onVideoAvailabilityChanged " + available);
		
		// Maps SDK availability onto the native cached and failed-load callbacks for the default
		// rewarded-video location.
		if (available)
		{
			nativeCachedRewardedVideo("DefaultRewardedVideo");
		}
		else
		{
			nativeFailedLoadRewardedVideo("DefaultRewardedVideo");
		}
	}
	
	@Override
	public void onVideoStart()
	{
		Log.d(TAG, "onVideoStart");
	}
	
	@Override
	public void onVideoEnd()
	{
		Log.d(TAG, "onVideoEnd");
	}
	
	@Override
	public void onRewardedVideoAdRewarded(Placement placement)
	{
		Log.d(TAG, "onRewardedVideoAdRewarded " + placement);
		
		mPlacement = placement;
		
		// The native reward uses the placement's own name and reward amount, not the default
		// location string.
		nativeCompletedRewardedVideo(placement.getPlacementName(), placement.getRewardAmount());
	}
	
	@Override
	public void onRewardedVideoShowFail(SupersonicError error)
	{
		Log.d(TAG, "onRewardedVideoShowFail " + error);
		
		// A show failure is reported only as a close, so native code stops waiting for the video.
		nativeClosedRewardedVideo("DefaultRewardedVideo");
	}

	@Override
	public void onInterstitialInitSuccess()
	{
		Log.d(TAG, "onInterstitialInitSuccess");
		
		mReadyIS = true;
		mTryingIS = false;
	}
	
	@Override
	public void onInterstitialInitFailed(SupersonicError error)
	{
		Log.d(TAG, "onInterstitialInitFail " + error);
		
		mReadyIS = false;
		mTryingIS = false;
	}

	@Override
	public void onInterstitialReady()
	{
		Log.d(TAG, "onInterstitialReady");
		
		// Interstitial events always pass an empty location id, whichever location was requested.
		nativeCachedInterstitial("");
	}

	@Override
	public void onInterstitialLoadFailed(SupersonicError error)
	{
		Log.d(TAG, "onInterstitialLoadFailed " + error);
		
		nativeFailedLoadInterstitial("");
	}

	@Override
	public void onInterstitialOpen()
	{
		Log.d(TAG, "onInterstitialOpen");
		
		nativeShowedInterstitial("");
	}

	@Override
	public void onInterstitialClose()
	{
		Log.d(TAG, "onInterstitialAdClosed");
		
		nativeDismissedInterstitial("");
		
		nativeClosedInterstitial("");
	}
	
	@Override
	public void onInterstitialShowSuccess()
	{
		// Don't need to do anything;
		
		Log.d(TAG, "onInterstitialShowSuccess");
	}
	
	@Override
	public void onInterstitialShowFailed(SupersonicError error)
	{
		Log.d(TAG, "onInterstitialShowFail " + error);
		
		nativeClosedInterstitial("");
	}

	@Override
	public void onInterstitialClick()
	{
		Log.d(TAG, "onInterstitialAdClicked");
		
		nativeClickedInterstitial("");
	}

	@Override
	public void onOfferwallInitSuccess()
	{
		mReadyOW = true;
		mTryingOW = false;
		
		// Checks for pending offerwall credits as soon as the offerwall is initialized.
		sSupersonicInstance.getOfferwallCredits();
	}
	
	@Override
	public void onOfferwallInitFail(SupersonicError error)
	{
		mReadyOW = false;
		mTryingOW = false;
	}
	
	@Override
	public void onOfferwallOpened()
	{
		sSupersonicInstance.getOfferwallCredits();
		
		// Offerwall events reuse the rewarded-video native callbacks under the location
		// DefaultOfferWall.
		nativeShowedRewardedVideo("DefaultOfferWall");
	}

	@Override
	public void onOfferwallShowFail(SupersonicError error)
	{
        nativeDismissedRewardedVideo("DefaultOfferWall");
        nativeClosedRewardedVideo("DefaultOfferWall");
	}

	@Override
	public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag)
	{
		int value;
		
		// Picks the amount to report. For example, with credits 5, totalCredits 40 and the flag
		// true, 40 is passed to native code; with the flag false, 5 is passed.
		if (totalCreditsFlag)
		{
			value = totalCredits;
		}
		else
		{
			value = credits;
		}
		
		nativeCompletedRewardedVideo("DefaultOfferWall", value);

		// Returning true tells the SDK the credits were accepted.
		return true;
	}

	@Override
	public void onGetOfferwallCreditsFail(SupersonicError error)
	{
	}
	
	public void onOfferwallClosed()
	{
		// Checks credits again after the wall closes, then reports dismiss and close as the
		// rewarded-video path does.
		sSupersonicInstance.getOfferwallCredits();

        nativeDismissedRewardedVideo("DefaultOfferWall");
        nativeClosedRewardedVideo("DefaultOfferWall");
    }

    /**
     * These are implemented in native code; every SDK event above ends in one of these calls.
     */
    private native void nativeCachedInterstitial(String locationID);
    private native void nativeCachedRewardedVideo(String locationID);
    private native void nativeClickedInterstitial(String locationID);
    private native void nativeClickedRewardedVideo(String locationID);
    private native void nativeClosedInterstitial(String locationID);
    private native void nativeClosedRewardedVideo(String locationID);
    private native void nativeCompletedRewardedVideo(String locationID, int coinCount);
    private native void nativeDismissedInterstitial(String locationID);
    private native void nativeDismissedRewardedVideo(String locationID);
    private native void nativeFailedLoadInterstitial(String locationID);
    private native void nativeFailedLoadRewardedVideo(String locationID);
    private native void nativeInitForInterstitial();
    private native void nativeInitForRewardedVideo();
    private native void nativeShowedInterstitial(String locationID);
    private native void nativeShowedRewardedVideo(String locationID);
    private native void nativeStartRewardedVideo(String locationID);
}
