/*
 * Process-wide static fields shared by the settings loader, the display activities and the
 * notification service. The settings here are copies: a changed preference has no effect until
 * AppUtils.loadSettings runs again, and the defaults below match the ones that method uses.
 */
package common;

import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * The app's shared state: the settings that AppUtils.loadSettings reads from the default
 * SharedPreferences, and the notification service's run-time state.
 */
public class AppSettings {

    // Settings, loaded by AppUtils.loadSettings.
    public static SharedPreferences settings;
    /**
     * Lower-case package name to display colour; null until loadSettings first runs.
     */
    public static HashMap<String, Integer> monitoredPackages;
    public static boolean foregroundEnabled = false;
    // Window brightness from 0 to 1; -1 keeps the system brightness.
    public static float brightness = -1f;
    public static int systemBrightness = -1;
    public static boolean keepScreenOn = false;
    // -1 means no limit.
    public static int animationCycles = 5;
    public static int animationDuration = 2000;
    public static int gradientStyle = 1;
    public static boolean blockBackKey = false;
    public static boolean onlyNewNotifications = true;
    // DisplayLED's icon, in dp.
    public static int iconSize = 40;
    public static int iconX = 100;
    public static int iconY = 100;
    public static boolean movementEnabled = false;
    // DisplayWave: an item of R.array.edgeSides, and the wave style.
    public static String edgeSide = "";
    public static String waveStyle = "";
    // DisplayLightingEdge, in px.
    public static int edgeMargin = 10;
    public static int cornerRadius = 60;

    // Displays.
    public static boolean isListening = false;
    /**
     * Read by shouldLaunchActivity: while true, no new display is launched.
     */
    public static boolean isVisible = false;
    public static int displayMode = 0;

    // Notification service.
    public static int activityState = 0;
    public static boolean finalActivityLaunchSuccessful = false;
    public static boolean hasMatchingNotifications = false;
    public static boolean keyguardLocked = false;
    /**
     * Set by AppUtils.launchActivity and cleared by AppUtils.resetState.
     */
    public static boolean launchPending = false;
    public static boolean screenOff = false;
    public static long screenOffTime = 0;
    public static int screenState = 0;
    public static int serviceCount = 0;
    public static long unlockTime = 0;
}
