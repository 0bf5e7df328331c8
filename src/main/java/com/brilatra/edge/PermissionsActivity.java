/*
 * Lets the user switch the notification service on and off, and opens the screens for notification
 * access and app selection. The switch state lives in the preference
 * SHRD_PREFS_IS_NOTIFY_SERV_ENABLED, which AppUtils.shouldLaunchActivity also reads before any
 * display is launched.
 */
package com.brilatra.edge;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.AppUtils;
import common.NotificationAccess;

/**
 * The launcher: turns the notification service on and off, and leads to notification access and
 * the app picker.
 */
public class PermissionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        Switch enableSwitch = findViewById(R.id.sw_enable_notifications);
        enableSwitch.setChecked(AppUtils.getSettings(this).getBoolean("SHRD_PREFS_IS_NOTIFY_SERV_ENABLED", false));
        // The listener is attached after setChecked, so restoring the saved state does not start
        // or stop the service.
        enableSwitch.setOnCheckedChangeListener((button, enabled) -> {
            AppUtils.getSettings(this).edit().putBoolean("SHRD_PREFS_IS_NOTIFY_SERV_ENABLED", enabled).commit();
            if (enabled) {
                AppUtils.startForegroundService(this);
            } else {
                // Stopping goes through a local broadcast carrying the command stopService, not a
                // direct call on the service.
                Intent intent = new Intent("com.brilatra.edge.service.NOTIFICATION_LISTENER_SERVICE");
                intent.putExtra("command", "stopService");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        });

        findViewById(R.id.btn_notification_access).setOnClickListener(v -> {
            if (!NotificationAccess.hasPermission(this)) {
                // Request code 1; the settings screen below opens whether or not the permission is
                // already held.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        });
        findViewById(R.id.btn_select_apps).setOnClickListener(v ->
                startActivity(new Intent(this, InstalledAppList.class)));
    }
}
