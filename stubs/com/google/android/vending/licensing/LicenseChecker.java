// Stand-in for the Google Play licensing library (com.google.android.vending.licensing): the
// checker asks the licence server, which here always refuses (response code NOT_LICENSED), and
// answers on the main looper through respond(policy answer, server code). A public key that is
// missing or is no Base64 X.509 RSA key gives applicationError(ERROR_INVALID_PUBLIC_KEY) instead.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class LicenseChecker
{
    static final int SERVER_LICENSED = 0x0;
    static final int SERVER_NOT_LICENSED = 0x1;

    private final Policy mPolicy;
    private final PublicKey mPublicKey;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
    {
        mPolicy = policy;
        mPublicKey = decodePublicKey(encodedPublicKey);
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback)
    {
        if (mPublicKey == null)
        {
            callback.applicationError(LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY);
            return;
        }

        // Never binds the Play licensing service, nor asks the policy's allowAccess first, as the
        // library does.
        mHandler.post(new Runnable()
        {
            public void run()
            {
                // The licence server always refuses
                int serverResponse = SERVER_NOT_LICENSED;
                callback.respond(mPolicy.processServerResponse(serverResponse), serverResponse);
            }
        });
    }

    public synchronized void onDestroy()
    {
        mHandler.removeCallbacksAndMessages(null);
    }

    private static PublicKey decodePublicKey(String encodedPublicKey)
    {
        if (encodedPublicKey == null)
            return null;
        try
        {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(encodedPublicKey, Base64.DEFAULT)));
        }
        catch (Exception e)
        {
            // Null here defers the error to checkAccess; the library's constructor throws
            // IllegalArgumentException instead.
            return null;
        }
    }
}
