// Stand-in for the Supersonic mediation SDK (com.supersonic.mediationsdk): an error passed to the listeners.
package com.supersonic.mediationsdk.logger;

public class SupersonicError
{
    /**
     * No getErrorCode or getErrorMessage here, unlike the SDK's class.
     */
    private final int mCode;
    private final String mMessage;

    public SupersonicError(int code, String message)
    {
        mCode = code;
        mMessage = message;
    }

    @Override
    public String toString()
    {
        return "errorCode:" + mCode + ", errorMessage:" + mMessage;
    }
}
