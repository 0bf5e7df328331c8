/*
 * Tests the commands the service accepts over a local broadcast, its handling of screen
 * broadcasts, and its upkeep: the restart alarm, the evening reminder, the alarm receiver and the
 * NotificationWatcher poll. Replies sent to HOME are gathered in the base class's home list. A
 * command is delivered by command(), which also runs the main looper, so each assertion sees the
 * work that command caused. The reminder tests move the default time zone so that the local hour
 * is known; an @After method puts the original zone back for later tests.
 */
package com.brilatra.edge.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import com.brilatra.edge.R;

import common.AppSettings;
import common.AppUtils;
import common.ServiceHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Jobs 5 and 6: the service's commands, screen broadcasts and upkeep. */
public class ServiceCommandsAndUpkeepTest extends ServiceTestBase {

    /**
     * The zone in force before the test, kept so that restoreZone can undo setLocalTime.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Sets the default time zone so that local time is hour:30 now; the half hour leaves room
     * before the hour changes while the test runs.
     */
    private void setLocalTime(int hour) {
        // msOfDay is the time of day in UTC. offset is how far UTC must move to reach hour:30,
        // wrapped into one day. An offset over 12 hours is taken a day back into the −12h..+12h
        // range. Example: hour 20 at 03:00 UTC gives 72000000 + 1800000 − 10800000 = 63000000
        // (17.5 h). That is over 43200000, so the offset becomes −23400000 (−6.5 h), and 03:00 UTC
        // then reads 20:30 local.
        long msOfDay = Math.floorMod(System.currentTimeMillis(), 86400000L);
        long offset = Math.floorMod(hour * 3600000L + 1800000L - msOfDay, 86400000L);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "Test"));
    }

    /**
     * A recheck that finds a matching notification must start a display within one second, the
     * launch delay measured in EdgeNotificationServiceTest.
     */
    private void assertDisplayStartsAfterDelay() {
        idleFor(1000);
        assertNotNull(nextActivity());
    }

    @Test
    public void listAnswersWithTheColoursOfMatchingNotifications() {
        EdgeNotificationService service = start().get();
        long now = System.currentTimeMillis();
        // Two CHAT notifications, one com.whatsapp and one unmonitored package; the reply is keyed
        // by package, so CHAT appears once and com.other.app not at all.
        for (String pkg : List.of(CHAT, CHAT, "com.whatsapp", "com.other.app")) {
            shadowOf(service).addActiveNotification(notification(pkg, "Hi", now));
        }
        command("list");
        assertEquals(1, home.size());
        assertEquals("nlist", home.get(0).getStringExtra("ntype"));
        assertEquals(Map.of(CHAT, -65536, "com.whatsapp", -16711936),
                home.get(0).getSerializableExtra("hmNotificationsDetails"));
    }

    @Test
    public void clearAllCancelsAndActivityHiddenRechecks() {
        EdgeNotificationService service = start().get();
        shadowOf(service).addActiveNotification(notification(CHAT, "Hi", System.currentTimeMillis()));
        // activityHidden makes the service look at the active notifications again, and the CHAT
        // entry then starts the display.
        command("activityHidden");
        assertDisplayStartsAfterDelay();

        // clearall leaves the service with no active notifications.
        command("clearall");
        assertEquals(0, service.getActiveNotifications().length);
    }

    @Test
    public void stopServiceStopsMonitoringAndTheService() {
        EdgeNotificationService service = start().get();
        command("stopService");
        // stopService does four things: it stops the service, drops its foreground state, sends
        // closeApp to HOME and unregisters the screen receiver.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("closeApp", home.get(0).getStringExtra("ntype"));
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());

        home.clear();
        shadowOf(service).addActiveNotification(notification(CHAT, "Hi", System.currentTimeMillis()));
        // After the stop, "list" gets no reply, so the command receiver is gone as well.
        command("list");
        assertTrue(home.isEmpty());
    }

    @Test
    public void screenBroadcastsUpdateTheScreenStateAndUnlockClosesTheDisplay() {
        start();
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // SCREEN_OFF sets screenState 1, marks the screen off and stamps screenOffTime with the
        // current time.
        assertEquals(1, AppSettings.screenState);
        assertTrue(AppSettings.screenOff);
        assertTrue(AppSettings.screenOffTime >= before);

        // A wake lock is held first so the test can see that SCREEN_ON releases it.
        ServiceHelper.acquireWakeLock();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(0, AppSettings.screenState);
        assertFalse(AppSettings.screenOff);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // USER_PRESENT sets screenState 2. Because the keyguard is still locked and the screen not
        // interactive (from resetState), no closeApp is sent.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertEquals(2, AppSettings.screenState);
        assertTrue(home.isEmpty());

        // Once the keyguard is unlocked and the screen is interactive, USER_PRESENT closes the
        // display by sending closeApp to HOME.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertEquals("closeApp", home.get(0).getStringExtra("ntype"));
    }

    @Test
    public void taskRemovedWhileEnabledSetsTheRestartAlarm() {
        EdgeNotificationService service = start().get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        service.onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // Robolectric's clock does not move by itself, so the trigger time is exactly one second
        // after the current elapsed realtime.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime);
        assertEquals(EdgeNotificationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // With the service setting off, removing the task schedules no restart alarm.
        AppUtils.getSettings(app).edit().putBoolean("SHRD_PREFS_IS_NOTIFY_SERV_ENABLED", false).commit();
        service.onTaskRemoved(new Intent());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void eveningWindowPostsTheReminderOnceADay() {
        // 20:30 local time is inside the reminder window, and the reminder setting is on.
        setLocalTime(20);
        AppUtils.getSettings(app).edit().putBoolean("SHRD_PREFS_DAILY_REMINDER", true).commit();
        EdgeNotificationService service = start().get();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Even a post from an unmonitored package is enough to post the reminder, notification id
        // 2.
        post(service, "com.other.app", "Hi", System.currentTimeMillis());
        assertEquals(app.getString(R.string.reminder_title),
                shadowOf(manager).getNotification(2).extras.getString("android.title"));

        // After the reminder is cancelled, another post on the same day does not post it again.
        manager.cancel(2);
        post(service, "com.other.app", "Hi", System.currentTimeMillis());
        assertNull(shadowOf(manager).getNotification(2));
    }

    @Test
    public void noReminderWithTheSettingOffOrOutsideTheWindow() {
        setLocalTime(20);
        // First try: 20:30 with the reminder setting off. Second try: 12:30 with it on. Neither
        // may post notification id 2.
        post(start().get(), "com.other.app", "Hi", System.currentTimeMillis());
        setLocalTime(12);
        AppUtils.getSettings(app).edit().putBoolean("SHRD_PREFS_DAILY_REMINDER", true).commit();
        post(start().get(), "com.other.app", "Hi", System.currentTimeMillis());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));
    }

    @Test
    public void alarmReceiverRechecks() {
        EdgeNotificationService service = start().get();
        shadowOf(service).addActiveNotification(notification(CHAT, "Hi", System.currentTimeMillis()));
        // The receiver is given the running service as its context, and it triggers the same
        // recheck as activityHidden.
        new AlarmReceiver().onReceive(service, new Intent());
        assertDisplayStartsAfterDelay();
    }

    @Test
    public void notificationWatcherStartsAndStopsThePollTask() {
        EdgeNotificationService service = start().get();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        NotificationWatcher watcher = new NotificationWatcher(service);
        // unlockTime starts at 0 so the test can tell whether a poll ran while the screen was
        // interactive.
        AppSettings.unlockTime = 0;
        watcher.start();
        // Stopping the watcher before the looper runs cancels the queued poll, so unlockTime stays
        // 0.
        watcher.stop();
        idle();
        assertEquals(0, AppSettings.unlockTime);

        // Left running, the poll sees the interactive screen and records a non-zero unlockTime.
        watcher.start();
        idle();
        assertTrue(AppSettings.unlockTime > 0);
    }
}
