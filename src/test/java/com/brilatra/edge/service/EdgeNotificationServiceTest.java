/*
 * Tests how EdgeNotificationService starts up and how a posted notification leads to a display
 * activity, using the Robolectric fixture in ServiceTestBase. Each test starts the service with
 * start(), feeds it notifications through post(), and advances the paused main looper with
 * idleFor() so the service's delayed work runs at known times. Started activities are read back
 * with nextActivity(), which removes each intent once it has been read. The CHAT and com.whatsapp
 * entries in the shared filter decide which packages count as monitored.
 */
package com.brilatra.edge.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.content.ComponentName;
import android.content.Intent;

import com.brilatra.edge.DisplayCameraCutout;
import com.brilatra.edge.DisplayCircleDesign;
import com.brilatra.edge.DisplayLED;
import com.brilatra.edge.DisplayLightingEdge;
import com.brilatra.edge.DisplayMatrix;
import com.brilatra.edge.DisplayPulse;
import com.brilatra.edge.DisplayPulseDesign;
import com.brilatra.edge.DisplayRing;
import com.brilatra.edge.DisplayWave;
import com.brilatra.edge.PermissionsActivity;

import common.AppSettings;
import common.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Map;

/** Jobs 3 and 4: the service's start and a posted notification starting the display. */
public class EdgeNotificationServiceTest extends ServiceTestBase {

    /**
     * Shared check for a refused start: the first started activity must be PermissionsActivity,
     * the service must have stopped itself, and no foreground notification may exist, so the
     * service stops before it ever goes foreground.
     */
    private void assertOpensPermissionsAndStops() {
        EdgeNotificationService service = start().get();
        assertEquals(PermissionsActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void startWithoutAccessOrPermissionOpensPermissionsAndStops() {
        // Case one: notification listener access is withdrawn from the service's component while
        // the notification permission stays granted from resetState.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, EdgeNotificationService.class), false);
        assertOpensPermissionsAndStops();

        // Case two: listener access is granted again but POST_NOTIFICATIONS is denied, and a start
        // must still end in the permissions screen.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, EdgeNotificationService.class), true);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertOpensPermissionsAndStops();
    }

    @Test
    public void startGoesForegroundLoadsPackagesAndDoesNotStackReceivers() {
        // start() already delivered start command 1, so this second command (start id 2) checks
        // that starting twice does not register anything twice.
        EdgeNotificationService service = start().startCommand(0, 2).get();
        idleFor(5000);

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The map is parsed from the filter string set in resetState, as package to colour pairs;
        // the trailing comma there adds no extra entry.
        assertEquals(Map.of(CHAT, -65536, "com.whatsapp", -16711936), AppSettings.monitoredPackages);
        // Only one SCREEN_OFF receiver after two start commands shows that a repeated start does
        // not register the screen receiver again.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
        shadowOf(service).addActiveNotification(notification(CHAT, "hi", System.currentTimeMillis()));
        // One reply to "list" after two starts means the command receiver was not registered twice
        // either.
        home.clear();
        command("list");
        assertEquals(1, home.size());
    }

    @Test
    public void monitoredPostWithScreenOffStartsTheDisplayOnceAfterTheDelay() {
        EdgeNotificationService service = start().get();
        post(service, CHAT, "Hello", System.currentTimeMillis());
        idleFor(900);
        // Nothing may start within the first 900 ms after the post.
        assertNull(nextActivity());

        // At 1100 ms the display must have started, so the launch delay falls between 900 and 1100
        // ms.
        idleFor(200);
        Intent display = nextActivity();
        assertEquals(DisplayLightingEdge.class.getName(), display.getComponent().getClassName());
        assertTrue((display.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The display launch also leaves a wake lock held, the one released again on SCREEN_ON in
        // ServiceCommandsAndUpkeepTest.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A second monitored post after the display started produces no second activity, even five
        // seconds later.
        post(service, CHAT, "Again", System.currentTimeMillis());
        idleFor(5000);
        assertNull(nextActivity());
    }

    @Test
    public void monitoredPostWithScreenOffButUnlockedStartsTheDisplay() {
        EdgeNotificationService service = start().get();
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        // Unlike the default fixture, the keyguard is unlocked here while the default display
        // reports STATE_OFF; the SCREEN_OFF broadcast tells the service the screen went off.
        shadowOf(app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY)).setState(Display.STATE_OFF);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        post(service, CHAT, "Hello", System.currentTimeMillis());
        idleFor(4000);
        assertEquals(DisplayLightingEdge.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void displayStyleNamesTheDisplay() {
        // Each value of SHRD_PREFS_DISPLAY_STYLE and the display activity it must start.
        Map<String, Class<?>> displays = Map.of("LED", DisplayLED.class, "CIRCLE", DisplayCircleDesign.class,
                "CAMERA_CUTOUT", DisplayCameraCutout.class, "PULSE", DisplayPulse.class,
                "PULSE_DESIGN", DisplayPulseDesign.class, "RING", DisplayRing.class, "WAVE", DisplayWave.class,
                "LIGHTING_EDGE", DisplayLightingEdge.class, "MATRIX", DisplayMatrix.class);
        EdgeNotificationService service = start().get();
        displays.forEach((style, display) -> {
            AppUtils.getSettings(app).edit().putString("SHRD_PREFS_DISPLAY_STYLE", style).commit();
            // launchPending is cleared on every round so the once-only launch seen in the
            // screen-off test does not block the next style.
            AppSettings.launchPending = false;
            post(service, CHAT, style, System.currentTimeMillis());
            idleFor(1000);
            // The style string is the assertion message, so a failure names the style that started
            // the wrong activity.
            assertEquals(style, display.getName(), nextActivity().getComponent().getClassName());
        });
    }

    @Test
    public void callsUnmonitoredAppsAndTheSettingOffStartNothing() {
        EdgeNotificationService service = start().get();
        long now = System.currentTimeMillis();
        // com.whatsapp is monitored, but these two posts carry call titles and must not start a
        // display; com.other.app is not in the filter at all.
        post(service, "com.whatsapp", "Incoming voice call", now);
        post(service, "com.whatsapp", "Incoming video call", now);
        post(service, "com.other.app", "Hello", now);
        idleFor(5000);
        assertNull(nextActivity());

        // With the service setting turned off, even a monitored CHAT post starts nothing.
        AppUtils.getSettings(app).edit().putBoolean("SHRD_PREFS_IS_NOTIFY_SERV_ENABLED", false).commit();
        post(service, CHAT, "Hello", now);
        idleFor(5000);
        assertNull(nextActivity());
    }

    @Test
    public void onlyNewNotificationsDropsPostsOlderThanScreenOffAndUnlock() {
        EdgeNotificationService service = start().get();
        long old = System.currentTimeMillis() - 60000;
        // Screen-off and unlock times are 1 ms later than the post time, so the post counts as
        // older than both.
        AppSettings.screenOffTime = old + 1;
        AppSettings.unlockTime = old + 1;
        post(service, CHAT, "Old", old);
        idleFor(2000);
        assertNull(nextActivity());
        // The dropped post also does not count as a matching notification.
        assertFalse(AppSettings.hasMatchingNotifications);

        // With onlyNewNotifications off, the same old post time now starts a display within a
        // second.
        AppSettings.onlyNewNotifications = false;
        post(service, CHAT, "Old too", old);
        idleFor(1000);
        assertNotNull(nextActivity());
    }
}
