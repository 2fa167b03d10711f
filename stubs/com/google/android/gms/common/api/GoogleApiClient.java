// Stand-in for Google Play services' API client (com.google.android.gms.common.api): connect signs
// in the player set on the device (Games.setPlayer); with none it fails as sign-in required,
// resolved by a sign-in screen the activity starts.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

public final class GoogleApiClient
{
    public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";

    public interface ConnectionCallbacks
    {
        void onConnected(android.os.Bundle connectionHint);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private final Context mContext;
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
        {
            mContext = context;
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(mContext.getPackageName(), mCallbacks, mFailedListener);
        }
    }

    private final String mPackageName;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private Player mPlayer = null;

    private GoogleApiClient(String packageName, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
    {
        mPackageName = packageName;
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    public void connect()
    {
        // Callbacks run inside connect itself, while the real client connects in the background
        // and calls back later on the main thread.
        mPlayer = Games.getPlayer();
        if (mPlayer != null)
        {
            mCallbacks.onConnected(null);
        }
        else
        {
            mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(ACTION_SIGN_IN).putExtra("package", mPackageName)));
        }
    }

    public boolean isConnected()
    {
        return mPlayer != null;
    }

    public void disconnect()
    {
        mPlayer = null;
    }

    // The player this client signed in, or null when it is not connected.
    public Player getPlayer()
    {
        // Not on the real client, where the player comes from Games.Players.getCurrentPlayer.
        return mPlayer;
    }
}
