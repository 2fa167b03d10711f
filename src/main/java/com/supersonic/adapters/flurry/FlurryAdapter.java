/*
 * Adapts Flurry interstitial ads to a mediation manager's rewarded-video and interstitial
 * interfaces. Both ad kinds are FlurryAdInterstitial objects: one field serves as the rewarded
 * video and another as the interstitial, and each Flurry callback is routed by comparing the
 * incoming ad with both fields. Initialization runs on the UI thread and starts the Flurry agent
 * at most once. Rewarded-video init then creates and fetches an ad at once, while interstitial
 * init only stores the ad space, so loadInterstitial must follow before anything can be shown.
 * Flurry callbacks update a RewardedVideoHelper that tracks availability and shown count, and
 * forward events to the manager listeners set through the two setters.
 */
package com.supersonic.adapters.flurry;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.supersonic.mediationsdk.AbstractAdapter;
import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.logger.SupersonicLoggerManager;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.InterstitialManagerListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoManagerListener;
import com.supersonic.mediationsdk.utils.ErrorBuilder;
import com.supersonic.mediationsdk.utils.RewardedVideoHelper;

import java.util.ArrayList;

/**
 * 
 * FlurryAdapter notification handling
 *
 */
class FlurryAdapter extends AbstractAdapter implements FlurryAdInterstitialListener {
	
	private static final String VERSION = "2.1.1";
	
	// the core SDK version reported by the adapter
	private static final String CORE_SDK_VERSION = "6.3.1";
	
	// Native Rewarded Video - FlurryRewardedVideo 
	private FlurryAdInterstitial mFlurryRewardedVideo = null;
	
	// Native Interstitial - FlurryInterstitial 
	private FlurryAdInterstitial mFlurryInterstitial = null;
	
    // Activity
    private Activity mActivity;
    
    // AdSpace
    private String mRVAdSpace;
    /**
     * Set by the "IS" branch of init; loadInterstitial builds every interstitial from it, so it
     * stays null until that UI-thread step has run.
     */
    private String mISAdSpace;
    
    // Parameters
    private Boolean mAlreadyInitiated = false;        
    
	// Rewarded Video
	private RewardedVideoManagerListener mRewardedVideoManager;
	/**
	 * Holds rewarded-video availability, the placement name and the shown count against the
	 * configured cap; the boolean results of its setters are used as notify flags for
	 * onVideoAvailabilityChanged.
	 */
	private RewardedVideoHelper mRewardedVideoHelper = new RewardedVideoHelper();		
		
	// Interstitial
	private InterstitialManagerListener mInterstitialManager;	
	
	// Configuration
	private FlurryConfig mAdapterConfig = new FlurryConfig();
	
	/**
	 * Private, so instances come only from startAdapter.
	 */
	private FlurryAdapter (String providerName, String providerUrl) {
		super (providerName, providerUrl);
	}
	
	/**
	 * Each call builds a new adapter with its own config, helper and ad objects; only the Flurry
	 * agent is process-wide.
	 */
	public static FlurryAdapter startAdapter(String providerName, String providerUrl) {		
	    return new FlurryAdapter(providerName, providerUrl);
	}
	
	@Override
    public int getMaxRVAdsPerIteration() {
        // Both per-iteration limits are read from FlurryConfig on every call.
        return mAdapterConfig.getMaxRVAdsPerIteration();
    }
	
	@Override
    public int getMaxISAdsPerIteration() {
        return mAdapterConfig.getMaxISAdsPerIteration();
    }
	
	@Override
	public String getVersion() {
	    return VERSION;
	}
	
	@Override
    public String getCoreSDKVersion() {
        return CORE_SDK_VERSION;
    }
	
    /************* Base Adapter Functions *************/ 
	@Override
	public void onResume(Activity activity) {
		// Lifecycle hooks only log; the Flurry ad objects are neither paused nor resumed here.
		log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":onResume()", 1);
	}

	@Override
	public void onPause(Activity activity) {
		log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":onPause()", 1);
	}

	@Override
	public void setAge(int age) {
		// Passed straight to FlurryAgent with no range check.
		FlurryAgent.setAge(age);		
	}

	@Override
	public void setGender(String gender) {
		// "male" maps to 1, "female" to 0 and "unknown" to -1; any other string, including null,
		// leaves the Flurry gender unchanged.
		if ("male".equals(gender)) {
			FlurryAgent.setGender((byte) 1);
		} else if ("female".equals(gender)) {
			FlurryAgent.setGender((byte) 0);
		} else if ("unknown".equals(gender)){
			FlurryAgent.setGender((byte) -1);
		}
	}
	
	@Override
	public void setMediationSegment(String segment) {
		//supersonic does nothing in this case
	}
    /************* Base Adapter Functions *************/
	
	/************* Adapter Initialization *************/
	private void init(final Activity activity, final String userId, final String type, final String apiKey, final String rvAdSpace, final String isAdSpace) {		
		// Stored before the UI-thread work so that loadInterstitial and onClose can later build
		// new ad objects with it.
		mActivity = activity;
		// All Flurry calls below are posted to the UI thread, so init returns before they run and
		// the ad spaces and rewarded-video ad are set asynchronously.
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				synchronized(mAlreadyInitiated) {
					// The agent is initialized once for both ad kinds; the apiKey and userId of
					// any later init call are not applied.
					if (!mAlreadyInitiated) {
						FlurryAgent.init(activity, apiKey);
						FlurryAgent.setUserId(userId);
						mAlreadyInitiated = true;	
					}							
					// type is "IS" or "RV" from the two public init methods; any other value would
					// only initialize the agent.
					if (type.equals("IS")) {
						mISAdSpace = isAdSpace;
						// Interstitial init counts as done once the ad space is stored; no ad is
						// fetched until loadInterstitial.
						cancelISInitTimer();
						if(mInterstitialManager != null) {
							mInterstitialManager.onInterstitialInitSuccess(FlurryAdapter.this);								
						}								
					} else if (type.equals("RV")) {
						mRVAdSpace = rvAdSpace;
						// Rewarded-video init builds the ad and fetches right away; its timer is
						// cancelled before the fetch, so the outcome is then reported through
						// onFetched or onError.
						mFlurryRewardedVideo = new FlurryAdInterstitial(activity, mRVAdSpace);
						mFlurryRewardedVideo.setListener(FlurryAdapter.this);						
						cancelRVTimer();
						mFlurryRewardedVideo.fetchAd();						
					}					
				}				
			}
		});				
	}	
	/************* Adapter Initialization *************/
	
	
	/************* Rewarded Video API *************/	
	@Override
	public void setRewardedVideoListener(RewardedVideoManagerListener listener) {
		mRewardedVideoManager = listener; 
	}
	
	@Override
	public void initRewardedVideo(final Activity activity, String appKey, final String userId) {	
		// The helper is reset and its cap reloaded from config before any fetch, so callbacks from
		// the new ad use the current limit.
		mRewardedVideoHelper.reset();
		mRewardedVideoHelper.setMaxVideo(mAdapterConfig.getMaxVideos());		
		
		//setting parameters		
		if (validateConfigBeforeInitAndCallAvailabilityChangedForInvalid(mAdapterConfig, mRewardedVideoManager).isValid()) {
			//set timer
			startRVTimer(mRewardedVideoManager);
			// Reached only when the inherited config check passed; an invalid config is reported
			// to the listener by that check and nothing is initialized.
			final String apiKey = mAdapterConfig.getRVApiKey(); 
			final String rvAdSpace = mAdapterConfig.getRVAdSpace();
			log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":init(userId:" + userId + " , apiKey:" + apiKey + " , RVadSpace:" + rvAdSpace + ")", 1);
			
			// No interstitial ad space is passed on this path, so mISAdSpace is left as it was.
			init(activity, userId, "RV", apiKey, rvAdSpace, null);
		}
	}
	
	/**
	 * The no-argument show does nothing; callers need the placement overload.
	 */
	@Override
	public void showRewardedVideo() {
	}

	@Override
	public void showRewardedVideo(final String placementName) {
		// The placement name is stored in the helper so onVideoCompleted can look up the reward
		// for it.
		log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":showRewardedVideo(placement:" + placementName + ")", 1);
	    //show Rewarded Video
		mRewardedVideoHelper.setPlacementName(placementName);
		// Stays false when the ad is displayed, because availability changes are then reported
		// from onDisplay.
		boolean notify = false;
		
        // Displays only when the rewarded-video ad exists and Flurry reports it ready; otherwise
        // availability is set false and a no-ads show failure is sent.
        if(mFlurryRewardedVideo != null && mFlurryRewardedVideo.isReady()) {
            ArrayList<String> requiredParameters = new ArrayList<String>();
            requiredParameters.add("adSpace");
            mAdapterConfig.validateOptionalKeys(requiredParameters);
            // onDisplay counts the video towards the limit set in initRewardedVideo.
            mFlurryRewardedVideo.displayAd();
        } else {
            notify = mRewardedVideoHelper.setVideoAvailability(false);
            mRewardedVideoManager.onRewardedVideoShowFail(ErrorBuilder.buildNoAdsToShowError("Rewarded Video"), this);
        }
	    
    	// The availability callback fires only when setVideoAvailability(false) returned true in
    	// the failure branch.
    	if (notify && mRewardedVideoManager != null) {
            mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(), this);
        }
	}
	
	@Override
	public synchronized boolean isRewardedVideoAvailable() {	
        // Availability is recomputed from the ad on each query and written into the helper; the
        // value returned is the helper's, not the ad's readiness directly.
        boolean isAvailable = (mFlurryRewardedVideo != null && mFlurryRewardedVideo.isReady());
        mRewardedVideoHelper.setVideoAvailability(isAvailable);
        
        isAvailable = mRewardedVideoHelper.isVideoAvailable();        
                 
        log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":isRewardedVideoAvailable():" + isAvailable, 1);
		return isAvailable;
	}
	/************* Rewarded Video API *************/
	
	
	/************* Interstitial API *************/	
	
	@Override
	public void setInterstitialListener(InterstitialManagerListener listener) {
		mInterstitialManager = listener;		
	}
	
	@Override
	public void initInterstitial(final Activity activity, String appKey, final String userId) {
		//setting parameters
		if (validateConfigBeforeInitAndCallInitFailForInvalid(mAdapterConfig, mInterstitialManager).isValid()) {
			//set timer
			startISInitTimer(mInterstitialManager);
			// Reached only when the inherited config check passed; an invalid config is reported
			// to the listener as an init failure by that check.
			final String apiKey = mAdapterConfig.getISApiKey(); 
			final String isAdSpace = mAdapterConfig.getISAdSpace();
			log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":init(userId:" + userId + " , apiKey:" + apiKey + " , ISadSpace:" + isAdSpace + ")", 1);
			
			// No rewarded-video ad space is passed here, so the rewarded-video ad is not touched
			// by interstitial init.
			init(activity, userId, "IS", apiKey, null, isAdSpace);
		}				
	}
	
	@Override
	public void loadInterstitial() {
		log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":loadInterstitial", 1);
		// The load timer starts before the fetch and is cancelled by onFetched or by a FETCH error
		// for this ad.
		startISLoadTimer(mInterstitialManager);
		// Any earlier interstitial is destroyed and replaced, so later callbacks compare against
		// the new object only.
		if (mFlurryInterstitial != null) {
			mFlurryInterstitial.destroy();	
			mFlurryInterstitial = null;
		}	
		// Needs mActivity and mISAdSpace from initInterstitial's UI-thread step.
		mFlurryInterstitial = new FlurryAdInterstitial(mActivity, mISAdSpace);
		mFlurryInterstitial.setListener(this);
		mFlurryInterstitial.fetchAd();
	}
	
	/**
	 * The no-argument show does nothing; callers need the placement overload.
	 */
	@Override
	public void showInterstitial() {
		
	}
	
	@Override
	public void showInterstitial(String placementName) {
		log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":showInterstitial(placementName:" + placementName + ")", 1);
	    //show Interstitial
        if(mFlurryInterstitial != null && mFlurryInterstitial.isReady()) {
            mFlurryInterstitial.displayAd();
        } else if (mInterstitialManager != null) {
            // With no ready interstitial, the show failure is sent only when a listener is set;
            // otherwise the call does nothing.
            mInterstitialManager.onInterstitialShowFailed(ErrorBuilder.buildNoAdsToShowError("Interstitial"), this);
        }
	}

	@Override
	public boolean isInterstitialReady() {
		// True only after a loaded interstitial is ready; onClose and a RENDER error clear the
		// field, so it is false again until the next load.
		return (mFlurryInterstitial != null && mFlurryInterstitial.isReady());
	}
	
	/************* Interstitial API *************/
	
	/*************************************** Flurry Ads Interstitial Ad Listener ***********************************************/	
	
	/**
	 * The callback that will be fired when an ad is fetched.
	 */
	@Override
	public void onFetched(FlurryAdInterstitial ad) {
		SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onFetched ; adSpace: " + ad.getAdSpace(), 1);
		
		// Callbacks are routed by comparing the ad with the current rewarded-video and
		// interstitial fields; an ad matching neither is only logged.
		if (ad.equals(mFlurryRewardedVideo)) {
			// A successful rewarded-video fetch marks video available, and the listener is told
			// only if the helper reports a change.
			if (mRewardedVideoHelper.setVideoAvailability(true)) {
			    //notify rewarded video listener
				if (mRewardedVideoManager != null) {
			          mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(), this);
				}  
			}
		} else if (ad.equals(mFlurryInterstitial)) {
			// An interstitial fetch ends the load timer before it is reported ready.
			cancelISLoadTimer();
			//notify interstitial listener
			if (mInterstitialManager != null) {
		          mInterstitialManager.onInterstitialReady(this);
			}  			
		}				
	}

	/**
	 * The callback that will be fired when an ad is rendered for the user.
	 */
	@Override
	public void onRendered(FlurryAdInterstitial ad) {
		SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onRendered ; adSpace: " + ad.getAdSpace(), 1);		
	}

	/**
	 * The callback that will be fired when an ad is shown to the user.
	 */
	@Override
	public void onDisplay(FlurryAdInterstitial ad) {
		SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onDisplay ; adSpace: " + ad.getAdSpace(), 1);	
		
		if (ad.equals(mFlurryRewardedVideo)) {
		    //update availability
			boolean notify = mRewardedVideoHelper.increaseCurrentVideo() || mRewardedVideoHelper.setVideoAvailability(false);
			//notify rewarded video listener
			if (mRewardedVideoManager != null) {	
				// Opened and start are sent on every display, and an availability change follows
				// only when notify is true.
				mRewardedVideoManager.onRewardedVideoAdOpened(this);
				mRewardedVideoManager.onVideoStart(this);		
				if(notify) {
					mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(), this);
				}
			}
		} else if (ad.equals(mFlurryInterstitial)) {
		    //notify interstitial listener
			if (mInterstitialManager != null) {
		          // One interstitial display is reported as both open and show success.
		          mInterstitialManager.onInterstitialOpen(this); 
		          mInterstitialManager.onInterstitialShowSuccess(this);
			}  			
		}	
	}
	
	
	/**
	 * The callback that will be fired when an ad is closed by the user.
	 */
	@Override
	public void onClose(FlurryAdInterstitial ad) {
		SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onClose ; adSpace: " + ad.getAdSpace(), 1);			   
		
		if (ad.equals(mFlurryRewardedVideo)) {
			//destroy the rewarded video and build new one
			if (mFlurryRewardedVideo != null) {
				mFlurryRewardedVideo.destroy();	
				mFlurryRewardedVideo = null;
			}	
			mFlurryRewardedVideo = new FlurryAdInterstitial(mActivity, mRVAdSpace);
			mFlurryRewardedVideo.setListener(this);
			mFlurryRewardedVideo.fetchAd();	
								 
			// Closed is reported after the refetch has started.
			if (mRewardedVideoManager != null) {
				mRewardedVideoManager.onRewardedVideoAdClosed(this);			
			}
		} else if (ad.equals(mFlurryInterstitial)) {
			//destroy the interstitial and notify close
			if (mFlurryInterstitial != null) {
				// The interstitial is destroyed but not refetched, so showing another needs a new
				// loadInterstitial call.
				mFlurryInterstitial.destroy();	
				mFlurryInterstitial = null;
			}	
			if (mInterstitialManager != null) {
		          mInterstitialManager.onInterstitialClose(this);
			}  
		}
	}
	
	/**
	 * The callback that will be fired when the user leaves the application.
	 */
	@Override
	public void onAppExit(FlurryAdInterstitial ad) {
		SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onAppExit ; adSpace: " + ad.getAdSpace(), 1);		
	}

	/**
	 * The callback that will be fired when an ad is clicked by the user.
	 */
	@Override
	public void onClicked(FlurryAdInterstitial ad) {
		SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onClicked ; adSpace: " + ad.getAdSpace(), 1);
		// Only interstitial clicks are forwarded; rewarded-video clicks are logged and nothing
		// more.
		if (ad.equals(mFlurryInterstitial) && mInterstitialManager != null) {
	          mInterstitialManager.onInterstitialClick(this);
		}			
	}

	/**
	 * The callback that will be fired when an ad finishes displaying a video to the user.
	 */
	@Override
	public void onVideoCompleted(FlurryAdInterstitial ad) {
		SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onVideoCompleted ; adSpace: " + ad.getAdSpace(), 1);
		if (ad.equals(mFlurryRewardedVideo)) {
			if (mRewardedVideoManager != null) {
		          // Completion sends video end, then the reward for the placement stored by
		          // showRewardedVideo.
		          mRewardedVideoManager.onVideoEnd(this);
		          Placement placement = mRewardedVideoConfig.getRewardedVideoPlacement(mRewardedVideoHelper.getPlacementName());
		          mRewardedVideoManager.onRewardedVideoAdRewarded(placement, this);
			}  
		}
	}

	/**
	 * The callback that will be fired when an ad runs into an error.
	 * 
	 * @param errorType
	 *            the stage at which the error occurred
	 * @param errorCode
	 *            the error code given for the error that occurred
	 */
	@Override
	public void onError(FlurryAdInterstitial ad, FlurryAdErrorType errorType, int errorCode) {		
		// For example, errorCode 20 gives "Ad was unfilled (20)", and an unlisted code 7 gives
		// "Unknown error (7)".
		String error = getErrorString(errorCode) + " (" + errorCode + ")";
		SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onError ; adSpace: " + ad.getAdSpace() + " ; error: " + errorType.toString() + " - " + error, 1);
				
		if (ad.equals(mFlurryRewardedVideo)) {						
			// Only FETCH errors change rewarded-video availability; other error types for that ad
			// are only logged.
			if (FlurryAdErrorType.FETCH.equals(errorType)) {								
				if (mRewardedVideoHelper.setVideoAvailability(false)) {
				      //notify rewarded video listener
					if (mRewardedVideoManager != null) {
				          mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(), this);
					}  
				}
				
			}
		} else if (ad.equals(mFlurryInterstitial)) {						
			if (FlurryAdErrorType.FETCH.equals(errorType)) {								
				// A FETCH error ends the load timer and reports a load failure with the error
				// text; the interstitial object is kept.
				cancelISLoadTimer();
				
				//notify interstitial listener
				if (mInterstitialManager != null) {			
				          mInterstitialManager.onInterstitialLoadFailed(ErrorBuilder.buildLoadFailedError(error), this);
				}  
			} else if (FlurryAdErrorType.RENDER.equals(errorType)) {
				//destroy the interstitial and notify show failure
				if (mFlurryInterstitial != null) {
					mFlurryInterstitial.destroy();	
					mFlurryInterstitial = null;
				}	
				if (mInterstitialManager != null) {		
			          mInterstitialManager.onInterstitialShowFailed(ErrorBuilder.buildShowFailedError("Interstitial", error), this);
				}  			
			}
		}
	}
	
	/**
	 * Turns a Flurry error code into text for logs and error objects; any code not listed falls to
	 * "Unknown error".
	 */
	private String getErrorString(int errorCode) {
		String error = null;		
		switch(errorCode) {
	        case 1: 
	        	error = "No network connectivity";
	            break; 
	        case 2: 
	        	error = "Missing ad controller";
	            break;
	        case 3: 
	        	error = "No context";
	            break;
	        case 4: 
	        	error = "Invalid ad unit";
	            break;
	        case 17: 
	        	error = "Ad not ready";
	            break;
	        case 18: 
	        	error = "Wrong orientation";
	            break;
	        case 19: 
	        	error = "No view group";
	            break;
	        case 20: 
	        	error = "Ad was unfilled";
	            break;
	        case 21: 
	        	error = "Incorrect class for ad space";
	            break;
	        case 22: 
	        	error = "Device locked";
	            break;
	        default: 
	        	error = "Unknown error";				
		}
		return error;
	}			
	/*************************************** Flurry Ads Interstitial Listener ***********************************************/	
}
