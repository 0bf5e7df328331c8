/*
 * Static helpers that tie the settings, the notification service and the display activities
 * together. Preferences always come from the default SharedPreferences, either read fresh per call
 * or copied in bulk into AppSettings by loadSettings. The launch path runs shouldLaunchActivity,
 * then launchActivity, which marks a launch pending, wakes the screen and opens the display class
 * chosen from SHRD_PREFS_DISPLAY_STYLE; resetState clears the pending marks later. Previews open
 * the same display class with extras, and stopPreview closes displays through a local broadcast.
 */
package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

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
import com.brilatra.edge.R;
import com.brilatra.edge.service.EdgeNotificationService;

import java.util.HashMap;

public class AppUtils {

    /**
     * Channel for the ongoing service notification; the reminder uses its own channel in
     * ScheduleHelper.
     */
    private static final String CHANNEL_ID = "edge_service";

    public static SharedPreferences getSettings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads the settings into AppSettings.
     */
    public static void loadSettings(Context context) {
        SharedPreferences prefs = getSettings(context);
        // The package filter is parsed again on each load, so a newly saved selection takes effect
        // at the next call.
        AppSettings.monitoredPackages = loadMonitoredPackages(context);
        AppSettings.foregroundEnabled = prefs.getBoolean("SHRD_PREFS_FOREGROUND_SERVICE", false);
        // Must be stored with putFloat; another type under this key makes getFloat throw
        // ClassCastException.
        AppSettings.brightness = prefs.getFloat("SHRD_PREFS_BRIGHTNESS", -1f);
        AppSettings.keepScreenOn = prefs.getBoolean("SHRD_PREFS_KEEP_SCREEN_ON", false);
        AppSettings.animationCycles = prefs.getInt("SHRD_PREFS_ANIMATION_CYCLES", 5);
        AppSettings.animationDuration = prefs.getInt("SHRD_PREFS_ANIMATION_DURATION", 2000);
        AppSettings.gradientStyle = prefs.getInt("SHRD_PREFS_GRADIENT_STYLE", 1);
        AppSettings.blockBackKey = prefs.getBoolean("SHRD_PREFS_BLOCK_BACK_KEY", false);
        AppSettings.onlyNewNotifications = prefs.getBoolean("SHRD_PREFS_ONLY_NEW_NOTIFICATIONS", true);
        AppSettings.iconSize = prefs.getInt("SHRD_PREFS_ICON_SIZE", 40);
        AppSettings.iconX = prefs.getInt("SHRD_PREFS_ICON_X", 100);
        AppSettings.iconY = prefs.getInt("SHRD_PREFS_ICON_Y", 100);
        AppSettings.movementEnabled = prefs.getBoolean("SHRD_PREFS_ICON_MOVEMENT", false);
        // The fallback is the third entry of R.array.edgeSides, so that array needs at least three
        // items or this throws.
        AppSettings.edgeSide = prefs.getString("SHRD_PREFS_EDGE_SIDE",
                context.getResources().getStringArray(R.array.edgeSides)[2]);
        AppSettings.waveStyle = prefs.getString("SHRD_PREFS_WAVE_STYLE", "");
        AppSettings.edgeMargin = prefs.getInt("SHRD_PREFS_EDGE_MARGIN", 10);
        AppSettings.cornerRadius = prefs.getInt("SHRD_PREFS_CORNER_RADIUS", 60);
    }

    /**
     * Full screen over the lock screen, turning the screen on and keeping it on.
     */
    public static void setupWindow(Activity activity) {
        // setShowWhenLocked and setTurnScreenOn need API 27 or later.
        activity.setShowWhenLocked(true);
        activity.setTurnScreenOn(true);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * True lets the volume keys through to the system.
     */
    public static boolean allowVolumeKeys(Context context) {
        // Defaults to true, so volume keys pass through unless the user turned this off.
        return getSettings(context).getBoolean("SHRD_PREFS_ALLOW_VOLUME_KEYS", true);
    }

    public static long getCallDelayMs(Context context) {
        // Stored as an int in milliseconds and widened to long; 0 when unset.
        return getSettings(context).getInt("SHRD_PREFS_CALL_DELAY", 0);
    }

    public static void logScreen(String screenName, Context context) {
        LogHelper.info("Screen", screenName);
    }

    public static void logEvent(Context context, String where, String what, String message) {
        LogHelper.info(where, what + ": " + message);
    }

    /**
     * A dp value in pixels.
     */
    public static float dpToPx(Context context, int dp) {
        // Scales by screen density: at a density of 2.0, 40 dp gives 80 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void startForegroundService(Context context) {
        // A service started this way must call startForeground soon, or the system stops it.
        context.startForegroundService(new Intent(context, EdgeNotificationService.class));
    }

    public static Notification buildServiceNotification(Context context) {
        // Creating a channel whose ID already exists changes at most its name, so doing it on
        // every build is harmless.
        context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, context.getString(R.string.service_channel), NotificationManager.IMPORTANCE_LOW));
        Intent intent = new Intent(context, PermissionsActivity.class);
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.star_on)
                .setContentTitle(context.getString(R.string.service_notification_title))
                .setContentIntent(PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }

    public static void openActivity(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        // NEW_TASK lets a service or application context, not only an activity, start the display.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isKeyguardLocked(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    public static boolean isScreenInteractive(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static boolean isScreenOn(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Only STATE_ON counts; doze and other display states read as off, unlike
        // isScreenInteractive, which asks PowerManager.
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY).getState() == Display.STATE_ON;
    }

    public static void resetState(Context context) {
        // Clears both launch marks; AppSettings.isVisible is left as it is.
        AppSettings.launchPending = false;
        AppSettings.finalActivityLaunchSuccessful = false;
    }

    /**
     * Parses the filter that InstalledAppList saves, "package:colour,package:colour,", into lower
     * case package names and colours. Malformed entries are skipped.
     */
    public static HashMap<String, Integer> loadMonitoredPackages(Context context) {
        HashMap<String, Integer> packages = new HashMap<>();
        // Example: "Com.Mail:-16776961,bad,x:zz," splits into three entries, since split drops the
        // trailing empty piece.
        String filter = getSettings(context).getString("SHRD_PREFS_NOTIFICATION_FILTER", "");
        for (String entry : filter.split(",")) {
            int separator = entry.lastIndexOf(':');
            // Skips entries with no colon or an empty package part, such as "bad" or ":5".
            if (separator <= 0) {
                continue;
            }
            try {
                // lastIndexOf splits at the final colon, and a repeated package keeps its last
                // colour; in the example Com.Mail becomes com.mail with -16776961.
                packages.put(entry.substring(0, separator).trim().toLowerCase(),
                        Integer.parseInt(entry.substring(separator + 1).trim()));
            } catch (NumberFormatException e) {
                // A non-numeric colour, as in "x:zz", is logged and skipped without stopping the
                // parse.
                LogHelper.error("AppUtils", "Skipped filter entry " + entry);
            }
        }
        return packages;
    }

    /**
     * The service is enabled, no display is showing, and the screen is off or locked.
     */
    public static boolean shouldLaunchActivity(Context context) {
        // The enabled flag is read fresh from preferences while isVisible comes from AppSettings;
        // a locked keyguard counts even with the screen on.
        return getSettings(context).getBoolean("SHRD_PREFS_IS_NOTIFY_SERV_ENABLED", false)
                && !AppSettings.isVisible
                && (!isScreenInteractive(context) || isKeyguardLocked(context));
    }

    public static void launchActivity(Context context) {
        // launchPending stays true until resetState runs. The wake lock is taken before the
        // activity starts so the screen comes on; it lapses after ten seconds if not released.
        AppSettings.launchPending = true;
        ServiceHelper.acquireWakeLock();
        openActivity(context, getDisplayClass(context));
    }

    public static void startPreview(Context context) {
        Intent intent = new Intent(context, getDisplayClass(context));
        // Marks the launch as a preview and passes the saved wave style directly, whatever
        // AppSettings holds.
        intent.putExtra("launchLocation", "PREVIEW");
        intent.putExtra("waveStyle", getSettings(context).getString("SHRD_PREFS_WAVE_STYLE", ""));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void stopPreview(Context context) {
        // Same action and ntype closeApp that the display tests send to close a display.
        Intent intent = new Intent("com.brilatra.edge.NOTIFICATION_LISTENER_HOME");
        intent.putExtra("ntype", "closeApp");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The display that SHRD_PREFS_DISPLAY_STYLE names.
     */
    private static Class<?> getDisplayClass(Context context) {
        // Unknown or missing values fall back to DisplayLightingEdge, as LIGHTING_EDGE does.
        switch (getSettings(context).getString("SHRD_PREFS_DISPLAY_STYLE", "LIGHTING_EDGE")) {
            case "LED":
                return DisplayLED.class;
            case "CIRCLE":
                return DisplayCircleDesign.class;
            case "CAMERA_CUTOUT":
                return DisplayCameraCutout.class;
            case "PULSE":
                return DisplayPulse.class;
            case "PULSE_DESIGN":
                return DisplayPulseDesign.class;
            case "RING":
                return DisplayRing.class;
            case "WAVE":
                return DisplayWave.class;
            case "MATRIX":
                return DisplayMatrix.class;
            default:
                return DisplayLightingEdge.class;
        }
    }
}
