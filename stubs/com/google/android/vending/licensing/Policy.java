// Stand-in for the Google Play licensing library (com.google.android.vending.licensing): the policy
// turns the licence server's response code into the answer given to the callback.
package com.google.android.vending.licensing;

public interface Policy
{
    int LICENSED = 0x0100;
    /**
     * No RETRY code here, which the library's Policy also defines.
     */
    int NOT_LICENSED = 0x0231;

    int processServerResponse(int serverResponse);
}
