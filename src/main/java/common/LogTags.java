/*
 * Constant tag strings passed as the where argument of AppUtils.logEvent.
 */
package common;

/**
 * Tags for AppUtils.logEvent.
 */
public class LogTags {
    public static final String SERVICE = "Service";
    public static final String ACTIVE_NOTIFICATIONS = "ActiveNotifications";
    public static final String DAILY_WINDOW = "DailyWindow";
}
