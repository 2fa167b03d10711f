/*
 * setup must run before onStart or any sign-in call, or they throw IllegalStateException. The
 * activity forwards its onStart and the resolution's activity result here. mConnecting stops a
 * second connect while a connection or resolution is pending. mConnectOnStart marks a client that
 * connected and was not disconnected. mSignInCancelled blocks automated sign-in after a failed
 * resolution or a sign-out. Every outcome reaches the listener through notifyListener, which does
 * nothing when no listener is set.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Connects the Google Play Games client and tells its listener whether sign-in succeeded. A
 * user-initiated sign-in may resolve a failed connection through the sign-in screen (request code
 * 9001); an automated one never shows it, and gives up while the player has cancelled sign-in.
 * Once connected, the client is connected again on each start until sign-out.
 */
public final class GameServicesHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private static final String TAG = "GameServicesHelper";

	// Request code of the sign-in resolution
	private static final int RC_RESOLVE = 9001;

	public interface GameHelperListener
	{
		void onSignInFailed();
		void onSignInSucceeded();
	}

	public GoogleApiClient mGoogleApiClient = null;
	public Activity mActivity = null;

	private GameHelperListener mListener = null;
	private boolean mSetupDone = false;
	private boolean mConnecting = false;
	private boolean mUserInitiated = false;
	private boolean mConnectOnStart = false;
	private boolean mSignInCancelled = false;

	public GameServicesHelper(Activity inActivity)
	{
		mActivity = inActivity;
	}

	public void setup(GameHelperListener inListener)
	{
		mListener = inListener;
		// The helper is both the connection and the failure callback, so results arrive in
		// onConnected and onConnectionFailed.
		mGoogleApiClient = new GoogleApiClient.Builder(mActivity, this, this).build();
		mSetupDone = true;
	}

	public void onStart(Activity inActivity)
	{
		// Keeps the newest activity, because a resolution screen is started from mActivity.
		mActivity = inActivity;
		debugLog("onStart");
		assertConfigured("onStart");
		if (mConnectOnStart && !mGoogleApiClient.isConnected())
		{
			debugLog("Connecting client again after onStop.");
			// The connection's outcome reaches the listener again, as on a first sign-in.
			connect();
		}
	}

	public void debugLog(String inMessage)
	{
		Log.d(TAG, inMessage);
	}

	public void assertConfigured(String inOperation)
	{
		if (!mSetupDone)
		{
			String error = "GameServicesHelper: " + inOperation + " attempted before setup().";
			Log.e(TAG, error);
			throw new IllegalStateException(error);
		}
	}

	public void disconnect()
	{
		// Cleared first so that the next onStart does not reconnect, even when the client was not
		// connected.
		mConnectOnStart = false;
		mConnecting = false;
		if (mGoogleApiClient.isConnected())
		{
			debugLog("Disconnecting client.");
			mGoogleApiClient.disconnect();
		}
	}

	// Treats sign-in as cancelled by the player, so automated sign-ins give up until the player
	// signs in themselves.
	public void forceSignInCancellations()
	{
		mSignInCancelled = true;
	}

	public void onActivityResult(int inRequestCode, int inResponseCode)
	{
		// Results with other request codes are ignored, so the activity can pass every result
		// here.
		if (inRequestCode != RC_RESOLVE)
		{
			return;
		}
		// The retry counts as automated, so if it fails again the listener hears at once instead
		// of a second resolution screen.
		mUserInitiated = false;
		if (inResponseCode == Activity.RESULT_OK)
		{
			debugLog("Sign-in resolved, connecting again.");
			connect();
		}
		else
		{
			debugLog("Sign-in resolution ended with " + inResponseCode + "; treated as cancelled.");
			// Any result other than RESULT_OK, such as the player backing out, blocks automated
			// sign-in until a user-initiated one clears the flag.
			mSignInCancelled = true;
			mConnecting = false;
			notifyListener(false);
		}
	}

	public void beginUserInitiatedSignIn()
	{
		assertConfigured("beginUserInitiatedSignIn");
		mSignInCancelled = false;
		beginSignIn(true);
	}

	public void beginAutomatedSignIn()
	{
		assertConfigured("beginAutomatedSignIn");
		// A client that is already connected still reports success, even after a cancellation.
		if (mSignInCancelled && !mGoogleApiClient.isConnected())
		{
			debugLog("Automated sign-in skipped: the player cancelled sign-in.");
			notifyListener(false);
			return;
		}
		beginSignIn(false);
	}

	public void signOut()
	{
		assertConfigured("signOut");
		debugLog("Signing out.");
		disconnect();
		// A player who signed out is not signed in again without asking.
		mSignInCancelled = true;
	}

	@Override
	public void onConnected(Bundle inConnectionHint)
	{
		debugLog("Connected.");
		mConnecting = false;
		mConnectOnStart = true;
		mSignInCancelled = false;
		notifyListener(true);
	}

	@Override
	public void onConnectionFailed(ConnectionResult inResult)
	{
		debugLog("Connection failed: " + inResult.getErrorCode());
		// Starting a resolution leaves mConnecting true, so further sign-ins wait for
		// onActivityResult instead of connecting twice.
		if (mUserInitiated && inResult.hasResolution() && mActivity != null)
		{
			debugLog("Starting the sign-in resolution.");
			inResult.startResolutionForResult(mActivity, RC_RESOLVE);
			return;
		}
		mConnecting = false;
		notifyListener(false);
	}

	private void beginSignIn(boolean inUserInitiated)
	{
		if (mGoogleApiClient.isConnected())
		{
			// Already signed in: the listener hears success again.
			notifyListener(true);
		}
		else if (!mConnecting)
		{
			// A call made while a connection is pending is dropped without notifying; the pending
			// connection's outcome reaches the listener once.
			mUserInitiated = inUserInitiated;
			connect();
		}
	}

	private void connect()
	{
		mConnecting = true;
		mGoogleApiClient.connect();
	}

	private void notifyListener(boolean inSuccess)
	{
		if (mListener != null)
		{
			if (inSuccess)
			{
				mListener.onSignInSucceeded();
			}
			else
			{
				mListener.onSignInFailed();
			}
		}
	}
}
