package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * Tracks whether another app is playing music and takes audio focus only when none is.
 */
public class DCAudio implements AudioManager.OnAudioFocusChangeListener
{
	// Member variables
	private AudioManager	mAudioManager		= null;
	private	boolean			mFirstUpdate		= true;
	/**
	 * Set on focus loss; update clears it and takes focus back once isMusicActive reports no
	 * music.
	 */
	private boolean			mUserMusicPlaying	= false;
	/**
	 * Time of the last resume call in ms, 0 meaning none pending. update runs the real resume
	 * after at least 100 ms, so it waits for update to be called.
	 */
	private long			mResumeWait			= 0;
	
	// Constructor
	public DCAudio()
	{
		// Store audio manager
		mAudioManager = (AudioManager)DCCore.getInstance().getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Set up resume wait time
		mResumeWait = 0;
	}
	
	// Audio focus callback
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
		{
			// Only a permanent loss is handled and treated as the user's music starting; transient
			// losses are ignored.
			case AudioManager.AUDIOFOCUS_LOSS:
				// Store music state
				mUserMusicPlaying = true;
				// Notify native side
				nativeUserMusicState(true);
				break;
		}
	}
	
	// Per-frame update
	public void update(Activity activity)
	{
		// Check first update state
		if (mFirstUpdate)
		{
			// Not first any longer
			mFirstUpdate = false;
			// Resume stuff
			trueResume();
		}
		// Check for resume wait state
		if ((mResumeWait != 0) && (System.currentTimeMillis() - mResumeWait >= 100))
		{
			// Clear resume wait state
			mResumeWait = 0;
			// Resume stuff
			trueResume();
		}
		// Check for stopping use of audio focus
		if (mUserMusicPlaying && !mAudioManager.isMusicActive()) 
		{
			// Clear user music playing state
			mUserMusicPlaying = false;
			// Request audio focus
			mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			// Notify native side
			nativeUserMusicState(false);
		}
	}
	
	// Pause function
	public void pause(Activity activity)
	{
		// Since we no longer need the audio focus, let it go
		mAudioManager.abandonAudioFocus(this);
		// Notify native side
		nativePause();
	}
	
	// Resume function; the actual resume happens in update after a short wait
	public void resume(Activity activity)
	{
		// Set resume wait state
		mResumeWait	= System.currentTimeMillis();
	}
	
	// Private helpers
	private void trueResume()
	{
		// Check for user audio playing
		mUserMusicPlaying = mAudioManager.isMusicActive();
		// Focus is requested only when nothing else is playing, so the user's music isn't
		// interrupted.
		if (!mUserMusicPlaying)
		{
			// Request audio focus, since user isn't playing anything
			mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		// Notify native side
		nativeUserMusicState(mUserMusicPlaying);
		nativeResume();
	}
	
	// Native functions
	private native void	nativeInit();
	private	native void	nativePause();
	private native void nativeResume();
	private native void nativeUserMusicState(boolean playing);
}
