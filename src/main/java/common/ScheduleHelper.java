/*
 * Reads the daily reminder preference and posts the reminder notification. scheduleWindowCheck
 * schedules nothing itself: it calls back at once, on the caller's thread, with
 * SHRD_PREFS_DAILY_REMINDER (default false), and the caller decides whether to call
 * notifyWindowOpen.
 */
package common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brilatra.edge.PermissionsActivity;
import com.brilatra.edge.R;

/**
 * The evening reminder that the notification service checks once a day.
 */
public class ScheduleHelper {

    private static final String CHANNEL_ID = "edge_reminder";

    public interface WindowCheckCallback {
        void onWindowCheck(boolean enabled);
    }

    /**
     * Calls back with the reminder setting.
     */
    public static void scheduleWindowCheck(Context context, WindowCheckCallback callback) {
        callback.onWindowCheck(AppUtils.getSettings(context).getBoolean("SHRD_PREFS_DAILY_REMINDER", false));
    }

    /**
     * Posts the reminder; tapping it opens PermissionsActivity.
     */
    public static void notifyWindowOpen(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // IMPORTANCE_DEFAULT makes the reminder more prominent than the service's low-importance
        // channel.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(context, PermissionsActivity.class);
        Notification reminder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.reminder_title))
                .setContentText(context.getString(R.string.reminder_text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_IMMUTABLE))
                .build();
        // Notification ID 2 means a second reminder replaces the first instead of stacking, and
        // auto-cancel removes it on tap.
        manager.notify(2, reminder);
    }
}
