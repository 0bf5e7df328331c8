/*
 * Tests the launcher PermissionsActivity, started through the package's own launch intent. The
 * enable switch stores the service setting and either starts EdgeNotificationService or broadcasts
 * "stopService" to it, and the two buttons open the system notification-access settings and the
 * app picker.
 */
package com.brilatra.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brilatra.edge.service.EdgeNotificationService;

import common.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 1: the launcher, started from its MAIN/LAUNCHER intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    private PermissionsActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent must resolve to PermissionsActivity, so the test starts it the way the
        // launcher does.
        assertEquals(PermissionsActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionsActivity.class, launcher).setup().get();
    }

    @Test
    public void switchStoresTheSettingAndStartsOrStopsTheService() {
        PermissionsActivity activity = launch();
        List<String> commands = new ArrayList<>();
        // The receiver is registered after launch, so only commands sent by the switch are caught.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent.getStringExtra("command"));
            }
        }, new IntentFilter("com.brilatra.edge.service.NOTIFICATION_LISTENER_SERVICE"));
        Switch enable = activity.findViewById(R.id.sw_enable_notifications);

        // The first click turns the switch on, stores true and starts the service directly.
        enable.performClick();
        assertTrue(AppUtils.getSettings(activity).getBoolean("SHRD_PREFS_IS_NOTIFY_SERV_ENABLED", false));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(EdgeNotificationService.class.getName(), started.getComponent().getClassName());

        // The second click turns it off; the main looper is idled because LocalBroadcastManager
        // delivers broadcasts through a main-thread handler.
        enable.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppUtils.getSettings(activity).getBoolean("SHRD_PREFS_IS_NOTIFY_SERV_ENABLED", true));
        // Turning the switch off sends a single "stopService" command rather than starting
        // anything.
        assertEquals(List.of("stopService"), commands);
    }

    @Test
    public void buttonsOpenNotificationAccessAndTheAppPicker() {
        PermissionsActivity activity = launch();
        activity.findViewById(R.id.btn_notification_access).performClick();
        // The notification-access button opens the system notification-listener settings screen.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.btn_select_apps).performClick();
        // The select-apps button opens the InstalledAppList picker.
        assertEquals(InstalledAppList.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
