// Stand-in for the Google Play licensing library (com.google.android.vending.licensing), as the
// project's modified copy has it: respond(policy answer, server response code) and
// applicationError(code) instead of allow/dontAllow.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
    int ERROR_INVALID_PUBLIC_KEY = 5;

    void respond(int response, int error);

    void applicationError(int errorCode);
}
