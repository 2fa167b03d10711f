// Stand-in for the Facebook SDK's callback manager (com.facebook.CallbackManager): routes activity results to the callback registered for their request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * A final class here; in the Facebook SDK CallbackManager is an interface whose Factory returns an
 * implementation.
 */
public final class CallbackManager
{
    public interface ResultHandler
    {
        public void onActivityResult(int resultCode, Intent data);
    }

    public static final class Factory
    {
        public static CallbackManager create()
        {
            return new CallbackManager();
        }
    }

    private final Map<Integer, ResultHandler> mHandlers = new HashMap<Integer, ResultHandler>();

    private CallbackManager()
    {
    }

    /**
     * A later registration for the same request code replaces the earlier one.
     */
    public void registerHandler(int requestCode, ResultHandler handler)
    {
        mHandlers.put(requestCode, handler);
    }

    /**
     * Returns false for a request code nothing registered here.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        ResultHandler handler = mHandlers.get(requestCode);

        if (handler == null)
        {
            return false;
        }

        handler.onActivityResult(resultCode, data);

        return true;
    }
}
