/*
 * Connects Google Play Games scoring to the native layer through GameServicesHelper, which is
 * created only once recheckForSupport finds the manifest app ID and available Play Services.
 * Activity lifecycle calls are forwarded to the helper, and stop disconnects its client directly.
 * Sign-in callbacks from the helper update mIsSigningIn, save the player ID in shared preferences
 * and set a flag that update later turns into nativeScoringSignedIn. update also repeats the
 * support check once at least a minute has passed since the last one.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

public final class DMSocialServicesGoogle extends DMSocialServices implements GameServicesHelper.GameHelperListener
{
	private GameServicesHelper mHelper = null;

	private DTSocialScoresGoogle mDTSocialScores = null;

	/**
	 * True from scoringSignIn until the helper reports success or failure.
	 */
	private boolean mIsSigningIn = false;

	private boolean mIsSupported = false;
	/**
	 * Last Play Services availability result; an error dialog and report are issued only when a
	 * new result differs from it.
	 */
	private int mLastConnectionResult = 0;
	/**
	 * Epoch milliseconds of the last support check, which update compares against 60000 ms.
	 */
	private long mLastCheckTime = 0;

	// Set when sign-in succeeds so that the next update notifies the native scoring handler
	private boolean mNotifySignInOnUpdate = false;

	public DMSocialServicesGoogle()
	{
		super();
		recheckForSupport();
		mDTSocialScores = new DTSocialScoresGoogle(this);
	}

	@Override
	public final void resume(Activity inActivity)
	{
		super.resume(inActivity);
		recheckForSupport();
	}

	@Override
	public final void start(Activity inActivity)
	{
		super.start(inActivity);
		if (mHelper != null) mHelper.onStart(inActivity);
	}

	@Override
	public final void stop(Activity inActivity)
	{
		super.stop(inActivity);
		if (mHelper != null)
		{
			// Disconnects only if connected, then drops the helper's activity reference.
			mHelper.debugLog("onStop");
			mHelper.assertConfigured("onStop");
			if (mHelper.mGoogleApiClient.isConnected())
			{
				mHelper.debugLog("Disconnecting client due to onStop");
				mHelper.mGoogleApiClient.disconnect();
			}
			else
			{
				mHelper.debugLog("Client already disconnected when we got onStop.");
			}
			mHelper.mActivity = null;
		}
	}

	@Override
	public final void update(Activity inActivity)
	{
		super.update(inActivity);
		// The helper's success callback only sets the flag, so native code is told on the next
		// update call.
		if (mNotifySignInOnUpdate)
		{
			mNotifySignInOnUpdate = false;
			nativeScoringSignedIn();
		}

		// Example: a last check at 10000 ms and a clock at 70000 ms give 60000, so the check runs
		// again.
		if (System.currentTimeMillis() - mLastCheckTime >= 60000L)
		{
			recheckForSupport();
		}
	}

	@Override
	public final void activityResult(int inRequestCode, int inResultCode, Intent inData)
	{
		super.activityResult(inRequestCode, inResultCode, inData);
		if (mHelper != null)
		{
			// 10001 is GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED
			if (inRequestCode == 9002 &&
				inResultCode == 10001)
			{
				// A reconnect-required result ends the connection and reports a sign-out instead
				// of passing the result to the helper.
				mHelper.disconnect();
				mHelper.forceSignInCancellations();
				nativeScoringSignedOut();
			}
			else
			{
				mHelper.onActivityResult(inRequestCode, inResultCode);
			}
		}
	}
	
	/**
	 * Returns null when there is no helper or it has no client; the IllegalStateException thrown
	 * here is caught below, so callers never see it.
	 */
	public final GoogleApiClient getClient()
	{
		try
		{
			if (mHelper != null)
			{
				if (mHelper.mGoogleApiClient == null)
				{
					throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
				}
				return mHelper.mGoogleApiClient;
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}

	private Player getCurrentPlayer()
	{
		try
		{
			GoogleApiClient gac = getClient();
			if (gac != null)
			{
				return Games.Players.getCurrentPlayer(gac);
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public final String getScoringCurentPlayerDisplayName()
	{
		Player player = getCurrentPlayer();
		return player != null ? player.getDisplayName() : "";
	}

	public final String getScoringCurrentPlayerID()
	{
		Player player = getCurrentPlayer();
		// Falls back to the ID saved at the last successful sign-in, or an empty string if none
		// was saved.
		return player != null ? player.getPlayerId() : getScoringLastPlayerID();
	}

	public final String getScoringLastPlayerID()
	{
		SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
		return prefs.getString("GameServices_LastID", "");
	}

	public final boolean isScoringSupported()
	{
		return mIsSupported;
	}

	public final boolean isScoringSignedIn()
	{
		return mHelper != null && mHelper.mGoogleApiClient != null && mHelper.mGoogleApiClient.isConnected();
	}

	public final boolean isScoringSigningIn()
	{
		return mIsSigningIn;
	}
	
	/**
	 * Does nothing, and leaves mIsSigningIn false, when no helper was ever created.
	 */
	public final void scoringSignIn(boolean inUserInitiated)
	{
		if (mHelper != null)
		{
			mIsSigningIn = true;
			if (inUserInitiated)
			{
				mHelper.beginUserInitiatedSignIn();
			}
			else
			{
				mHelper.beginAutomatedSignIn();
			}
		}
	}

	public final void scoringSignOut()
	{
		if (mHelper != null) mHelper.signOut();
	}

	public final void onSignInFailed()
	{
		mIsSigningIn = false;
	}

	/**
	 * The current player ID is read while the client is connected; the saved value is what
	 * getScoringLastPlayerID returns later while signed out.
	 */
	public final void onSignInSucceeded()
	{
		mDTSocialScores.onSignInSucceeded();
		mIsSigningIn = false;
		mNotifySignInOnUpdate = true;
		SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("GameServices_LastID", getScoringCurrentPlayerID());
		edit.apply();
	}

	/**
	 * A missing bundle or an empty APP_ID marks scoring unsupported without querying Play
	 * Services; neither branch removes a helper that already exists.
	 */
	private void recheckForSupport()
	{
		PhoenixApplication app = DCCore.getInstance().getApplication();
		Activity activity = DCCore.getInstance().getActivity();
		Bundle bundle = DCCore.getInstance().getMetadataBundle();
		if (bundle == null)
		{
			Log.e("Google Play Games", "Cannot query manifest meta-data which is required for Google Play Games integration.");
			mIsSupported = false;
			mLastCheckTime = System.currentTimeMillis();
			mLastConnectionResult = ConnectionResult.SERVICE_INVALID;
		}
		else if (bundle.getString("com.google.android.gms.games.APP_ID", "").isEmpty())
		{
			Log.e("Google Play Games", 
					"Expected a meta-data tag called \"com.google.android.gms.games.APP_ID\" " +
					"in manifest data, but could not be found; Google Play Games support will " +
					"be disabled until this is defined.");
			mIsSupported = false;
			mLastCheckTime = System.currentTimeMillis();
			mLastConnectionResult = ConnectionResult.SERVICE_INVALID;
		}
		else
		{
			int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(app);
			if (result != ConnectionResult.SUCCESS)
			{
				mIsSupported = false;
				// The dialog and error report appear only when the result changed since the
				// previous check, so the per-minute recheck does not repeat them.
				if (mLastConnectionResult != result)
				{
					GooglePlayServicesUtil.showErrorDialogFragment(result, activity, 9000);
					
					String debug_result_text = "";
					String debug_result_extra = "";
					
					switch (result)
					{
						case ConnectionResult.SERVICE_MISSING:
							debug_result_text = "ConnectionResult.SERVICE_MISSING (" + result + ")";
							debug_result_extra = "Google Play Services is missing on the device and needs installing in order for Google Play Games to work.";
							break;
						case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
							debug_result_text = "ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED (" + result + ")";
							debug_result_extra = "Google Play Services is old and an update is required before Google Play Games will work.";
							break;
						case ConnectionResult.SERVICE_DISABLED:
							debug_result_text = "ConnectionResult.SERVICE_DISABLED (" + result + ")";
							debug_result_extra = "Google Play Services has been disabled and will need re-enabling in order for Google Play Games to work.";
							break;
						case ConnectionResult.SERVICE_INVALID:
							debug_result_text = "ConnectionResult.SERVICE_INVALID (" + result + ")";
							debug_result_extra = "Google Play Services is not authentic / invalid, and will need rectifying to an authentic / valid version in order for Google Play Games to work.";
							break;
						default:
							debug_result_text = "<<UNKNOWN>> (" + result + ")";
							debug_result_extra = "Error code returned by GooglePlayServicesUtil.isGooglePlayServicesAvailable() is not known to the SDK!!";
							break;
					
					}
					
					DCCore.getInstance().sendErrorReport(debug_result_text, debug_result_extra);
				}
			}
			else
			{
				mIsSupported = true;
				// The helper is created once, with the activity current at that moment, and kept
				// across later checks.
				if (mHelper == null)
				{
					mHelper = new GameServicesHelper(activity);
					mHelper.setup(this);
				}
			}
			mLastCheckTime = System.currentTimeMillis();
			mLastConnectionResult = result;
		}
	}
}
