/*
 * Runs licence checks through the licensing library's LicenseChecker and turns its callbacks into
 * a LicensingResult code. The constructor schedules a retry at once, and finishInitialisation
 * builds the checker from the key that native getGoogleValue returns, then checks. Each response
 * that nativePlip does not accept schedules another check through DCLicensing.update, until five
 * such responses set NOT_LICENSED. Error callbacks map library error codes onto result codes, and
 * getLicensingState reports the current code shifted to start at zero.
 */
package com.elritia.phoenix;

import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.SuperPolicy;

public class DCLicensingGoogle extends DCLicensing implements LicenseCheckerCallback
{
    ////////////////////////////////////////////////////////////////////////////
    // Static variables
    ////////////////////////////////////////////////////////////////////////////

    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    ////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////

    private LicenseChecker  mChecker = null;
    /**
     * Stays CHECK_IN_PROGRESS until a response or an error arrives.
     */
    private int             mResult = LicensingResult.CHECK_IN_PROGRESS;
    /**
     * Counts responses that nativePlip did not accept.
     */
    private int             mRetryCount = 0;

    ////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////
    public DCLicensingGoogle()
    {
        // Set the initial state
        mRetryCount = 0;
        // update runs doCheck 5000 ms from now. If finishInitialisation has not built a checker by
        // then, that check reports BAD_PUBLIC_KEY.
        doRetry();
    }

    public final void finishInitialisation()
    {
        // Load the key
        PhoenixApplication l_application = DCCore.getInstance().getApplication();

        // If native code returns no key, no checker is built and later checks report
        // BAD_PUBLIC_KEY.
        String l_key = getGoogleValue();

        // Make sure we got a key back...
        if (l_key != null)
        {
            // Get the unique Android ID for the device
            String l_uniqueID = Settings.Secure.getString(l_application.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Create the obfuscator
            AESObfuscator l_obfuscator = new AESObfuscator(SALT, l_application.getPackageName(), l_uniqueID);

            // Create the policy
            Policy l_policy = new SuperPolicy(l_application, l_obfuscator);

            // Create the checker
            mChecker = new LicenseChecker(l_application, l_policy, l_key);

            // Do a check
            doCheck();
        }
    }

    // Callback from license verifier
    public final void respond(int p_lvlResponse, int p_lvlError)
    {
        // Plip this response back to the game; 2 means licensed
        if (nativePlip(p_lvlResponse, p_lvlError) == 2)
        {
            // Licensed
            mResult = LicensingResult.LICENSED;
        }
        else
        {
            // Check retry count
            ++mRetryCount;

            // The fifth non-licensed response ends the retries. Each earlier one schedules another
            // check 5000 ms later, so a device that keeps failing reaches NOT_LICENSED after five
            // responses.
            if (mRetryCount == 5)
            {
                // Failed
                mResult = LicensingResult.NOT_LICENSED;
            }
            else
            {
                doRetry();
            }
        }
    }

    // Callback from license verifier
    public final void applicationError(int p_error)
    {
        // Error codes 1 to 6 map to result codes; any other value leaves mResult unchanged.
        switch (p_error)
        {
            case 1:
                mResult = LicensingResult.BAD_PACKAGE_NAME;
                break;

            case 2:
                mResult = LicensingResult.BAD_UID;
                break;

            case 3:
                mResult = LicensingResult.NOT_MARKET_MANAGED;
                break;

            case 4:
                mResult = LicensingResult.CHECK_IN_PROGRESS;
                break;

            case 5:
                mResult = LicensingResult.BAD_PUBLIC_KEY;
                break;

            case 6:
                mResult = LicensingResult.BAD_PERMISSION;
                break;
        }
    }

    /**
     * Shifts the 1-based codes to 0-based: LICENSED (4) is reported as 3, and CHECK_IN_PROGRESS
     * (6) as 5.
     */
    public final int getLicensingState()
    {
        // Return the matching result...
        return mResult - 1;
    }

    /**
     * Declared public here although DCLicensing declares it protected. The result comes back later
     * through respond or applicationError.
     */
    public final void doCheck()
    {
        if (mChecker != null)
        {
            // Make a check
            mChecker.checkAccess(this);
        }
        else
        {
            // No checker, report a bad public key
            applicationError(5);
        }
    }

    public final void destroy()
    {
        // Clean up the checker
        if (mChecker != null)
        {
            mChecker.onDestroy();
        }
    }

    public final String getPublicKey()
    {
        return getGoogleValue();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Statics
    ////////////////////////////////////////////////////////////////////////////

    public static byte[] getSalt()
    {
        return SALT;
    }

    ////////////////////////////////////////////////////////////////////////////
    // From C
    ////////////////////////////////////////////////////////////////////////////

    private native String getGoogleValue();
}
