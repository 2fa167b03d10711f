/*
 * Plays a video asset full-screen above the native side of the program. playVideo copies the asset
 * to external files storage, points the view at that copy, starts playback and tells native code.
 * Playback ends on completion, on a player error or on the second tap when tapping is enabled;
 * endVideo stops the player, deletes the copy and records whether it ran to the end. That result
 * waits until finishVideo passes it to native code and clears it, while the lifecycle-named
 * methods pause and resume through mPaused, keeping the playback position.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

class PhoenixVideoView
		extends
			VideoView
		implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		           MediaPlayer.OnPreparedListener, View.OnTouchListener {
	public PhoenixVideoView(Context context) {
		super(context);
		mFilename = null;
		mCurrentPosition = 0;
		mVideoActive = false;
		mPaused = true;
		mEnableTap = false;
		mTapCount = 0;
		mVideoFinished = false;
		mComplete = false;
		setOnTouchListener(this);
		setOnPreparedListener(this);
		setOnCompletionListener(this);
		setOnErrorListener(this);
	}
	public final void playVideo(final String filename, final boolean enableTap) {
		if (mVideoActive == true)
			return;
		// The inner mVideoActive check stops a second start if another call passed the outer check
		// before this runnable ran.
		DCCore.runOnUiThread(new Runnable() { public final void run() {
			// If the copy fails, no state changes and native code never hears of a start.
			if (setupVideo(filename) == true) {
				mFilename = filename;
				mEnableTap = enableTap;
				if (mVideoActive == false) {
					getActivity().toggleVideo(true);
					requestFocus();
					start();
					mVideoActive = true;
					mTapCount = 0;
					nativeStartVideo();
				}
			}
		}});
	}
	/**
	 * Does nothing until endVideo has set mVideoFinished, so callers can call it repeatedly;
	 * mComplete is true only when onCompletion ended the video.
	 */
	public final void finishVideo() {
		if (mVideoFinished == true) {
			nativeEndVideo(mComplete);
			mVideoFinished = false;
			mComplete = false;
			mTapCount = 0;
		}
	}
	public final boolean isVideoActive() {
		return mVideoActive;
	}
	public final boolean isVideoFinished() {
		return mVideoFinished;
	}
	public final void onStart() {
		resumeVideo();
	}
	public final void onStop() {
		pauseVideo();
	}
	public final void onPause() {
		pauseVideo();
	}
	public final void onResume() {
		resumeVideo();
	}
	public final void onDestroy() {
		endVideo(false);
	}
	// Called by the activity; kept apart from View.onWindowFocusChanged(boolean)
	public final void onActivityWindowFocusChanged(boolean hasFocus) {
		if (hasFocus == true) {
			resumeVideo();
		} else if (hasFocus == false) {
			pauseVideo();
		}
	}
	/**
	 * Only ACTION_UP counts as a tap, so a tap is one press and release; the count starts at 0 on
	 * each start, and the second release ends the video as not complete. Every touch is consumed,
	 * even while tapping is off.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if ((mEnableTap == true) && ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)) {
			++mTapCount;
			if (mTapCount >= 2)
				endVideo(false);
		}
		return true;
	}
	public void onPrepared(MediaPlayer mp) {
	}
	public void onCompletion(MediaPlayer mp) {
		endVideo(true);
	}
	/**
	 * endVideo has already cleared mVideoActive, so any later completion callback finds nothing to
	 * end and the result stays not complete.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		endVideo(false);
		return false;
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Resizes the drawing surface to the view's laid-out size on every layout pass.
		SurfaceHolder sh = getHolder();
		sh.setSizeFromLayout();
	}
	// Copies the asset to external storage so the player can open it by URI
	private boolean setupVideo(String filename) {
		File outPath = null;
		OutputStream outFile = null;
		InputStream inFile = null;
		try {
			Activity activity = getActivity();
			outPath = new File(DCCore.getInstance().getApplication().getExternalFilesDir(null), filename);
			outFile = new FileOutputStream(outPath);
			inFile = activity.getAssets().open(filename);
			byte data[] = new byte[1024];
			int count;
			while ((count = inFile.read(data)) != -1)
				outFile.write(data, 0, count);
			inFile.close();
			outFile.close();
			// The URI is set only after both streams are closed, so the player opens a fully
			// written file.
			setVideoURI(Uri.fromFile(outPath));
			return true;
		} catch (Exception e) {
			// A failed copy leaves no partial file behind.
			try { if (inFile != null) inFile.close(); } catch (Exception ignored) {}
			try { if (outFile != null) outFile.close(); } catch (Exception ignored) {}
			if (outPath != null)
				outPath.delete();
		}
		return false;
	}
	private void pauseVideo() {
		// mPaused makes repeated pauses harmless; the position is saved only while a video plays,
		// e.g. 12000 ms, which resumeVideo later seeks back to.
		if (mPaused == false) {
			mPaused = true;
			if (mVideoActive == true) {
				mCurrentPosition = getCurrentPosition();
				pause();
			}
		}
	}
	private void resumeVideo() {
		// mPaused starts true, so the first onStart or onResume always takes this branch.
		if (mPaused == true) {
			mPaused = false;
			if (mVideoActive == true) {
				seekTo(mCurrentPosition);
				start();
			}
		}
	}
	private void endVideo(boolean complete) {
		// Guarded by mVideoActive, so completion, error, tap and onDestroy can overlap and only
		// the first one acts.
		if (mVideoActive == true) {
			stopPlayback();
			// Rebuilds the path setupVideo wrote from mFilename, so the copy is removed.
			File filePath = new File(DCCore.getInstance().getApplication().getExternalFilesDir(null), mFilename);
			filePath.delete();
			getActivity().toggleVideo(false);
			mVideoActive = false;
			mVideoFinished = true;
			mComplete = complete;
			mTapCount = 0;
		}
	}
	private static PhoenixActivity getActivity() {
		return (PhoenixActivity)DCCore.getInstance().getActivity();
	}
	private String		mFilename;
	private int			mCurrentPosition;
	private boolean		mVideoActive;
	private boolean		mPaused;
	private boolean		mEnableTap;
	private int			mTapCount;
	private boolean		mVideoFinished;
	private boolean		mComplete;
	private native void nativeStartVideo();
	private native void nativeEndVideo(boolean complete);
}
