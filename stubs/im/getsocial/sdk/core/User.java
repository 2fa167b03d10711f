// Stand-in for the GetSocial SDK's user (im.getsocial.sdk.core.User): the identities the user holds.
package im.getsocial.sdk.core;

import java.util.HashMap;
import java.util.Map;

public class User
{
    // Provider → the user's ID with that provider.
    final Map<String, String> mIdentities = new HashMap<String, String>();

    User()
    {
    }

    /**
     * Test hook: the identities, by provider.
     */
    public Map<String, String> getIdentities()
    {
        return mIdentities;
    }
}
