/*
 * Base class for licence checks that retries by polling. Subclasses implement doCheck and
 * getLicensingState and call doRetry to ask for another check. update, when called repeatedly,
 * runs doCheck once 5000 ms have passed since that request. finishInitialisation and destroy are
 * empty hooks for subclasses.
 */
package com.elritia.phoenix;

public abstract class DCLicensing
{
    ////////////////////////////////////////////////////////////////////////////
    // Static classes
    ////////////////////////////////////////////////////////////////////////////

    protected static final class LicensingResult
    {
        /**
         * Numbering starts at 1; DCLicensingGoogle reports these codes shifted down by one.
         */
        public static final int NOT_LICENSED = 1;
        public static final int BAD_PACKAGE_NAME = 2;
        public static final int BAD_UID = 3;
        public static final int LICENSED = 4;
        public static final int NOT_MARKET_MANAGED = 5;
        public static final int CHECK_IN_PROGRESS = 6;
        public static final int BAD_PUBLIC_KEY = 7;
        public static final int BAD_PERMISSION = 8;
        public static final int NOT_LICENSED_PIRATE = 9;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////

    private long mRetryStart = 0;

    ////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////

    // Give the device a kick to finish its own initialisation
    public void finishInitialisation()
    {
    }

    protected final void doRetry()
    {
        // A zero mRetryStart means no retry is pending; a nonzero time starts the 5000 ms wait
        // checked in update.
        mRetryStart = System.currentTimeMillis();
    }

    // Destroy and cleanup the licensing system
    public void destroy()
    {
    }

    public abstract int getLicensingState();
    protected abstract void doCheck();

    /**
     * Clears the pending time before calling doCheck, so a check that calls doRetry again
     * schedules a new wait instead of cancelling it.
     */
    public final void update()
    {
        // Check retry
        if ((mRetryStart != 0) &&
            ((System.currentTimeMillis() - mRetryStart) >= 5000))
        {
            // Reset registration
            mRetryStart = 0;

            // Do a check
            doCheck();
        }
    }

    protected native int nativePlip(int p_lvlResponse, int p_lvlError);
}
