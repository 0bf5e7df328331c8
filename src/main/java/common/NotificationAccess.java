/*
 * Answers two permission questions: whether EdgeNotificationService has notification listener
 * access, and whether the app may post notifications.
 */
package common;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.brilatra.edge.service.EdgeNotificationService;

public class NotificationAccess {

    /**
     * True when the user gave this app's listener notification access.
     */
    public static boolean isEnabled(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Access is granted per listener component, so this must name the service declared as the
        // listener.
        return manager.isNotificationListenerAccessGranted(
                new ComponentName(context, EdgeNotificationService.class));
    }

    /**
     * POST_NOTIFICATIONS is a run-time permission from API 33; before that it is always held.
     */
    public static boolean hasPermission(Context context) {
        // Below API 33, checkSelfPermission is never consulted.
        if (Build.VERSION.SDK_INT >= 33) {
            return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }
}
