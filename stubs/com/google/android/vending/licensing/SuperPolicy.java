// Stand-in for the Google Play licensing library (com.google.android.vending.licensing), as the
// project's modified copy has it: a policy built from a context and an obfuscator. Only the
// server's LICENSED response code (0) gives LICENSED; every other code gives NOT_LICENSED.
package com.google.android.vending.licensing;

import android.content.Context;

public class SuperPolicy implements Policy
{
    public SuperPolicy(Context context, Obfuscator obfuscator)
    {
    }

    @Override
    public int processServerResponse(int serverResponse)
    {
        return (serverResponse == LicenseChecker.SERVER_LICENSED) ? LICENSED : NOT_LICENSED;
    }
}
