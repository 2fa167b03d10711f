/*
 * Schedules, shows, cancels and persists local notifications, and hands them to native code
 * through nativeReceiveLocalNotification. Scheduled entries live in the mNotifications map keyed
 * by identifier, and the whole map is rewritten to the private file pending.not after each change.
 * The constructor reads that file back, delivers overdue entries to native code and re-arms alarms
 * for the rest. Alarms fire DMNotificationsAlarmReceiver, which calls showNotificationNow. While
 * mActive is set (between resume and pause) the data goes straight to native code; otherwise a
 * system notification is posted whose tap relaunches the configured activity with the identifier
 * and user data as extras. processBundle reads those extras, and processStartup delivers them once
 * resume runs.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Class for handling notifications
 */
public class DMNotifications
{
	/**
	 * Serializable record of one scheduled notification; mDesiredTime is in milliseconds since the
	 * Unix epoch. mPendingIntent is transient, so entries read back from pending.not have it null
	 * until showNotificationAtUnixTime builds a new alarm.
	 */
	private static final class StoredNotification implements Serializable
	{
		public long mDesiredTime = 	0;
		public String mBody = 		null;
		public byte[] mUserData = 	null;

		public transient PendingIntent mPendingIntent = null;
	}
	
	private native void nativeInit();
	private native void nativeReceiveLocalNotification(String identifier, byte[] userData, int userDataSize);
	
	/**
	 * Scheduled notifications by identifier; only these are persisted and re-armed on the next
	 * start, while showNotificationNow never adds to it.
	 */
	private Map<String, StoredNotification> mNotifications = 			null;
	private Context mContext = 											null;
	/**
	 * getIdentifier yields 0 when no drawable has the given name, and a zero large icon is skipped
	 * when building a notification.
	 */
	private int mSmallNotificationIconResource = 						0; 
	private int mLargeNotificationIconResource = 						0; 
	private String mStartupActivity = 									null;
	/**
	 * Identifier and user data from the launching or new intent, kept until processStartup hands
	 * them to native code and clears them.
	 */
	private String mStartupNotificationID = 							null;
	private byte[] mStartupUserData = 									null;
	private boolean mStartupRemote = 									false;	
	/**
	 * True between resume and pause; decides whether showNotificationNow bypasses the status bar.
	 */
	private boolean mActive = 											false;
	

	public DMNotifications(Context inContext)
	{
		mContext = inContext;
		mNotifications = new HashMap<String, StoredNotification>();
		String package_name = mContext.getPackageName();			
		Resources resources = mContext.getResources();

		ApplicationInfo ai = null;
		PackageManager pm = inContext.getPackageManager();
		if (pm != null)
		{
			try
			{
				// A failed lookup leaves ai null, so the block below is skipped: the icons stay 0,
				// mStartupActivity stays null and no stored notifications are loaded.
				ai = pm.getApplicationInfo(package_name, PackageManager.GET_META_DATA);
			}
			catch (Exception e)
			{
			}
		}

		if (ai != null && ai.metaData != null)
		{
			mStartupActivity = ai.metaData.getString("com.elritia.phoenix.DMNotifications.LaunchActivity");
			String icon_name = ai.metaData.getString("com.elritia.phoenix.DMNotifications.SmallNotificationIcon");
			// Falls back to a drawable named ic_notification when the manifest names none.
			if (icon_name == null) icon_name = "ic_notification";
			mSmallNotificationIconResource  = resources.getIdentifier(icon_name, "drawable", package_name);
			icon_name = ai.metaData.getString("com.elritia.phoenix.DMNotifications.LargeNotificationIcon");
			if (icon_name == null) icon_name = "ic_notification_large";
			mLargeNotificationIconResource  = resources.getIdentifier(icon_name, "drawable", package_name);
			loadNotifications();
		}
	}

	/**
	 * Used when an activity is created from an intent: the extras are captured as startup data
	 * before nativeInit, and they reach native code only when resume calls processStartup.
	 */
	public DMNotifications(Context inContext, String inAction, Bundle inBundle)
	{
		this(inContext);
		
		processBundle(inBundle, inAction);
		nativeInit();
	}
	
	public void showNotificationNow(String inIdentifier, String inBody, byte[] inUserData, boolean inUseRemoteHandler)
	{
		// In the foreground nothing is shown to the user; the data goes straight to native code,
		// with length 0 when there is no user data.
		if (mActive)
		{
			if (inUserData != null)
			{
				nativeReceiveLocalNotification(inIdentifier, inUserData, inUserData.length);
			}
			else
			{			
				nativeReceiveLocalNotification(inIdentifier, null, 0);
			}
		}
		else
		{		
			// Background case: the notification is tagged with the identifier and ID 0, so a later
			// one with the same identifier replaces it and cancel(identifier, 0) removes it.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
			builder.setSmallIcon(mSmallNotificationIconResource);
			if (mLargeNotificationIconResource != 0)
			{
				builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mLargeNotificationIconResource));
			}
			builder.setContentTitle(getAppFullName());
			builder.setContentText(inBody);
			builder.setTicker(inBody);
			// The content intent can be null if the launch activity class cannot be loaded.
			builder.setContentIntent(getImmediatePendingIntent(inIdentifier, inUserData, inUseRemoteHandler));
			getNotificationManager().notify(inIdentifier, 0, builder.build());
		}
	}

	/**
	 * Arms an RTC_WAKEUP alarm at the given epoch milliseconds and records it so it survives a
	 * restart. The alarm's request code comes from the identifier, so scheduling the same
	 * identifier again replaces the earlier alarm and overwrites the map entry.
	 */
	public void showNotificationAtUnixTime(String inIdentifier, long inUnixTime, String inBody, byte[] inUserData)
	{
		PendingIntent pending_intent = getAlarmPendingIntent(inIdentifier, inBody, inUserData);
		getAlarmManager().set(AlarmManager.RTC_WAKEUP, inUnixTime, pending_intent);
		storeNotification(inIdentifier, inUnixTime, inBody, inUserData, pending_intent);
	}
	
	public void showNotificationAtTime(String inIdentifier, long inTime, String inBody, byte[] inUserData)
	{
		// Apple iOS uses "apple time" for notifications. This is is the number of seconds past
		// Jan 01 2001 (whilst unix time is the number of seconds past Jan 01 1970)
		// So we need to convert to unix time and multiply into milliseconds
		long unix_time_ms = (inTime + 978307200) * 1000;		
		// Example: inTime 100 gives (100 + 978307200) * 1000 = 978307300000 ms.
		showNotificationAtUnixTime(inIdentifier,  unix_time_ms, inBody, inUserData);
	}
	
	public void showNotificationDelayed(String inIdentifier, long inDelaySeconds, String inBody, byte[] inUserData)
	{
		// Example: a delay of 30 seconds when the clock reads 1000000 ms gives an alarm at 1030000
		// ms.
		long unix_time_ms = System.currentTimeMillis() + (inDelaySeconds * 1000);
		PendingIntent pending_intent = getAlarmPendingIntent(inIdentifier, inBody, inUserData);
		getAlarmManager().set(AlarmManager.RTC_WAKEUP, unix_time_ms, pending_intent);
		storeNotification(inIdentifier, unix_time_ms, inBody, inUserData, pending_intent);
	}
	
	/**
	 * Unknown identifiers still clear any shown notification with that tag and rewrite the file.
	 */
	public void cancelNotification(String inIdentifier)
	{
		if (mNotifications.containsKey(inIdentifier))
		{
			StoredNotification notif = mNotifications.get(inIdentifier);
			// Overdue entries read back by loadNotifications have no PendingIntent, because that
			// field is not serialized.
			if (notif.mPendingIntent != null)
			{
				getAlarmManager().cancel(notif.mPendingIntent);
			}
			mNotifications.remove(inIdentifier);
		}
		getNotificationManager().cancel(inIdentifier, 0);
		saveNotifications();
	}
	
	public void cancelAllNotifications()
	{
		for (String identifier : mNotifications.keySet())
		{
			StoredNotification notif =  mNotifications.get(identifier);
			getAlarmManager().cancel(notif.mPendingIntent);			
			getNotificationManager().cancel(identifier, 0);
		}		
		// Clearing after the loop avoids changing the map while its key set is being iterated.
		mNotifications.clear();
		saveNotifications();
	}
	
	/**
	 * Delivers the launching notification at most once; because the fields are cleared, later
	 * resumes do nothing until a new intent sets them again.
	 */
	public void processStartup()
	{
		// If app was started via a notifiction we pass on the notification notification identifier and any associated user data
		// If no identifier was supplied then it was probably started from the launcher instead
		if (mStartupNotificationID != null)
		{
			if (mStartupUserData != null)
			{
				nativeReceiveLocalNotification(mStartupNotificationID, mStartupUserData, mStartupUserData.length);
			}
			else
			{			
				nativeReceiveLocalNotification(mStartupNotificationID, null, 0);
			}
			mStartupNotificationID = null;
			mStartupUserData = null;
		}		
	}

	public boolean isActive()
	{
		return mActive;
	}
	
	/**
	 * The new intent's extras replace any undelivered startup data and are delivered on the next
	 * resume.
	 */
	public void newIntent(Activity inActivity, Intent inIntent)
	{
		if (inIntent != null)
		{
			Bundle bundle = inIntent.getExtras(); 
			if ( bundle != null )
			{
				processBundle(bundle, inIntent.getAction());
			}
		}
	}
	
	public void pause(Activity inActivity)
	{
		mActive = false;
	}

	public void resume(Activity inActivity)
	{
		mActive = true;
		processStartup();
	}
	
	/**
	 * All three startup fields are overwritten, with null when the keys are absent. Cancelling the
	 * identifier drops it from the store, so the next start does not deliver it again as overdue.
	 */
	private void processBundle(Bundle inBundle, String inAction)
	{
		if (inBundle != null)
		{	
			// Process the parameters we received from the intent
			mStartupNotificationID 	= inBundle.getString("com.elritia.phoenix.DMNotifications.identifier");
			mStartupUserData 		= inBundle.getByteArray("com.elritia.phoenix.DMNotifications.userdata");
			mStartupRemote 			= "com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY".equals(inAction);
			cancelNotification(mStartupNotificationID);
		}		
	}

	/**
	 * Every call rewrites the whole file.
	 */
	private void storeNotification(String inIdentifier, long inUnixTime, String inBody, byte[] inUserData, PendingIntent inPending)
	{
		StoredNotification stored = new StoredNotification();
		stored.mDesiredTime = inUnixTime;
		stored.mBody = inBody;
		stored.mUserData = inUserData;
		stored.mPendingIntent = inPending;
		mNotifications.put(inIdentifier, stored);
		saveNotifications();
	}
	
	@SuppressWarnings("unchecked")
	private void loadNotifications()
	{
		// If the file is missing or cannot be read, the exception is swallowed and this empty map
		// stays.
		mNotifications = new HashMap<String, StoredNotification>();
		FileInputStream fs = null;
		try
		{
			fs = mContext.openFileInput("pending.not");
			ObjectInputStream os = new ObjectInputStream(fs);
			mNotifications = (HashMap<String, StoredNotification>)(os.readObject());
			Long current_time = System.currentTimeMillis();
			// Iterate over a copy of the keys since overdue entries are removed from the map
			for (String inIdentifier : new ArrayList<String>(mNotifications.keySet()))
			{
				StoredNotification stored = mNotifications.get(inIdentifier);
				// Overdue entries are delivered to native code and then cancelled; the rest get a
				// fresh alarm, which also restores their PendingIntent. Both paths rewrite the
				// file.
				if (stored.mDesiredTime < current_time)
				{
					if (stored.mUserData != null)
					{
						nativeReceiveLocalNotification(inIdentifier, stored.mUserData, stored.mUserData.length);
					}
					else
					{			
						nativeReceiveLocalNotification(inIdentifier, null, 0);
					}
					cancelNotification(inIdentifier);
				}
				else
				{
					showNotificationAtUnixTime(inIdentifier, stored.mDesiredTime, stored.mBody, stored.mUserData);
				}
			}
			os.close();
			fs.close();
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (fs != null) try { fs.close(); } catch (Exception e) {}
		}
	}
	
	private void saveNotifications()
	{
		FileOutputStream fs = null;
		try
		{
			// MODE_PRIVATE replaces the file's contents; failures are ignored, so the file can lag
			// behind the map.
			fs = mContext.openFileOutput("pending.not", Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fs);
			os.writeObject(mNotifications);
			os.close();
			fs.close();
		}
		catch (Exception e)
		{
		}		
		finally
		{
			if (fs != null) try { fs.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * Builds the tap intent for a posted notification, aimed at mStartupActivity. The action tells
	 * processBundle whether the remote handler was requested. The request code is 194765 plus the
	 * identifier's hash (0 for null), and FLAG_UPDATE_CURRENT refreshes the extras of a matching
	 * PendingIntent. Any failure, such as the class not being found, returns null.
	 */
	private PendingIntent getImmediatePendingIntent(String inIdentifier, byte[] inUserData, boolean inUseRemoteHandler)
	{
		PendingIntent pending_intent = null;
		try
		{
			// Create intent
			Class<?> intent_class = Class.forName(mStartupActivity);
			Intent activity_intent = new Intent(mContext, intent_class);
			activity_intent.setAction(inUseRemoteHandler ? "com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY" : "com.elritia.phoenix.DMNotifications.ACTION_LOCAL_NOTIFY");
			if (inIdentifier != null)
			{
				activity_intent.putExtra("com.elritia.phoenix.DMNotifications.identifier", inIdentifier);
			}
			if (inUserData != null)
			{
				activity_intent.putExtra("com.elritia.phoenix.DMNotifications.userdata", inUserData);
			}
			pending_intent = PendingIntent.getActivity(mContext, 194765 + Objects.hashCode(inIdentifier), activity_intent, PendingIntent.FLAG_UPDATE_CURRENT );				
		}
		catch (Exception e)
		{			
		}
		return pending_intent;
	}

	/**
	 * The broadcast carries identifier, body and user data, so the receiver can show the
	 * notification without the stored map. The request code is the identifier's hash, so the
	 * stored PendingIntent and a rescheduled one for the same identifier refer to the same alarm.
	 */
	private PendingIntent getAlarmPendingIntent(String inIdentifier, String inBody, byte[] inUserData)
	{
		Intent intent = new Intent(mContext, DMNotificationsAlarmReceiver.class);
		intent.setAction("com.elritia.phoenix.DMNotifications.ACTION_ALARM_NOTIFY");
		if (inIdentifier	!= null) intent.putExtra("com.elritia.phoenix.DMNotifications.identifier", 	inIdentifier);
		if (inBody 			!= null) intent.putExtra("com.elritia.phoenix.DMNotifications.body", 		inBody);
		if (inUserData		!= null) intent.putExtra("com.elritia.phoenix.DMNotifications.userdata", 	inUserData);
		return PendingIntent.getBroadcast(mContext, Objects.hashCode(inIdentifier), intent, PendingIntent.FLAG_UPDATE_CURRENT );
	}
	
	private NotificationManager getNotificationManager()
	{
		return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	private AlarmManager getAlarmManager()
	{
		return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	}
	
	/**
	 * Returns the AppNameFull meta-data value when present, otherwise the application label, or
	 * null if the package lookup throws.
	 */
	private String getAppFullName()
	{
		String app_name = null;
		try
		{
			PackageManager pm = mContext.getPackageManager();
			if (pm != null)
			{
				ApplicationInfo ai = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
				app_name = (String)pm.getApplicationLabel(ai);
				Bundle metaData = ai.metaData;
				if (metaData != null)
				{
					String full_name = metaData.getString("com.elritia.phoenix.AppNameFull");
					if (full_name != null)
					{
						app_name = full_name;
					}
				}
			}
		}
		catch (Exception e)
		{		
		}
		return app_name;
	}
	
}
