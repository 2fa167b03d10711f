// Stand-in for the Google Play licensing library (com.google.android.vending.licensing): the
// obfuscator built from a salt, the application id and the device id. The stand-in's policy keeps
// its answer in memory only, so there is nothing to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator
{
    /**
     * Ignores its arguments; the library derives an AES key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
    }
}
