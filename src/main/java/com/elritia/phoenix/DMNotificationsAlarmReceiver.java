/*
 * Handles the alarm broadcasts set up by DMNotifications and shows the carried notification at
 * once. It uses the running core's DMNotifications when there is one, so a foreground app gets the
 * data directly.
 */
package com.elritia.phoenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class DMNotificationsAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context inContext, Intent inIntent)
    {
    	if (inIntent != null)
    	{        
    		Bundle b = inIntent.getExtras();
    		if (b != null)
    		{
    			String identifier = 	b.getString("com.elritia.phoenix.DMNotifications.identifier");
    			String body = 			b.getString("com.elritia.phoenix.DMNotifications.body");
    			byte[] userdata = 		b.getByteArray("com.elritia.phoenix.DMNotifications.userdata");
    			DMNotifications notifications = null;
    			// Without a core instance a fresh DMNotifications is built; its mActive is false,
    			// so showNotificationNow posts a system notification.
    			DCCore core = DCCore.getInstance();
    			if (core != null)
    			{
    				notifications = core.getDMNotifications();
    			}
    			if (notifications == null)
    			{
    				notifications = new DMNotifications(inContext);
    			}
    			// A fired alarm is no longer pending, so the next start does not deliver it again.
    			notifications.cancelNotification(identifier);
    			notifications.showNotificationNow(identifier, body, userdata, false);
    		}
    	}
    }
}
