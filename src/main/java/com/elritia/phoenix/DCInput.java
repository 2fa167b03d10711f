/*
 * Turns Android touch events and motion-sensor readings into calls on the native engine.
 * processTouchEvent normalises each pointer to the range -1 to 1, gives it a phase and appends it
 * to the write side of a TouchSync. updateTouches flips the two sides and passes the batch just
 * made readable to nativeUpdateTouches. setupAccelerometer registers at most one of two sensor
 * listeners for the chosen AccelerometerMode, and pause, resume and closeAccelerometer unregister
 * or re-register them from that stored mode. Both sensor paths end in nativeUpdateAccelerometer
 * after the axes are remapped to the current display rotation.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Bridges Android touch and motion-sensor input into the native engine. Touches are
 * double-buffered so events can be recorded while the previous batch is handed on; TouchSync locks
 * the swap and the writes to and reset of the write side.
 */
public class DCInput
{
    ////////////////////////////////////////////////////////////////////////////
    // Defines
    ////////////////////////////////////////////////////////////////////////////

    public static final int MAX_TOUCHES = 64;

    /**
     * Chosen by ordinal in setupAccelerometer, so this order is the mode numbering callers use:
     * GRAVITY is 0 and INVALID is 3. INVALID means no sensor is wanted and makes pause and resume
     * leave the sensors alone.
     */
    public enum AccelerometerMode
    {
        GRAVITY,
        USER_ACCELERATION,
        ROLL_PITCH_YAW,
        INVALID
    };

    /**
     * Sent to the engine as its ordinal, so INVALID is 0, BEGAN 1, MOVED 2 and CANCELLED 5.
     * processTouchEvent never assigns STATIONARY.
     */
    public enum TouchPhase
    {
        INVALID,
        BEGAN,
        MOVED,
        STATIONARY,
        ENDED,
        CANCELLED
    };


    ////////////////////////////////////////////////////////////////////////////
    // Classes
    ////////////////////////////////////////////////////////////////////////////

    public class Touch
    {
        /**
         * One recorded pointer sample. TouchBuffer preallocates these and overwrites them in
         * place, and whole arrays of them go to nativeUpdateTouches.
         */
        public int   mPointerID;
        /**
         * Holds a TouchPhase ordinal, not the enum itself.
         */
        public int   mPhase;
        /**
         * processTouchEvent normalises this to -1..1 across the screen width, and mY the same way
         * across the height.
         */
        public float mX;
        public float mY;
        /**
         * Event time in milliseconds, narrowed from long to int.
         */
        public int   mTimeStamp;
    };

    /**
     * Fixed-capacity list of MAX_TOUCHES reusable Touch objects. Only the first mTouchCount
     * entries are valid; entries past that keep stale values from earlier batches.
     */
    public class TouchBuffer
    {
        public TouchBuffer()
        {
            // Everything is allocated once here, so addTouch only copies values and never
            // allocates.
            mTouches = new Touch[MAX_TOUCHES];

            for (int touchLoop = 0; touchLoop < MAX_TOUCHES; ++touchLoop)
            {
                mTouches[touchLoop] = new Touch();
            }
        }

        public void reset()
        {
            // Only the count is cleared; later addTouch calls overwrite the existing Touch
            // objects.
            mTouchCount = 0;
        }

        public void addTouch(int   p_pointerID,
                             int   p_phase,
                             float p_x,
                             float p_y,
                             int   p_timeStamp)
        {
            // Once MAX_TOUCHES touches are held, further touches are dropped without notice until
            // the next reset.
            if (mTouchCount < MAX_TOUCHES)
            {
                mTouches[mTouchCount].mPointerID = p_pointerID;
                mTouches[mTouchCount].mPhase     = p_phase;
                mTouches[mTouchCount].mX         = p_x;
                mTouches[mTouchCount].mY         = p_y;
                mTouches[mTouchCount].mTimeStamp = p_timeStamp;

                ++mTouchCount;
            }
        }

        /**
         * Number of valid leading entries in mTouches, from 0 to MAX_TOUCHES.
         */
        public int     mTouchCount;
        public Touch[] mTouches;
    };

    ////////////////////////////////////////////////////////////////////////////

    private class TouchSync
    {
        /**
         * Index of the buffer that is currently readable; the other one, (mAccessIndex + 1) & 1,
         * takes new touches. Masking with 1 keeps the index at 0 or 1 as it flips.
         */
        private int          mAccessIndex;
        private TouchBuffer  mBuffers[];

        public TouchSync()
        {
            mBuffers = new TouchBuffer[2];

            for (int bufferLoop = 0; bufferLoop < 2; ++bufferLoop)
            {
                mBuffers[bufferLoop] = new TouchBuffer();
            }

            mAccessIndex = 0;
        }

        /**
         * Clears only the write buffer, dropping touches recorded since the last swap. The read
         * buffer, already handed to the engine, is left as it is.
         */
        public void resetBuffer()
        {
            synchronized (this)
            {
                // Remove all pending changes
                mBuffers[(mAccessIndex + 1) & 1].reset();
            }
        }

        /**
         * Clears the old read buffer before flipping, so it becomes the empty write buffer while
         * the buffer that collected touches becomes readable. Example: with mAccessIndex 0, buffer
         * 0 is cleared, the index becomes 1, and buffer 1 with the new touches is read next.
         */
        public void swapBuffer()
        {
            synchronized (this)
            {
                // Reset the buffer being read to receive updates
                mBuffers[mAccessIndex].reset();
                mAccessIndex = (mAccessIndex + 1) & 1;
            }
        }

        /**
         * Not locked. The returned buffer stays readable only until the next swapBuffer, which
         * clears it.
         */
        public TouchBuffer getReadBuffer()
        {
            return mBuffers[mAccessIndex];
        }

        // Adds to the buffer that is not currently being read; locked like swapBuffer and
        // resetBuffer so a touch cannot land in a buffer being flipped or cleared
        public synchronized void addToWriteBuffer(int   p_pointerID,
                                                  int   p_phase,
                                                  float p_x,
                                                  float p_y,
                                                  int   p_timeStamp)
        {
            mBuffers[(mAccessIndex + 1) & 1].addTouch(p_pointerID,
                                                      p_phase,
                                                      p_x,
                                                      p_y,
                                                      p_timeStamp);
        }
    };

    ////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////

    private DCCore                  mDCCore;
    private SensorManager           mSensorManager;
    /**
     * Set by setupAccelerometer and reset by closeAccelerometer. It is kept so resume can register
     * the same sensor again, and the filter listener reads it on every event.
     */
    private AccelerometerMode       mAccelerometerMode;
    private Display                 mDisplay;
    /**
     * Takes vectors that are already usable, either from a dedicated sensor or forwarded by the
     * filter listener, and sends them to the engine.
     */
    private SensorEventListener     mAccelerometerListener;
    /**
     * Registered only when the dedicated sensor for the mode is missing; it filters raw
     * accelerometer data and forwards the result to mAccelerometerListener.
     */
    private SensorEventListener     mAccelerometerFilterListener;
    private TouchSync               mTouchSync;

    ////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////

    // Constructor
    public DCInput()
    {
        // Setup the Device
        PhoenixApplication l_application = DCCore.getInstance().getApplication();

        mTouchSync = new TouchSync();
        mSensorManager = (SensorManager)l_application.getSystemService(Context.SENSOR_SERVICE);
        // No sensor is registered until setupAccelerometer is called.
        mAccelerometerMode = AccelerometerMode.INVALID;

        WindowManager l_windowManager = (WindowManager) l_application.getSystemService(Context.WINDOW_SERVICE);

        // Kept so each sensor event can read the current rotation.
        mDisplay = l_windowManager.getDefaultDisplay();

        mAccelerometerListener = new SensorEventListener()
                                 {
                                     // Looked up lazily. Events are discarded until DCCore can
                                     // supply a platform, and this value is used only as that
                                     // gate.
                                     DCPlatform mDCPlatform;

                                     public void onSensorChanged(SensorEvent p_event)
                                     {
                                         // Check we have the Platform
                                         if (mDCPlatform == null)
                                         {
                                             mDCPlatform = DCCore.getInstance().getDCPlatform();

                                             if (mDCPlatform == null)
                                             {
                                                 return;
                                             }
                                         }

                                         // Adjust the values for orientation
                                         switch (mDisplay.getRotation())
                                         {
                                             // Sensor axes are turned into screen axes: at
                                             // ROTATION_0 a reading of (1, 2, 3) is sent as (-2,
                                             // 1, 3), and at ROTATION_90 as (-1, -2, 3). Z is
                                             // passed unchanged in every case.
                                             case Surface.ROTATION_0:
                                                 nativeUpdateAccelerometer(-p_event.values[1], p_event.values[0], p_event.values[2]);
                                                 break;
                                             case Surface.ROTATION_90:
                                                 nativeUpdateAccelerometer(-p_event.values[0], -p_event.values[1], p_event.values[2]);
                                                 break;
                                             case Surface.ROTATION_180:
                                                 nativeUpdateAccelerometer(p_event.values[1], -p_event.values[0], p_event.values[2]);
                                                 break;
                                             case Surface.ROTATION_270:
                                                 nativeUpdateAccelerometer(p_event.values[0], p_event.values[1], p_event.values[2]);
                                                 break;
                                             // Any other rotation value sends nothing.
                                             default:
                                                 break;
                                         }
                                     }

                                     public void onAccuracyChanged(Sensor   p_sensor,
                                                                   int      p_accuracy)
                                     {
                                         // Do nothing..
                                     }
                                 };


        mAccelerometerFilterListener = new SensorEventListener()
                                       {
                                           // Running gravity estimate. It starts at zero and is
                                           // kept across events and across re-registration of this
                                           // listener.
                                           float[] mGravity = {0.0f, 0.0f, 0.0f};

                                           public void onSensorChanged(SensorEvent p_event)
                                           {
                                               // Each step keeps 80% of the old estimate and takes
                                               // 20% of the new reading. Starting from 0 with a
                                               // steady z of 9.8, the estimate goes 1.96, 3.53,
                                               // 4.78 and approaches 9.8 over many events.
                                               final float     l_alpha = 0.8f;

                                               // Isolate the force of gravity with the low-pass
                                               // filter.
                                               mGravity[0] = l_alpha * mGravity[0] + (1 - l_alpha) * p_event.values[0];
                                               mGravity[1] = l_alpha * mGravity[1] + (1 - l_alpha) * p_event.values[1];
                                               mGravity[2] = l_alpha * mGravity[2] + (1 - l_alpha) * p_event.values[2];

                                               // Remove the gravity contribution with the high-pass filter.
                                               switch(mAccelerometerMode)
                                               {
                                                   // The event's value array is overwritten in place,
                                                   // and the same event goes to mAccelerometerListener,
                                                   // which applies the rotation remap.
                                                   case GRAVITY:
                                                   {
                                                       p_event.values[0] = mGravity[0];
                                                       p_event.values[1] = mGravity[1];
                                                       p_event.values[2] = mGravity[2];

                                                       mAccelerometerListener.onSensorChanged(p_event);
                                                   }
                                                   break;

                                                   // Raw reading minus the gravity estimate: a raw z of
                                                   // 9.8 with an estimate of 9.8 forwards 0.
                                                   case USER_ACCELERATION:
                                                   {
                                                       p_event.values[0] = p_event.values[0] - mGravity[0];
                                                       p_event.values[1] = p_event.values[1] - mGravity[1];
                                                       p_event.values[2] = p_event.values[2] - mGravity[2];

                                                       mAccelerometerListener.onSensorChanged(p_event);
                                                   }
                                                   break;

                                                   case ROLL_PITCH_YAW:
                                                   {
                                                       // TODO!
                                                   }
                                                   break;

                                                   // With INVALID nothing is forwarded.
                                                   default:
                                                   {
                                                       // Do nothing
                                                   }
                                                   break;
                                               }
                                           }

                                           public void onAccuracyChanged(Sensor   p_sensor,
                                                                         int      p_accuracy)
                                           {
                                               // Do nothing..
                                           }
                                       };

        // Initialise native
        nativeInit();
    }

    // Pause
    public void pause(Activity p_activity)
    {
        // Shutdown Accelerometer
        if (mAccelerometerMode != AccelerometerMode.INVALID)
        {
            // Both listeners are removed because setupAccelerometer may have registered either
            // one. The mode is kept so resume can restore it.
            mSensorManager.unregisterListener(mAccelerometerListener);
            mSensorManager.unregisterListener(mAccelerometerFilterListener);
        }
    }

    // Resume
    public void resume(Activity p_activity)
    {
        // Restart Accelerometer
        if (mAccelerometerMode != AccelerometerMode.INVALID)
        {
            // Sends the stored mode's ordinal back through setupAccelerometer, which picks the
            // sensor again just as it did the first time.
            setupAccelerometer(mAccelerometerMode.ordinal());
        }
    }

    // Event handling
    public void processTouchEvent(MotionEvent p_event)
    {
        // DCCore is fetched on the first event and then cached.
        if (mDCCore == null)
        {
            mDCCore = DCCore.getInstance();
        }

        // Store the screen size for reuse
        int   l_width  = mDCCore.getScreenWidth();
        int   l_height = mDCCore.getScreenHeight();

        // Dissect the Event
        int   l_actionIndex = p_event.getActionIndex();
        // Masked action without the pointer-index bits. The index comes from getActionIndex, so
        // only the pointer at that index takes the action's phase.
        int   l_action      = p_event.getActionMasked();
        // Event time in milliseconds, narrowed to int for Touch.mTimeStamp.
        int   l_timeStamp   = (int)p_event.getEventTime();
        int   l_pointerCount = p_event.getPointerCount();

        // Add the changes to the touch buffer
        for (int moveLoop = 0; moveLoop < l_pointerCount; ++moveLoop)
        {
            // Maps pixels to -1..1: with a width of 1080, x 0 gives -1, x 540 gives 0 and x 1080
            // gives 1. y runs the same way from top to bottom.
            float l_x         = (2.0f * p_event.getX(moveLoop) / l_width) - 1.0f;
            float l_y         = (2.0f * p_event.getY(moveLoop) / l_height) - 1.0f;
            int   l_pointerID = p_event.getPointerId(moveLoop);

            // Determine phase
            TouchPhase l_phase = TouchPhase.INVALID;

            // Every pointer in the event is recorded. The pointer the action refers to gets the
            // action's phase, and all the others are reported as MOVED.
            if (moveLoop == l_actionIndex)
            {
                // Masked actions not listed here leave the phase INVALID, and the touch is still
                // recorded with phase 0.
                switch(l_action)
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    {
                        l_phase = TouchPhase.BEGAN;
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    {
                        l_phase = TouchPhase.ENDED;
                    }
                    break;
                    case MotionEvent.ACTION_CANCEL:
                    {
                        l_phase = TouchPhase.CANCELLED;
                    }
                    break;
                    case MotionEvent.ACTION_MOVE:
                    {
                        l_phase = TouchPhase.MOVED;
                    }
                    break;
                }
            }
            else
            {
                l_phase = TouchPhase.MOVED;
            }

            // Goes through the TouchSync lock, so it cannot interleave with a swap or a reset.
            mTouchSync.addToWriteBuffer(l_pointerID,
                                        l_phase.ordinal(),
                                        l_x,
                                        l_y,
                                        l_timeStamp);
        }
    }

    /**
     * Each call makes everything recorded since the previous call readable and gives the writer an
     * empty buffer.
     */
    public void updateTouches()
    {
        // Swap buffers
        mTouchSync.swapBuffer();

        // Fire the touches that have occurred to the engine...
        TouchBuffer l_touchBuffer = mTouchSync.getReadBuffer();

        // An empty batch skips the native call.
        if (l_touchBuffer.mTouchCount > 0)
        {
            nativeUpdateTouches(l_touchBuffer.mTouches,
                                l_touchBuffer.mTouchCount);
        }
    }

    /**
     * Discards touches recorded but not yet swapped in, then tells the engine to clear its own
     * touch state. A batch already handed over is not recalled.
     */
    public void resetTouches()
    {
        mTouchSync.resetBuffer();

        nativeResetTouches();
    }

    // Accelerometer
    public void setupAccelerometer(int p_mode)
    {
        Sensor l_sensor = null;

        // p_mode is an AccelerometerMode ordinal from 0 to 3; any other value throws
        // ArrayIndexOutOfBoundsException. The mode is stored before the sensor lookup, so resume
        // and the filter listener see it even when no sensor is found.
        mAccelerometerMode = AccelerometerMode.values()[p_mode];

        switch (mAccelerometerMode)
        {
            case GRAVITY:
            {
                l_sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            }
            break;
            case USER_ACCELERATION:
            {
                l_sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            }
            break;
            case ROLL_PITCH_YAW:
            {
                l_sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            }
            break;
            default:
            {
                // INVALID stores the mode and returns without registering or unregistering
                // anything.
                return;
            }
        }

        // If we have the sensor, register it
        if (l_sensor != null)
        {
            // A dedicated sensor already gives the wanted quantity, so its events go straight to
            // the rotation-remapping listener.
            mSensorManager.registerListener(mAccelerometerListener,
                                            l_sensor,
                                            SensorManager.SENSOR_DELAY_FASTEST);
        }
        else
        {
            // Use the filter on the raw accelerometer
            l_sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            // If we have the sensor, register it
            if (l_sensor != null)
            {
                // Fallback: raw accelerometer data is split into gravity and user acceleration in
                // software. If neither sensor exists, nothing is registered and no accelerometer
                // values reach the engine.
                mSensorManager.registerListener(mAccelerometerFilterListener,
                                                l_sensor,
                                                SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }

    /**
     * Unregisters both listeners as pause does, then clears the mode so later pause and resume
     * calls leave the sensors alone.
     */
    public void closeAccelerometer()
    {
        mSensorManager.unregisterListener(mAccelerometerListener);
        mSensorManager.unregisterListener(mAccelerometerFilterListener);

        mAccelerometerMode = AccelerometerMode.INVALID;
    }

    private native void nativeInit();

    /**
     * Receives the whole preallocated array; only the first p_touchCount entries are current.
     */
    private native void nativeUpdateTouches(Touch[] p_touches,
                                            int     p_touchCount);

    private native void nativeResetTouches();

    /**
     * Receives screen-aligned values, already remapped for the display rotation.
     */
    private native void nativeUpdateAccelerometer(float p_x,
                                                  float p_y,
                                                  float p_z);
}
