/*
 * Shared Robolectric fixture for the service tests. Before each test it resets static app state
 * and settings, grants listener access and the notification permission, and puts the device into a
 * non-interactive, locked state. It also registers a collector that stores every HOME broadcast in
 * home. Tests then drive the service through start(), post() and command(), and run queued work
 * with idle() or idleFor() on the paused main looper.
 */
package com.brilatra.edge.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.AppSettings;
import common.AppUtils;
import common.ServiceHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    static final String CHAT = "com.chat.app";
    /**
     * Action of the local broadcast that carries a service command in its "command" extra; HOME is
     * the action of the service's replies.
     */
    static final String COMMAND = "com.brilatra.edge.service.NOTIFICATION_LISTENER_SERVICE";
    static final String HOME = "com.brilatra.edge.NOTIFICATION_LISTENER_HOME";

    Application app;
    /**
     * HOME broadcasts received since the last clear; start() clears it so each test sees only its
     * own replies.
     */
    final List<Intent> home = new ArrayList<>();
    /**
     * Source of notification ids; each built notification takes the next one, so no two share an
     * id within a test.
     */
    private int nextId;

    @Before
    public void resetState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These statics last from one test to the next in the same Robolectric sandbox, so a
        // service or wake lock left by an earlier test is nulled here.
        for (String field : new String[] {"service", "wakeLock"}) {
            clearStatic(ServiceHelper.class, field);
        }
        // Nulling the cached instance makes getInstance build a new LocalBroadcastManager for this
        // test's application, without receivers from earlier tests.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        AppSettings.monitoredPackages = null;
        AppSettings.isVisible = false;
        AppSettings.activityState = 0;
        AppSettings.launchPending = false;
        AppSettings.finalActivityLaunchSuccessful = false;
        AppSettings.hasMatchingNotifications = false;
        AppSettings.onlyNewNotifications = true;
        AppSettings.screenOff = false;
        AppSettings.screenOffTime = 0;
        AppSettings.unlockTime = 0;
        AppSettings.screenState = 0;
        // The service is enabled, and the filter holds "package:colour," pairs that make CHAT and
        // com.whatsapp the monitored packages.
        AppUtils.getSettings(app).edit()
                .putBoolean("SHRD_PREFS_IS_NOTIFY_SERV_ENABLED", true)
                .putString("SHRD_PREFS_NOTIFICATION_FILTER", CHAT + ":-65536,com.whatsapp:-16711936,")
                .commit();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, EdgeNotificationService.class), true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The default is screen not interactive and keyguard locked, the state in which a
        // monitored post starts a display.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                home.add(intent);
            }
        }, new IntentFilter(HOME));
    }

    /**
     * Sets a static field to null through reflection; an unknown field name throws
     * NoSuchFieldException and fails the test before it runs.
     */
    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Creates the service and delivers start command 1. It then runs five seconds of queued
     * startup work before the controller is handed back.
     */
    ServiceController<EdgeNotificationService> start() {
        ServiceController<EdgeNotificationService> controller =
                Robolectric.buildService(EdgeNotificationService.class).create().startCommand(0, 1);
        idleFor(5000);
        home.clear();
        return controller;
    }

    StatusBarNotification notification(String pkg, String title, long postTime) {
        Notification n = new Notification.Builder(app, "chat")
                .setSmallIcon(android.R.drawable.star_on).setContentTitle(title).build();
        // Arguments in order: package and op package, a fresh id, no tag, uid 1000, pid 0, score
        // 0, the notification, this process's user, and the post time the filters compare against.
        return new StatusBarNotification(pkg, pkg, ++nextId, null, 1000, 0, 0, n,
                Process.myUserHandle(), postTime);
    }

    StatusBarNotification post(EdgeNotificationService service, String pkg, String title, long postTime) {
        StatusBarNotification sbn = notification(pkg, title, postTime);
        // The notification is added to the active set before onNotificationPosted, so the service
        // already finds it there while it handles the post.
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        return sbn;
    }

    void command(String command) {
        // LocalBroadcastManager hands broadcasts over through the main looper, so idle() is needed
        // before the command takes effect.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(COMMAND).putExtra("command", command));
        idle();
    }

    /**
     * Takes the next recorded activity intent, or null if there is none; every call uses one up.
     */
    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the paused looper clock forward by ms and runs every task due within that time.
     */
    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
