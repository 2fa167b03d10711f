/*
 * Hosts the OpenGL ES 2.0 drawing surface, installing a context factory, a config chooser and a
 * renderer that drives DCCore on every frame. Lifecycle and focus calls are relayed to DCCore, and
 * static flags shared with the render thread decide whether frames draw and when the core's timer
 * resets. sPaused keeps pause and resume from being sent twice when lifecycle and focus changes
 * overlap. While a video plays, frames stop and stay stopped until the next surface change.
 * takeScreenshot reads pixels through the GL handle last stored by the renderer.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class PhoenixView extends GLSurfaceView {

	public PhoenixView(Context context) {
		super(context);
		setEGLContextFactory(new ContextFactory());
		setEGLConfigChooser(new ConfigChooser());
		// The context-preserving call exists only from Honeycomb on, so older devices rebuild the
		// context after a pause.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setPreserveEGLContextOnPause(true);
		setRenderer(new PhoenixView.Renderer());
	}

	/**
	 * Touches are consumed even when no core or input handler exists.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		DCCore core = DCCore.getInstance();
		if (core != null) {
			DCInput input = core.getDCInput();
			if (input != null)
				input.processTouchEvent(ev);
		}
		return true;
	}

	public void onNewIntent(Activity activity, Intent intent) {
		DCCore core = DCCore.getInstance();
		if (core != null)
			core.newIntent(activity, intent);
	}

	public void onStart(Activity activity) {
		sResetTimer = true;
		sDrawFrame = true;
		DCCore core = DCCore.getInstance();
		if (core != null)
			core.start(activity);
	}

	public void onStop(Activity activity) {
		sDrawFrame = false;
		if (DCCore.getInstance() != null)
			DCCore.getInstance().stop(activity);
	}

	/**
	 * Switching to when-dirty mode stops continuous redraws while paused; sPaused skips core.pause
	 * if a focus loss already sent it.
	 */
	public void onPause(Activity activity) {
		super.onPause();
		sDrawFrame = false;
		DCCore core = DCCore.getInstance();
		if (core != null && sPaused == false) {
			sPaused = true;
			core.pause(activity);
		}
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Raising sResetTimer makes the render thread reset the core's timer before the next frame.
	 */
	public void onResume(Activity activity) {
		super.onResume();
		sResetTimer = true;
		sDrawFrame = true;
		DCCore core = DCCore.getInstance();
		if (core != null && sPaused == true) {
			sPaused = false;
			core.resume(activity);
		}
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	public void onDestroy(Activity activity) {
		sDrawFrame = false;
		DCCore core = DCCore.getInstance();
		if (core != null)
			core.destroy(activity);
	}

	public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
		// The timer is reset only on a change from unfocused to focused; since sFocused starts
		// true, a first call with true does not reset it.
		if (sFocused != hasFocus && hasFocus == true)
			sResetTimer = true;
		sFocused = hasFocus;
		DCCore core = DCCore.getInstance();
		if (hasFocus == true) {
			if (core != null && sPaused == true) {
				sPaused = false;
				core.resume(activity);
			}
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		} else {
			if (core != null && sPaused == false) {
				sPaused = true;
				core.pause(activity);
			}
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
	}

	public Bitmap takeScreenshot() {
		DCCore core = DCCore.getInstance();
		// Buffer
		int width = core.getScreenWidth();
		int height = core.getScreenHeight();
		// Two buffers are needed because each row is written to its mirrored row, which would
		// overwrite rows not yet read if one buffer were used.
		int[] pixelBuffer = new int[width * height];
		int[] bitmapSource = new int[width * height];
		IntBuffer ib = IntBuffer.wrap(pixelBuffer);
		ib.position(0);
		// Read back, flip vertically and swap red/blue channels
		Bitmap returnValue = null;
        try {
			sGL.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
			int offset1, offset2;
			for (int i = 0; i < height; i++) {  
			    offset1 = i * width;  
			    // GL rows run from the bottom up, so with height 480 row 0 lands in row 479.
			    offset2 = (height - i - 1) * width;  
			    for (int j = 0; j < width; j++) {  
			        int texturePixel = pixelBuffer[offset1 + j];  
			        int blue = (texturePixel >> 16) & 0xff;  
			        int red = (texturePixel << 16) & 0x00ff0000;  
			        // Swaps the lowest and third bytes and keeps the other two: 0x11223344 gives
			        // blue 0x22, red 0x00440000 and kept bits 0x11003300, so the result is
			        // 0x11443322.
			        int pixel = (texturePixel & 0xff00ff00) | red | blue;  
			        bitmapSource[offset2 + j] = pixel;  
			    }  
			}
			returnValue = Bitmap.createBitmap(bitmapSource, width, height, Bitmap.Config.ARGB_8888);
		} catch (GLException e) {
			returnValue = null;
		}
		return returnValue;
	}

	private static final class Renderer implements GLSurfaceView.Renderer {
		public Renderer() {
			mDCCore = DCCore.getInstance();
		}
		/**
		 * Stores the GL handle each frame so takeScreenshot uses the current one, and resets the
		 * timer here on the render thread.
		 */
		public final void onDrawFrame(GL10 gl) {
			sGL = gl;
			if (sResetTimer == true) {
				sResetTimer = false;
				mDCCore.resetTimer();
			}
			if (sDrawFrame == true && sFocused == true) {
				// While a video is active, drawing waits until onSurfaceChanged clears
				// mWaitForContext; a waiting video result is sent before the first update after
				// that.
				if (mDCCore.isVideoActive() == true) {
					mWaitForContext = true;
				} else if (mWaitForContext == false) {
					if (mDCCore.isVideoResultWaiting() == true)
						mDCCore.sendVideoResult();
					mDCCore.surfaceUpdate();
				}
			}
		}
		public final void onSurfaceChanged(GL10 gl, int width, int height) {
			sGL = gl;
			sGL.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			mDCCore.surfaceChanged(gl, width, height);
			// Clearing the flag here lets drawing resume after a video once the surface has been
			// set up again.
			mWaitForContext = false;
		}
		public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
			sGL = gl;
			sGL.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			mDCCore.surfaceCreated(gl);
		}
		private DCCore	mDCCore = null;
		private boolean mWaitForContext = false;
	}

	private static final class ContextFactory implements GLSurfaceView.EGLContextFactory {
		public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			Log.w(TAG, "creating OpenGL ES 2.0 context");
			// Draining old errors first means the later check reports only errors from
			// eglCreateContext.
			checkEglError("Before eglCreateContext", egl);
			// EGL_CONTEXT_CLIENT_VERSION 2 requests an OpenGL ES 2.0 context.
			int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
			EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
			checkEglError("After eglCreateContext", egl);
			return context;
		}
		public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
		
		private static void checkEglError(String prompt, EGL10 egl) {
			int error;
			// Logs each pending error until eglGetError reports EGL_SUCCESS.
			while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
				Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
		}
	}

	private static final class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

		public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int[] num_config = new int[1];
			// The first query passes no array and only counts matches; the second fills an array
			// of that size.
			egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);
			int numConfigs = num_config[0];
			if (numConfigs <= 0)
				throw new IllegalArgumentException("No configs match configSpec");
			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);
			return chooseConfig(egl, display, configs);
		}
		public ConfigChooser() {
			mValue = new int[1];
		}

		/**
		 * Keeps configs with all colour channels, depth above 8, a stencil buffer and no
		 * multisampling, taking one that is at least as good as the current best on colour-bit
		 * total, depth and stencil. Ties go to the later config and the result depends on order:
		 * after 8/8/8 with depth 24, a 5/6/5 config fails because 16 < 24. Returns null if none
		 * qualifies.
		 */
		private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			EGLConfig result = null;
			int R, G, B, depth, stencil, samples, cR = 0, cG = 0, cB = 0, cZ = 0, cS = 0;
			for (EGLConfig config : configs) {
				R = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
				G = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
				B = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
				depth = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
				stencil = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
				samples = findConfigAttrib(egl, display, config, EGL10.EGL_SAMPLES);	// Anti-aliasing
				if (R > 0 && G > 0 && B > 0 && depth > 8 && stencil > 0 && samples <= 0) {
					if (cR + cG + cB <= R + G + B && cZ <= depth && cS <= stencil && samples <= 0) {
						result = config;
						cR = R;
						cG = G;
						cB = B;
						cZ = depth;
						cS = stencil;
						// Ignore samples
					}
				}
			}
			return result;
		}

		// EGL_OPENGL_ES2_BIT hardcoded for 2.0
		private static int EGL_OPENGL_ES2_BIT = 4;
		/**
		 * Asks only for at least 4 bits per colour channel and ES 2.0 rendering; chooseConfig
		 * applies the stricter rules.
		 */
		private static int[] s_configAttribs2 = 
			{
				EGL10.EGL_RED_SIZE, 4,
				EGL10.EGL_GREEN_SIZE, 4,
				EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE
			};
		private int[] mValue;

		/**
		 * mValue is reused scratch space; a failed query gives 0, which fails every size check in
		 * chooseConfig.
		 */
		private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
			if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
				return mValue[0];
			}
			return 0;
		}
	}

	private static String		TAG = "Phoenix";
	/**
	 * sDrawFrame starts false, so nothing draws before onStart or onResume; sPaused starts true,
	 * so the first resume reaches the core.
	 */
	private static boolean		sFocused = true;
	private static boolean		sDrawFrame = false;
	private static boolean		sPaused = true;
	private static boolean		sResetTimer = false;
	/**
	 * Written only by the renderer on the render thread and read by takeScreenshot; it is null
	 * until the first renderer callback.
	 */
	private static GL10			sGL = null;
}
