/*
 * Static holder that the notification service fills by constructing an instance; until then,
 * acquiring and releasing do nothing and stopService has no service to stop.
 */
package common;

import android.app.Service;
import android.content.Context;
import android.os.PowerManager;

import com.brilatra.edge.service.EdgeNotificationService;

/**
 * Holds the running notification service and the wake lock that turns the screen on for a
 * display.
 */
public class ServiceHelper {

    private static EdgeNotificationService service;
    private static PowerManager.WakeLock wakeLock;

    public ServiceHelper(EdgeNotificationService notificationService) {
        // Each new instance replaces the stored service, but the wake lock is created once and
        // reused.
        service = notificationService;
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) notificationService.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "edge:display");
        }
    }

    public static void acquireWakeLock() {
        if (wakeLock != null) {
            // The timed acquire lets the lock lapse after ten seconds even if releaseWakeLock
            // never runs.
            wakeLock.acquire(10000);
        }
    }

    public static void releaseWakeLock() {
        // isHeld is checked first because releasing a lock that is not held throws, as happens
        // after the timeout.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Called when a display closes: the service leaves the foreground and its notification goes.
     */
    public static void stopService() {
        if (service != null) {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        }
        releaseWakeLock();
    }
}
