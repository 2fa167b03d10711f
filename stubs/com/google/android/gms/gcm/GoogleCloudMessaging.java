// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm): registration gives an id made
// from the app's package and the sender ids it was given.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleCloudMessaging
{
    private final String mPackageName;

    private GoogleCloudMessaging(String packageName)
    {
        mPackageName = packageName;
    }

    public static GoogleCloudMessaging getInstance(Context context)
    {
        return new GoogleCloudMessaging(context.getPackageName());
    }

    public String register(String... senderIds) throws IOException
    {
        if (senderIds == null || senderIds.length == 0)
        {
            throw new IOException("INVALID_SENDER");
        }
        for (String senderId : senderIds)
        {
            if (senderId == null || senderId.isEmpty())
            {
                throw new IOException("INVALID_SENDER");
            }
        }
        String key = mPackageName + ":" + String.join(",", senderIds);
        // The id is made locally and is the same on every call. The real call asks the GCM server
        // and can fail with SERVICE_NOT_AVAILABLE.
        return "gcm-" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
