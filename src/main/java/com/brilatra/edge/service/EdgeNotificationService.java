/*
 * Watches notifications from the packages listed in AppSettings.monitoredPackages and, depending
 * on screen and keyguard state, launches an activity about one second after a matching
 * notification arrives. Posted notifications go to handleStateChange, then scheduleRecheck, which
 * rescans the active notifications and, if any match and no launch has yet been marked successful,
 * queues delayedCheckTask. While the screen is off and unlocked, pollTask polls every three
 * seconds instead. startMonitoring registers a local command receiver, a screen-state receiver and
 * an alarm receiver, and stopMonitoring unregisters them. All cross-component state lives in
 * static AppSettings fields, and matches are also broadcast as a package-to-value map on the
 * NOTIFICATION_LISTENER_HOME action.
 */
package com.brilatra.edge.service;

import common.AppSettings;
import common.AppUtils;
import common.LogHelper;
import common.LogTags;
import common.NotificationAccess;
import common.ScheduleHelper;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.brilatra.edge.PermissionsActivity;
import com.brilatra.edge.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import common.ServiceHelper;

/**
 * Runs as the system-bound notification listener and also as a started foreground service; both
 * lifecycles share the fields below.
 */
public class EdgeNotificationService extends NotificationListenerService {

    /**
     * Receives in-process commands on the NOTIFICATION_LISTENER_SERVICE action through
     * LocalBroadcastManager, registered in startMonitoring.
     */
    class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each intent must carry a "command" extra; with none, command is null and the equals
            // call throws.
            String command = intent.getStringExtra("command");
            if (command.equals("clearall")) {
                cancelAllNotifications();
            } else if (!intent.getStringExtra("command").equals("makeawake")) {
                if (intent.getStringExtra("command").equals("list")) {
                    sendNotificationList(EdgeNotificationService.this);
                } else if (intent.getStringExtra("command").equalsIgnoreCase("activityHidden")) {
                    // Re-evaluation runs only while activityState is 0, the same gate that
                    // controls the nlist broadcast in collectActiveNotifications.
                    if (AppSettings.activityState == 0) {
                        applyStateChange(EdgeNotificationService.this, false);
                    }
                } else if (intent.getStringExtra("command").equalsIgnoreCase("stopService")) {
                    // Monitoring is torn down before unbinding, so receivers and pending callbacks
                    // are gone by the time the service stops.
                    stopMonitoring();
                    try {
                        stopListenerService();
                    } catch (Exception e) {
                        LogHelper.error("EdgeNotificationService", "Service manager can't stop service " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Keeps AppSettings.screenState current: 0 for screen on, 1 for screen off, 2 once the user is
     * present after unlocking.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                AppSettings.screenState = 0;
                AppSettings.screenOff = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O onward, the helper's wake lock is released as soon as the
                    // screen comes back on.
                    getWakeHelper(EdgeNotificationService.this);
                    ServiceHelper.releaseWakeLock();
                }
            } else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                AppSettings.screenOff = true;
                AppSettings.keyguardLocked = AppUtils.isKeyguardLocked(context);
                AppSettings.screenOffTime = System.currentTimeMillis();
                // Screen off after a present user with the keyguard already locked moves
                // unlockTime to now, so the onlyNewNotifications filter treats only later posts as
                // new.
                if (AppSettings.screenState == 2 && AppSettings.keyguardLocked) {
                    AppSettings.unlockTime = System.currentTimeMillis();
                }
                AppSettings.screenState = 1;
                AppUtils.resetState(EdgeNotificationService.this);
                // With screenOff now true, handleStateChange rechecks at once if the keyguard is
                // locked; otherwise it restarts pollTask.
                applyStateChange(EdgeNotificationService.this, false);
            } else if (intent.getAction().equals("android.intent.action.USER_PRESENT")) {
                AppSettings.screenOff = false;
                AppSettings.screenState = 2;
                AppSettings.keyguardLocked = AppUtils.isKeyguardLocked(context);
                // closeApp goes out only when the device is both unlocked and interactive, not
                // merely when USER_PRESENT arrives.
                if (!AppUtils.isKeyguardLocked(EdgeNotificationService.this) &&
                        AppUtils.isScreenInteractive(EdgeNotificationService.this)) {
                    Intent closeIntent = new Intent("com.brilatra.edge.NOTIFICATION_LISTENER_HOME");
                    closeIntent.putExtra("ntype", "closeApp");
                    getLocalBroadcaster(EdgeNotificationService.this).sendBroadcast(closeIntent);
                }
            }
        }
    }

    /**
     * Milliseconds pollTask has waited without firing; set back to 0 each time it fires.
     */
    private long pollDelay = 0L;
    /**
     * With the screen off, the first run sees pollDelay 0 and reposts; the second run, 3000 ms
     * later, sees 3000 and fires.
     */
    private final long pollIntervalMs = 3000L;
    /**
     * Set by startMonitoring and cleared in onDestroy; onCreate reads it to avoid starting the
     * foreground service twice.
     */
    private boolean running = false;
    /**
     * Set in onBind and cleared in onUnbind and stopMonitoring; startMonitoring calls
     * restartListener when it is false.
     */
    private boolean bound = false;
    private CommandReceiver commandReceiver;
    private ScreenStateReceiver screenReceiver;
    private NotificationWatcher notificationWatcher;
    private AlarmReceiver alarmReceiver;
    private ServiceHelper wakeHelper;
    private Handler delayHandler;
    private Handler pollHandler;
    private LocalBroadcastManager localBroadcaster;
    private SharedPreferences prefs;
    private SimpleDateFormat dateFormat;
    /**
     * Timestamp plus device model recorded at bind time and logged again at unbind.
     */
    private String connectionInfo = "";
    /**
     * Today's window bounds and the midnight of the last scheduled check; each is rebuilt once it
     * falls before today's midnight.
     */
    private Calendar windowStart;
    private Calendar windowEnd;
    private Calendar lastWindowCheck;

    public EdgeNotificationService() {
    }

    // Runs the scheduled check at most once a day, between 19:00 and 21:00.
    private void checkDailyWindow() {
        try {
            Date now = new Date();
            Calendar today = Calendar.getInstance();
            // Truncates to midnight today.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            // Rebuilt only when missing or from an earlier day, so within one day the same 19:00
            // instance is reused.
            if (windowStart == null || windowStart.before(today)) {
                windowStart = Calendar.getInstance();
                windowStart.set(Calendar.HOUR_OF_DAY, 19);
                windowStart.set(Calendar.MINUTE, 0);
                windowStart.set(Calendar.SECOND, 0);
                windowStart.set(Calendar.MILLISECOND, 0);
            }
            if (windowEnd == null || windowEnd.before(today)) {
                windowEnd = Calendar.getInstance();
                windowEnd.set(Calendar.HOUR_OF_DAY, 21);
                windowEnd.set(Calendar.MINUTE, 0);
                windowEnd.set(Calendar.SECOND, 0);
                windowEnd.set(Calendar.MILLISECOND, 0);
            }

            // lastWindowCheck is set only when a check is actually scheduled. A notification at
            // 18:30 therefore leaves the day open, one at 19:15 schedules and stores today's
            // midnight, and one at 20:00 is skipped because that midnight is not before today.
            if (lastWindowCheck == null || lastWindowCheck.before(today)) {
                Date start = windowStart.getTime();
                Date end = windowEnd.getTime();
                // Both bounds are strict, so a notification at exactly 19:00:00.000 does not
                // count.
                if (now.after(start) && now.before(end)) {
                    ScheduleHelper.scheduleWindowCheck(this, enabled -> onWindowCheck(enabled));
                    lastWindowCheck = today;
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, so notification handling continues regardless.
            AppUtils.logEvent(this, LogTags.SERVICE,
                    LogTags.DAILY_WINDOW, e.getMessage());
        }
    }

    /**
     * Checks in order: a forced recheck, a locked keyguard, a screen off but unlocked (restart
     * polling), then a screen on and unlocked, which rechecks only while a launch is pending.
     */
    private void handleStateChange(boolean enabled) {
        if (enabled) {
            scheduleRecheck();
            return;
        }
        if (AppUtils.isKeyguardLocked(this)) {
            scheduleRecheck();
            return;
        }
        if (AppSettings.screenOff) {
            if (pollHandler != null) {
                // Removing the task before posting keeps a single poll chain running, and the post
                // restarts it with the current pollDelay.
                pollHandler.removeCallbacks(pollTask);
                pollHandler.post(pollTask);
            }
            return;
        }
        if (AppSettings.launchPending) {
            scheduleRecheck();
        } else {
            // Marking the launch successful makes scheduleRecheck skip the delayed launch until a
            // new notification clears this flag.
            AppSettings.finalActivityLaunchSuccessful = true;
        }
    }

    private void onWindowCheck(boolean enabled) {
        if (enabled) {
            ScheduleHelper.notifyWindowOpen(this);
        }
    }

    /**
     * Refreshes hasMatchingNotifications first, because the decision to queue the 1000 ms launch
     * check depends on it.
     */
    private void scheduleRecheck() {
        refreshNotifications();
        if (AppSettings.hasMatchingNotifications && !AppSettings.finalActivityLaunchSuccessful) {
            scheduleDelayedCheck(1000L);
        }
    }

    private void refreshNotifications() {
        collectActiveNotifications();
    }

    /**
     * Builds a map from each matching package to its value in monitoredPackages, at most one entry
     * per package. A package whose earlier notification fails the time filter is still tested
     * again on its later notifications.
     */
    private void collectActiveNotifications() {
        boolean matchFound = false;

        HashMap<String, Integer> notificationMap = new HashMap<>();
        StatusBarNotification[] notifications = null;
        // Cleared before the query, so a failed query leaves the flag false and sends no
        // broadcast.
        AppSettings.hasMatchingNotifications = false;

        // Any of the three failures is logged and leaves notifications null, so the scan ends with
        // no match.
        try {
            notifications = getActiveNotifications();
        } catch (SecurityException e) {
            Log.e("EdgeNotificationService", e.getMessage());
            AppUtils.logEvent(
                    this,
                    LogTags.SERVICE,
                    LogTags.ACTIVE_NOTIFICATIONS,
                    e.getMessage());
        } catch (RuntimeException re) {
            Log.e("EdgeNotificationService", re.getMessage());
            AppUtils.logEvent(
                    this,
                    LogTags.SERVICE,
                    LogTags.ACTIVE_NOTIFICATIONS,
                    re.getMessage());
        } catch (OutOfMemoryError om) {
            Log.e("EdgeNotificationService", om.getMessage());
            AppUtils.logEvent(
                    this,
                    LogTags.SERVICE,
                    LogTags.ACTIVE_NOTIFICATIONS,
                    om.getMessage());
        }
        if (notifications != null) {
            for (StatusBarNotification sbn : notifications) {
                // Lookups use the lowercased package name, so keys in monitoredPackages only match
                // if they are lowercase.
                String pkg = sbn.getPackageName().toLowerCase();
                // Loaded lazily here in case the scan runs before startMonitoring has filled the
                // map.
                if (AppSettings.monitoredPackages == null) {
                    AppSettings.monitoredPackages = AppUtils.loadMonitoredPackages(this);
                }
                if (AppSettings.monitoredPackages.containsKey(pkg) && !notificationMap.containsKey(pkg)) {
                    String title, text;
                    // Ticker text is the fallback title; the android.title extra overrides it when
                    // present.
                    if (sbn.getNotification().tickerText != null) {
                        title = sbn.getNotification().tickerText.toString().toLowerCase(Locale.US);
                    } else {
                        title = "";
                    }
                    Bundle extras = sbn.getNotification().extras;
                    if (extras.getCharSequence("android.title") != null) {
                        title = extras.getCharSequence("android.title").toString().toLowerCase(Locale.US);
                    }
                    if (extras.getCharSequence("android.text") != null) {
                        text = extras.getCharSequence("android.text").toString().toLowerCase(Locale.US);
                    } else {
                        text = "";
                    }
                    boolean recentCall = false;
                    // Membership is a substring test on one joined string, so any package name
                    // contained in that text is treated as a caller app.
                    if ("com.android.phone,com.android.dialer,com.android.server.telecom,com.samsung.android.dialercom.google.android.dialercom.sh.smart.caller".contains(pkg)) {
                        // A call counts as recent when the screen is off and screenOffTime minus
                        // (post time plus call delay) is under 2000. For example, off at 10000,
                        // posted at 5000 with a delay of 4000 gives 1000, which is recent; posted
                        // at 2000, it gives 4000, which is not.
                        if (!AppUtils.isScreenInteractive(this) &&
                                (AppSettings.screenOffTime - (sbn.getPostTime() + AppUtils.getCallDelayMs(this))) < 2000) {
                            recentCall = true;
                        } else {
                            recentCall = false;
                        }
                    } else if ("com.google.android.apps.messaging,com.android.messaging,com.android.mms,com.google.android.talk,com.samsung.android.messagingcom.transsion.smartmessage".contains(pkg)) {
                        boolean isSmsApp = true;
                    }

                    String number = "1".trim();
                    if (!number.equalsIgnoreCase("")) {
                        // With onlyNewNotifications off, every monitored notification matches.
                        // With it on, the post time must be at or after unlockTime or
                        // screenOffTime, or the notification must be a recent call while the
                        // screen is off. For example, with unlockTime 50000 and screenOffTime
                        // 40000, a post at 45000 passes.
                        if (!AppSettings.onlyNewNotifications ||
                                (AppSettings.onlyNewNotifications &&
                                        (sbn.getPostTime() >= AppSettings.unlockTime ||
                                                sbn.getPostTime() >= AppSettings.screenOffTime ||
                                                (!AppUtils.isScreenInteractive(this) && recentCall)))) {
                            notificationMap.put(pkg, AppSettings.monitoredPackages.get(pkg));
                            matchFound = true;
                        }
                    }
                }
            }
        }

        AppSettings.hasMatchingNotifications = matchFound;
        // The map goes out only when something matched and activityState is 0; a HashMap extra is
        // serializable, so it can travel in the intent.
        if (AppSettings.hasMatchingNotifications && AppSettings.activityState == 0) {
            Intent broadcastIntent = new Intent("com.brilatra.edge.NOTIFICATION_LISTENER_HOME");
            broadcastIntent.putExtra("ntype", "nlist");
            broadcastIntent.putExtra("hmNotificationsDetails", notificationMap);
            // Before startMonitoring creates the broadcaster, matches are still recorded but
            // nothing is broadcast.
            if (localBroadcaster != null) {
                localBroadcaster.sendBroadcast(broadcastIntent);
            }
        }
    }

    public void startMonitoring() {
        // Stopping first unregisters receivers and drops callbacks from an earlier start, so
        // repeated start commands do not stack them. It also sends closeApp, decrements a positive
        // serviceCount before the increment below and clears bound, so restartListener at the end
        // always runs.
        stopMonitoring();
        running = true;
        // Counts active starts; stopMonitoring decrements it and never lets it drop below zero.
        AppSettings.serviceCount++;

        if (delayHandler == null) {
            delayHandler = new Handler();
        }
        if (pollHandler == null) {
            pollHandler = new Handler();
        }
        if (localBroadcaster == null) {
            localBroadcaster = LocalBroadcastManager.getInstance(this);
        }
        if (notificationWatcher == null) {
            notificationWatcher = new NotificationWatcher(this);
        }
        notificationWatcher.start();
        Notification notification = AppUtils.buildServiceNotification(this);
        // Without notification access, the permission screen opens and the service stops. The
        // method does not return here, so the registrations below still run.
        if (!NotificationAccess.isEnabled(this) || !NotificationAccess.hasPermission(this)) {
            AppUtils.openActivity(this, PermissionsActivity.class);
            stopListenerService();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android Q and later, notification id 1 is promoted with the special-use
            // foreground type.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, notification);
        }
        AppSettings.hasMatchingNotifications = false;
        AppUtils.resetState(this);
        AppSettings.keyguardLocked = AppUtils.isKeyguardLocked(this);
        // Reloaded on every start so that changed settings take effect without recreating the
        // service.
        AppSettings.monitoredPackages = AppUtils.loadMonitoredPackages(this);

        if (commandReceiver == null) {
            commandReceiver = new CommandReceiver();
        }
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("com.brilatra.edge.service.NOTIFICATION_LISTENER_SERVICE");
        // Registered with the local broadcaster, so only senders in this process can reach the
        // command receiver.
        localBroadcaster.registerReceiver(commandReceiver, commandFilter);

        if (screenReceiver == null) {
            screenReceiver = new ScreenStateReceiver();
        }
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction("android.intent.action.SCREEN_OFF");
        screenFilter.addAction("android.intent.action.SCREEN_ON");
        screenFilter.addAction("android.intent.action.USER_PRESENT");
        // Screen on and off broadcasts are delivered only to receivers registered at runtime,
        // which is why this one is registered here.
        this.registerReceiver(screenReceiver, screenFilter);

        if (alarmReceiver == null) {
            alarmReceiver = new AlarmReceiver();
        }
        IntentFilter alarmFilter = new IntentFilter();
        this.registerReceiver(alarmReceiver, alarmFilter);

        this.wakeHelper = new ServiceHelper(this);
        // The initial screenOff value must be set before handleStateChange, whose branches depend
        // on it.
        AppSettings.screenOff = !AppUtils.isScreenOn(this);
        // Evaluates the current state once, so a device that is already locked or has its screen
        // off starts rechecking or polling right away.
        handleStateChange(false);
        collectActiveNotifications();
        if (!bound) {
            restartListener();
        }
    }

    /**
     * Restarts the timer on every call, so only one delayed check is ever pending. For example,
     * calls at t=0 and t=600 with 1000 ms give a single run at t=1600.
     */
    public void scheduleDelayedCheck(long timer) {
        if (delayHandler == null) {
            delayHandler = new Handler();
        }
        delayHandler.removeCallbacks(delayedCheckTask);
        delayHandler.postDelayed(delayedCheckTask, timer);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // dateFormat is created in onCreate; if formatting throws, the catch logs the error
        // message instead of the connection info.
        this.bound = true;
        try {
            connectionInfo = dateFormat.format(new Date()) + "_" + Build.MODEL;
            AppUtils.logEvent(
                    this,
                    "onBind",
                    "onBind",
                    connectionInfo);
        } catch (Exception e) {
            AppUtils.logEvent(
                    this,
                    LogTags.SERVICE,
                    "onBind",
                    e.getMessage());
        }
        // Returning the superclass binder keeps the system's listener binding working.
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When the notify setting is on and monitoring is not yet running, the service is started
        // as a foreground service through AppUtils.
        if (prefs.getBoolean("SHRD_PREFS_IS_NOTIFY_SERV_ENABLED", false)
                && !running) {
            AppUtils.startForegroundService(this);
        }
        dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // running is cleared before teardown so a later onCreate can start the service again.
        running = false;
        stopMonitoring();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        // Captured before any processing, so the branch below sees the screen state as it was when
        // the notification arrived.
        boolean alreadyOff = AppSettings.screenOff;
        String pkg = notification.getPackageName().toLowerCase();

        // Posted notifications are ignored until the package map has been loaded.
        if (AppSettings.monitoredPackages != null) {
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
            }
            if (prefs.getBoolean("SHRD_PREFS_IS_NOTIFY_SERV_ENABLED", false)
                    && AppSettings.monitoredPackages.containsKey(pkg)) {
                String title = "";
                String text = "";
                Bundle extras = notification.getNotification().extras;
                if (extras.getCharSequence("android.title") != null) {
                    title = extras.getCharSequence("android.title").toString().toLowerCase(Locale.US);
                }
                if (extras.getCharSequence("android.text") != null) {
                    text = extras.getCharSequence("android.text").toString().toLowerCase(Locale.US);
                }
                if (pkg.equalsIgnoreCase("com.whatsapp") && (title.contains(getResources().getString(R.string.whatsapp_call)) || title.contains(getResources().getString(R.string.whatsapp_video_call)))) {
                    // these WhatsApp notifications are skipped
                } else if (!AppUtils.isScreenInteractive(this) && !alreadyOff && "com.android.phone,com.android.dialer,com.android.server.telecom,com.samsung.android.dialercom.google.android.dialercom.sh.smart.caller".contains(pkg)) {
                    AppSettings.finalActivityLaunchSuccessful = false;
                    handleStateChange(true);
                } else {
                    // Clearing the flag lets scheduleRecheck queue a fresh launch for this
                    // notification.
                    AppSettings.finalActivityLaunchSuccessful = false;
                    LogHelper.info("EdgeNotificationService",
                            "onNotificationPosted Updating wasFinalActivityLaunchSuccessful: " +
                                    AppSettings.finalActivityLaunchSuccessful);
                    handleStateChange(false);
                }
            }
        }
        // Runs for every posted notification, whether monitored or not.
        checkDailyWindow();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // The lookup uses the package name as given, without lowercasing.
        String pkg = sbn.getPackageName();
        Map monitoredPackages = AppSettings.monitoredPackages;
        if (monitoredPackages != null && monitoredPackages.containsKey(pkg)) {
            // Rescanning recomputes hasMatchingNotifications, so the match flag drops once the
            // last matching notification is gone; no launch is queued from here.
            refreshNotifications();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command runs startMonitoring, which first tears down the previous
        // registration.
        startMonitoring();
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // When the app's task is swiped away and the service is enabled, a one-shot alarm restarts
        // it about one second later.
        if (prefs.getBoolean("SHRD_PREFS_IS_NOTIFY_SERV_ENABLED", false)) {

            Intent restart = new Intent(getApplicationContext(),
                    EdgeNotificationService.class);
            restart.setPackage(getPackageName());

            PendingIntent pIntent = PendingIntent.getService(
                    getApplicationContext(),
                    1,
                    restart,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );

            AlarmManager alarmService =
                    (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            long restartTime = SystemClock.elapsedRealtime() + 1000;

            // ELAPSED_REALTIME alarms do not wake the device, so the restart may wait until the
            // device is next awake.
            alarmService.set(AlarmManager.ELAPSED_REALTIME, restartTime, pIntent);
        }

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        AppUtils.logEvent(
                this,
                "onUnbind",
                "onUnbind",
                connectionInfo);
        return super.onUnbind(intent);
    }

    /**
     * Each step has its own try, so a failed unbind still lets stopForeground and stopSelf run.
     */
    public void stopListenerService() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                requestUnbind();
            }
        } catch (Exception e) {
            LogHelper.error("EdgeNotificationService", "Failed to unbind NotificationListenerService: " + e.getMessage());
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            stopSelf();
        } catch (Exception e) {
            LogHelper.error("EdgeNotificationService", "Service manager can't stop service " + e.getMessage());
        }
    }

    /**
     * Disabling and then re-enabling the component makes the system drop and re-establish the
     * listener binding, and requestRebind asks for it directly on Android N and later;
     * DONT_KILL_APP keeps the process alive through both changes.
     */
    public void restartListener() {
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(this, EdgeNotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(this, EdgeNotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationListenerService.requestRebind(new ComponentName(this, EdgeNotificationService.class));
        }
    }

    /**
     * These static accessors let the inner receivers and other classes in this package reach
     * private members.
     */
    static Handler getPollHandler(EdgeNotificationService service) {
        return service.pollHandler;
    }

    static LocalBroadcastManager getLocalBroadcaster(EdgeNotificationService service) {
        return service.localBroadcaster;
    }

    static Runnable getPollTask(EdgeNotificationService service) {
        return service.pollTask;
    }

    static ServiceHelper getWakeHelper(EdgeNotificationService service) {
        return service.wakeHelper;
    }

    static void applyStateChange(EdgeNotificationService service, boolean enabled) {
        service.handleStateChange(enabled);
    }

    static void triggerRecheck(EdgeNotificationService service) {
        service.scheduleRecheck();
    }

    static void sendNotificationList(EdgeNotificationService service) {
        service.collectActiveNotifications();
    }

    /**
     * One try covers the whole teardown, so a failure in one step skips the later steps silently.
     * Each receiver is nulled after unregistering, so a second call skips it.
     */
    public void stopMonitoring() {
        this.bound = false;
        try {
            if (delayHandler != null) {
                delayHandler.removeCallbacks(delayedCheckTask);
            }
            if (pollHandler != null) {
                pollHandler.removeCallbacks(pollTask);
            }
            if (commandReceiver != null) {
                // localBroadcaster is always set when commandReceiver is, because startMonitoring
                // creates the broadcaster first.
                localBroadcaster.unregisterReceiver(commandReceiver);
                commandReceiver = null;
            }
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
                screenReceiver = null;
            }
            if (notificationWatcher != null) {
                notificationWatcher.stop();
                notificationWatcher = null;
            }
            if (alarmReceiver != null) {
                unregisterReceiver(alarmReceiver);
                alarmReceiver = null;
            }
            if (AppSettings.serviceCount > 0) {
                AppSettings.serviceCount--;
            }
            Intent closeIntent = new Intent("com.brilatra.edge.NOTIFICATION_LISTENER_HOME");
            closeIntent.putExtra("ntype", "closeApp");
            if (localBroadcaster != null) {
                localBroadcaster.sendBroadcast(closeIntent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fires when the screen is on over a locked keyguard, or when the screen is off and at least
     * 3000 ms have passed. It then stamps unlockTime, resets the counter and rechecks if the
     * screen is off or locked; otherwise it reposts itself in 3000 ms, adding to pollDelay.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            AppSettings.keyguardLocked = AppUtils.isKeyguardLocked(EdgeNotificationService.this);
            boolean interactive = AppUtils.isScreenInteractive(EdgeNotificationService.this);

            if ((interactive && AppSettings.keyguardLocked) ||
                    (!interactive && pollDelay >= pollIntervalMs)) {
                AppSettings.unlockTime = System.currentTimeMillis();
                pollDelay = 0;
                if (AppSettings.screenOff || AppSettings.keyguardLocked) {
                    scheduleRecheck();
                }
            } else {
                pollDelay += pollIntervalMs;
                // Removing first keeps a single chain running even if handleStateChange has posted
                // the task meanwhile.
                pollHandler.removeCallbacks(pollTask);
                pollHandler.postDelayed(pollTask, pollIntervalMs);
            }
        }
    };

    /**
     * While a launch is pending, it only records success. Otherwise it launches if
     * shouldLaunchActivity allows; if not, the flag stays false so a later recheck can queue
     * another attempt.
     */
    private final Runnable delayedCheckTask = new Runnable() {
        @Override
        public void run() {

            if (AppSettings.launchPending) {
                AppSettings.finalActivityLaunchSuccessful = true;
            } else {
                if (AppUtils.shouldLaunchActivity(EdgeNotificationService.this)) {
                    AppSettings.finalActivityLaunchSuccessful = true;
                    AppUtils.launchActivity(EdgeNotificationService.this);
                } else {
                    AppSettings.finalActivityLaunchSuccessful = false;
                }
            }
        }
    };
}
