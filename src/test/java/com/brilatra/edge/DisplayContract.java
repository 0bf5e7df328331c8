/*
 * Robolectric tests that every display activity must pass, with each subclass supplying the
 * activity class and how to read its colour, motion and touch target. Each test writes
 * preferences, starts the display through an ActivityController, drives it with local broadcasts,
 * key and touch events, and advances the paused main looper clock to check timings. Commands the
 * display sends to the service are recorded in commands, and every started controller is destroyed
 * after the test.
 */
package com.brilatra.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brilatra.edge.service.EdgeNotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Jobs 7-15 as every display does them; a display's test names how it shows its state. */
abstract class DisplayContract<T extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> commands = new ArrayList<>();
    final List<ActivityController<T>> started = new ArrayList<>();
    final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            commands.add(intent.getStringExtra("command"));
        }
    };

    abstract Class<T> display();

    abstract int colour(T display);

    abstract boolean moving(T display);

    abstract View touchTarget(T display);

    /**
     * Subclasses override this when their preview toast uses another string.
     */
    int previewText() {
        return R.string.message_animation_preview_mode;
    }

    @Before
    public void grantAccessAndListenForCommands() {
        // While paused, the Choreographer runs frame callbacks only as idleFor advances the clock,
        // so animations follow the test's time steps.
        ShadowChoreographer.setPaused(true);
        // Grants listener access so NotificationAccess.isEnabled reports true inside the display.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, EdgeNotificationService.class), true);
        LocalBroadcastManager.getInstance(app).registerReceiver(commandReceiver,
                new IntentFilter("com.brilatra.edge.service.NOTIFICATION_LISTENER_SERVICE"));
    }

    @After
    public void closeDisplays() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(commandReceiver);
        started.forEach(ActivityController::destroy);
    }

    void prefs(Object... pairs) {
        // clear() drops every earlier setting, so each call gives the whole configuration and
        // unnamed keys fall back to defaults.
        var editor = common.AppUtils.getSettings(app).edit().clear();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = "SHRD_PREFS_" + pairs[i];
            // The value's class picks the put method, which must match the getter: BRIGHTNESS
            // needs a Float. For example, prefs("EDGE_MARGIN", 25) stores SHRD_PREFS_EDGE_MARGIN
            // as an int.
            if (pairs[i + 1] instanceof Boolean b) editor.putBoolean(key, b);
            else if (pairs[i + 1] instanceof Integer n) editor.putInt(key, n);
            else if (pairs[i + 1] instanceof Float f) editor.putFloat(key, f);
            else editor.putString(key, (String) pairs[i + 1]);
        }
        editor.commit();
    }

    T start(String... extras) {
        Intent intent = new Intent(app, display());
        // Extras come as name and value pairs, as in start("launchLocation", "PREVIEW").
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // setup() runs create, start and resume and makes the window visible; the 50 ms idle lets
        // work posted at start run.
        started.add(Robolectric.buildActivity(display(), intent).setup());
        idleFor(50);
        return started.get(started.size() - 1).get();
    }

    void send(String ntype, Map<String, Integer> colours) {
        Intent intent = new Intent("com.brilatra.edge.NOTIFICATION_LISTENER_HOME").putExtra("ntype", ntype);
        // Copying into a HashMap gives putExtra a Serializable value; a null map sends the ntype
        // alone, as closeApp does.
        if (colours != null) intent.putExtra("hmNotificationsDetails", new HashMap<>(colours));
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idleFor(50);
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean key(Activity activity, int code) {
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    static float brightness(Activity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    /** How many registrations of the display's receivers a broadcast to the displays reaches. */
    static int registrations(Application app, Class<?> display) {
        ShadowLog.clear();
        // FLAG_DEBUG_LOG_RESOLUTION makes LocalBroadcastManager log the receivers it matches.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.brilatra.edge.NOTIFICATION_LISTENER_HOME")
                .putExtra("ntype", "none").addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION));
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocalBroadcastManager")) {
            // Each of the display's receivers appears as its class name followed by $, so
            // splitting with limit -1 and subtracting one counts them: two matches give three
            // pieces, hence 2.
            count += item.msg.startsWith("Action list") ? item.msg.split(display.getName() + "\\$", -1).length - 1 : 0;
        }
        return count;
    }

    static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void liveListIsShownAndCycledAndTheMotionStopsWithKeepScreenOn() {
        // Times after the nlist broadcast, counting send's 50 ms idle: moving at 1900 ms, stopped
        // at 2250 ms after two 1000 ms cycles, colours read at 2800 and 3800 ms, brightness 0.2 by
        // 10300 ms and the screen flag still set at 15300 ms.
        prefs("KEEP_SCREEN_ON", true, "ANIMATION_CYCLES", 2, "ANIMATION_DURATION", 1000, "BRIGHTNESS", 0.2f);
        T display = start();
        // On start, the display must first ask the service for the current list.
        assertEquals(List.of("list"), commands);

        send("nlist", Map.of("a", Color.RED, "b", Color.BLUE));
        idleFor(1850);
        assertTrue(moving(display));
        assertEquals(0.5f, brightness(display), 0f);

        idleFor(350);
        assertFalse(moving(display));
        idleFor(550);
        int shown = colour(display);
        idleFor(1000);
        // Readings one second apart must cover both colours, so the display cycles through the
        // list.
        assertEquals(Set.of(Color.RED, Color.BLUE), new HashSet<>(List.of(shown, colour(display))));

        idleFor(6500);
        assertEquals(0.2f, brightness(display), 0f);
        idleFor(5000);
        assertTrue(keepsScreenOn(display));

        send("nlist", Map.of());
        assertTrue(display.isFinishing());
    }

    @Test
    public void keysDoubleTapCloseAppAndTheScreenTimeout() {
        prefs();
        T display = start();
        // With default settings the screen-on flag holds at 14950 ms after start and is gone by
        // 15150 ms.
        idleFor(14900);
        assertTrue(keepsScreenOn(display));
        idleFor(200);
        assertFalse(keepsScreenOn(display));
        // ALLOW_VOLUME_KEYS defaults to true, so volume keys go unconsumed while keys such as
        // camera are consumed.
        assertFalse(key(display, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(key(display, KeyEvent.KEYCODE_CAMERA));
        assertFalse(display.isFinishing());
        key(display, KeyEvent.KEYCODE_BACK);
        assertTrue(display.isFinishing());

        prefs("BLOCK_BACK_KEY", true, "ALLOW_VOLUME_KEYS", false);
        T blocked = start();
        assertTrue(key(blocked, KeyEvent.KEYCODE_BACK));
        assertTrue(key(blocked, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(blocked.isFinishing());
        send("closeApp", null);
        assertTrue(blocked.isFinishing());

        T tapped = start();
        View target = touchTarget(tapped);
        long t = SystemClock.uptimeMillis();
        // Down, up and down at 0, 60 and 120 ms form a double tap that must close the display.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN};
        for (int i = 0; i < actions.length; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + 60L * i, actions[i], 10, 10, 0));
        }
        assertTrue(tapped.isFinishing());
    }

    @Test
    public void aResumeAfterAPauseWithoutFocusKeepsOneRegistration() {
        prefs();
        start();
        // Pausing and resuming without a focus change must not register the receivers a second
        // time.
        started.get(0).pause().resume();
        assertEquals(1, registrations(app, display()));
    }

    @Test
    public void previewAnimatesInCyanWithTheToast() {
        prefs();
        T display = start("launchLocation", "PREVIEW");
        assertEquals(app.getString(previewText()), ShadowToast.getTextOfLatestToast());
        assertEquals(Color.CYAN, colour(display));
        assertTrue(moving(display));
    }
}
