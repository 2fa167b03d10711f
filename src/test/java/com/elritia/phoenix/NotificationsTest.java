/*
 * Checks local notifications and push registration through DMNotifications and
 * GoogleRemoteNotifications, whose native entry points are shadowed so that what reaches the
 * engine is recorded. Alarms armed through AlarmManager are read back from Robolectric's shadow
 * and keyed by the identifier extra of their broadcast. fire delivers a broadcast by building the
 * receiver class it names, and tap sends a posted notification's content intent back into the
 * activity. A fired notification goes to the engine while the activity is resumed and to the
 * status bar while it is paused.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/** Local notifications, push registration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NotificationsTest.ShadowDMNotifications.class, NotificationsTest.ShadowGoogleRemoteNotifications.class })
public class NotificationsTest
{
    @Implements(DMNotifications.class)
    public static class ShadowDMNotifications
    {
        /**
         * The data is printed with Arrays.toString, so null data shows as "null", and the size is
         * then 0.
         */
        @Implementation protected void nativeReceiveLocalNotification(String id, byte[] data, int size) { Engine.call("nativeReceiveLocalNotification", id, Arrays.toString(data), size); }
    }

    @Implements(GoogleRemoteNotifications.class)
    public static class ShadowGoogleRemoteNotifications
    {
        @Implementation protected void nativeProcessRegistrationID(String id) { Engine.call("nativeProcessRegistrationID", id); }
    }

    @Before
    public void clear()
    {
        Engine.calls.clear();
    }

    private static Context app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** The armed alarms, by the identifier their broadcast carries. */
    private static Map<String, ShadowAlarmManager.ScheduledAlarm> alarms()
    {
        Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.elritia.phoenix.DMNotifications.identifier"), alarm);
        return alarms;
    }

    /** The alarm goes off: its broadcast reaches the receiver it names, as Android delivers it. */
    private static void fire(String id) throws Exception
    {
        // Robolectric never fires alarms, so the receiver class named by the intent's component is
        // built with its no-argument constructor and called directly.
        Intent broadcast = shadowOf(alarms().get(id).operation).getSavedIntent();
        ((BroadcastReceiver) Class.forName(broadcast.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(app(), broadcast);
    }

    private static Notification posted(String id)
    {
        // Notifications are posted with the identifier as tag and 0 as id; null means none is
        // showing.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id, 0);
    }

    /** The user taps the notification: its intent opens the running launch activity, which resumes. */
    private static void tap(Program program, String id)
    {
        // The intent arrives through newIntent before the resume, as it would for a running
        // activity.
        program.controller.newIntent(shadowOf(posted(id).contentIntent).getSavedIntent()).resume();
    }

    @Test
    public void scheduledNotificationsFireToTheEngineOrTheStatusBarAndATapReachesTheEngine() throws Exception
    {
        Program program = Program.started();
        DMNotifications notifications = Program.core().getDMNotifications();
        long now = ShadowSystem.currentTimeMillis();
        // Three kinds of time: a at an absolute epoch time, b at a time counted from a fixed
        // offset, and c after a number of seconds.
        notifications.showNotificationAtUnixTime("a", now + 30000, "Body a", new byte[] { 1 });
        notifications.showNotificationAtTime("b", 600000000, "Body b", null);
        notifications.showNotificationDelayed("c", 60, "Body c", new byte[] { 3, 4 });
        assertEquals(3, alarms().size());
        assertEquals(now + 30000, alarms().get("a").triggerAtTime);
        // b's trigger is (600000000 + 978307200) seconds, that is 1578307200, multiplied by 1000
        // to give 1578307200000 ms.
        assertEquals((600000000L + 978307200L) * 1000, alarms().get("b").triggerAtTime);
        // 60 seconds become 60000 ms from now.
        assertEquals(now + 60000, alarms().get("c").triggerAtTime);

        notifications.cancelNotification("b");
        assertEquals("[a, c]", alarms().keySet().stream().sorted().toList().toString());

        // While the activity is resumed, the notification goes straight to the engine and nothing
        // is posted.
        fire("a");
        assertEquals("[nativeReceiveLocalNotification a [1] 1]", Engine.calls.toString());
        assertNull(posted("a"));

        // Once paused, c is posted with the app title, the body, the ic_notification small icon
        // and a large icon, and the engine is not called.
        program.controller.pause();
        fire("c");
        Notification shown = posted("c");
        assertEquals("ChampMan17", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body c", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app().getResources().getIdentifier("ic_notification", "drawable", app().getPackageName()), shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        assertEquals(1, Engine.calls.size());

        // The tap delivers c's own two bytes to the engine and removes the notification.
        tap(program, "c");
        assertEquals("nativeReceiveLocalNotification c [3, 4] 2", Engine.calls.get(1));
        assertNull(posted("c"));
    }

    // The timings are 60 s, 120 s and 3600 s. After fired goes off, the alarms are dropped and
    // five minutes pass, so only overdue, at two minutes, is late; fired is not delivered again,
    // and later is armed once more with its original trigger time.
    @Test
    public void aNewStartDeliversOnlyTheOverdueAndArmsTheRestAgainUntilAllAreCancelled() throws Exception
    {
        Program.started();
        DMNotifications notifications = Program.core().getDMNotifications();
        notifications.showNotificationDelayed("fired", 60, "Fired", null);
        notifications.showNotificationDelayed("overdue", 120, "Overdue", null);
        notifications.showNotificationDelayed("later", 3600, "Later", null);
        long later = alarms().get("later").triggerAtTime;
        fire("fired");

        // The device restarts, which drops the armed alarms, and the time passes.
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancelAll();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        Engine.calls.clear();
        Program.launch().surface(1920, 1080);
        assertEquals("[nativeReceiveLocalNotification overdue null 0]", Engine.calls.toString());
        assertEquals("[later]", alarms().keySet().toString());
        assertEquals(later, alarms().get("later").triggerAtTime);

        Program.core().getDMNotifications().cancelAllNotifications();
        assertTrue(alarms().isEmpty());
    }

    // Two notifications are posted while paused; tapping the older one must deliver its own byte
    // 1, not the newer one's 2.
    @Test
    public void tappingAnOlderNotificationDeliversItsOwnData()
    {
        Program program = Program.started();
        DMNotifications notifications = Program.core().getDMNotifications();
        program.controller.pause();
        notifications.showNotificationNow("older", "Older", new byte[] { 1 }, false);
        notifications.showNotificationNow("newer", "Newer", new byte[] { 2 }, false);
        tap(program, "older");
        assertEquals("[nativeReceiveLocalNotification older [1] 1]", Engine.calls.toString());
    }

    private static String awaitRegistration(Program program) throws InterruptedException
    {
        // Polls for up to 500 rounds of 10 ms, about 5 s, running a frame each round so that a
        // registration finished in the background reaches the engine.
        for (int i = 0; i < 500 && Engine.count("nativeProcessRegistrationID") == 0; i++)
        {
            Thread.sleep(10);
            program.frames(1);
        }
        assertEquals(1, Engine.count("nativeProcessRegistrationID"));
        // The id is read from the last recorded call, so that call must be the registration.
        return Engine.calls.get(Engine.calls.size() - 1).substring("nativeProcessRegistrationID ".length());
    }

    // The first start stores the id and version code 1. A second start with another sender id but
    // the same version reports the stored id at once, without any wait. After the version code
    // changes to 2 it registers again, gets a different id and stores both the id and version 2.
    @Test
    public void pushRegistrationHappensOnceAndAgainAfterAVersionChange() throws Exception
    {
        Program.installPlayServices();
        String id = awaitRegistration(Program.started());
        SharedPreferences prefs = Program.core().getSharedPreferences();
        assertEquals(id, prefs.getString("GCMRegistrationID", null));
        assertEquals(1, prefs.getInt("CurrentVersionCode", 0));

        // Another sender id would register to another id: a new start of the same version keeps the stored one.
        PackageInfo self = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        self.applicationInfo.metaData.putString("com.elritia.phoenix.GoogleRemoteNotifications.SenderID", "another-sender");
        Engine.calls.clear();
        Program.started();
        assertEquals("[nativeProcessRegistrationID " + id + "]", Engine.calls.toString());

        // After an update to version 2 it registers again.
        self.versionCode = 2;
        Engine.calls.clear();
        String newId = awaitRegistration(Program.started());
        assertNotEquals(id, newId);
        assertEquals(newId, Program.core().getSharedPreferences().getString("GCMRegistrationID", null));
        assertEquals(2, Program.core().getSharedPreferences().getInt("CurrentVersionCode", 0));
    }
}
