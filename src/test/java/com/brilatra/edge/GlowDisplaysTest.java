/*
 * Runs five glow displays through two shared scenarios plus a pause-and-resume test.
 * previewAndLive checks the preview toast and cyan moving glows, then the live flow: a "list"
 * request, colours from an "nlist" broadcast, and closing on a double tap, on "closeApp" or on an
 * empty list. keysAndTimers checks brightness, animation cycles, keep-screen-on timing and key
 * handling with settings stored and then with defaults. Broadcasts go over LocalBroadcastManager
 * in both directions, and every activity opened is kept so tearDown can destroy it.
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brilatra.edge.service.EdgeNotificationService;

import common.AppSettings;
import common.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Jobs 7-11: DisplayLED, DisplayCircleDesign, DisplayCameraCutout, DisplayPulse and
 * DisplayPulseDesign, each started from its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class GlowDisplaysTest {
    /**
     * Action on which the displays receive "ntype" broadcasts; send posts to it.
     */
    private static final String HOME = "com.brilatra.edge.NOTIFICATION_LISTENER_HOME";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects the "command" extra of every broadcast on the service action, so a test can see
     * what a display asked the service for.
     */
    private final List<String> commands = new ArrayList<>();
    /**
     * Every controller opened is destroyed in tearDown, so no display's receivers or timers run on
     * into the next test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final BroadcastReceiver service = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            commands.add(intent.getStringExtra("command"));
        }
    };

    @Before
    public void setUp() {
        // Frames follow the clock; unpaused, a ViewPropertyAnimator never ends and idle() never returns.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The static settings are reset so that one test's display mode or visibility does not
        // carry into the next.
        AppSettings.displayMode = 0;
        AppSettings.isVisible = false;
        // Notification-listener access for EdgeNotificationService is marked as granted before any
        // display starts.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, EdgeNotificationService.class), true);
        LocalBroadcastManager.getInstance(app).registerReceiver(service,
                new IntentFilter("com.brilatra.edge.service.NOTIFICATION_LISTENER_SERVICE"));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
        // Unregistered after the displays are destroyed, so commands they send while closing are
        // still caught.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(service);
    }

    /** Advances the clock a frame at a time, as a device would. */
    private static void idle(long ms) {
        // Steps of at most 16 ms, so each step runs about one paused Choreographer frame: idle(20)
        // runs a 16 ms step and then a 4 ms step.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
        }
    }

    private <T extends Activity> T open(Class<T> cls, boolean preview) {
        Intent intent = new Intent(app, cls);
        if (preview) {
            intent.putExtra("launchLocation", "PREVIEW");
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        // 20 ms lets the first frames and any work posted during setup run before the test reads
        // the activity.
        idle(20);
        return controller.get();
    }

    private void send(String ntype, Integer... colours) {
        HashMap<String, Integer> map = new HashMap<>();
        for (Integer colour : colours) {
            // Keying each entry by "app" plus the colour gives one entry per distinct colour, so
            // duplicates collapse; with no colours an empty map is sent.
            map.put("app" + colour, colour);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(HOME)
                .putExtra("ntype", ntype).putExtra("hmNotificationsDetails", map));
        // LocalBroadcastManager delivers on the main looper, so idling lets the display receive
        // the broadcast before the test goes on.
        idle(20);
    }

    /** The brightest colour of the view's gradient: the one shown, undimmed. */
    private static int colour(Activity activity, int id) {
        int[] colours = ((GradientDrawable) activity.findViewById(id).getBackground()).getColors();
        int shown = colours[0];
        for (int c : colours) {
            // Brightness is taken as the sum of red, green and blue; on a tie the earlier stop is
            // kept.
            if (Color.red(c) + Color.green(c) + Color.blue(c) > Color.red(shown) + Color.green(shown) + Color.blue(shown)) {
                shown = c;
            }
        }
        return shown;
    }

    private static Set<Integer> coloursOver(Activity activity, int id, long ms) {
        Set<Integer> seen = new HashSet<>();
        Animation animation = activity.findViewById(id).getAnimation();
        // One sample every 250 ms, so 10000 ms gives 40 samples and 6000 ms gives 24.
        for (long t = 0; t < ms; t += 250) {
            seen.add(colour(activity, id));
            if (animation != null) {
                repeat(animation);
            }
            idle(250);
        }
        return seen;
    }

    /** Robolectric runs a repeating view animation once only; this takes it through one repeat. */
    private static void repeat(Animation animation) {
        Transformation transformation = new Transformation();
        long now = SystemClock.uptimeMillis();
        animation.getTransformation(now, transformation);
        // Evaluating the animation at now and then at one full duration later takes it through a
        // whole pass, so whatever it does at that point happens before the next sample.
        animation.getTransformation(now + animation.getDuration(), transformation);
    }

    private static boolean moving(View view) {
        if (view.getAnimation() != null) {
            return true;
        }
        // With no view Animation set, motion is judged by whether scaleX changes over 200 ms,
        // which catches animators that never set one.
        float scale = view.getScaleX();
        idle(200);
        return scale != view.getScaleX();
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at (5, 5), each held for 10 ms.
        for (long d : new long[]{0, 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d, MotionEvent.ACTION_DOWN, 5, 5, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        }
    }

    private static boolean key(Activity activity, int code) {
        // The return value tells whether the activity consumed the key.
        return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Preview: the toast, cyan views that move, a layout that draws. Live: asks for the list, shows
     * and cycles its colours; closes on a double tap, on "closeApp" and on an empty list.
     */
    private void previewAndLive(Class<? extends Activity> cls, int toast, int rootId, int... glows) {
        Activity activity = open(cls, true);
        // The preview shows its toast at once.
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
        for (int id : glows) {
            assertEquals(Color.CYAN, colour(activity, id));
        }
        // Only the first glow is checked for motion.
        assertTrue(moving(activity.findViewById(glows[0])));
        View root = activity.findViewById(rootId);
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));

        // Cleared so that only the live display's own request counts, and it must be exactly one
        // "list".
        commands.clear();
        activity = open(cls, false);
        assertEquals(List.of("list"), commands);
        send("nlist", Color.RED, Color.BLUE);
        for (int id : glows) {
            // All glows show the same colour at any moment.
            assertEquals(colour(activity, glows[0]), colour(activity, id));
        }
        // Over ten seconds exactly the two colours sent are shown, and no others.
        assertEquals(Set.of(Color.RED, Color.BLUE), coloursOver(activity, glows[0], 10000));
        doubleTap(activity.findViewById(rootId));
        assertTrue(activity.isFinishing());

        activity = open(cls, false);
        send("closeApp");
        assertTrue(activity.isFinishing());

        activity = open(cls, false);
        // An "nlist" with an empty map closes the display.
        send("nlist");
        assertTrue(activity.isFinishing());
    }

    /** Keys, brightness and keep-screen-on, with the settings set and then at their defaults. */
    private void keysAndTimers(Class<? extends Activity> cls, int glow) {
        // Brightness 0.2, keep-screen-on, two animation cycles of 1000 ms, and volume keys not
        // allowed.
        AppUtils.getSettings(app).edit().putFloat("SHRD_PREFS_BRIGHTNESS", 0.2f)
                .putBoolean("SHRD_PREFS_KEEP_SCREEN_ON", true).putInt("SHRD_PREFS_ANIMATION_CYCLES", 2)
                .putInt("SHRD_PREFS_ANIMATION_DURATION", 1000).putBoolean("SHRD_PREFS_ALLOW_VOLUME_KEYS", false)
                .commit();
        Activity activity = open(cls, false);
        send("nlist", Color.RED, Color.BLUE);
        // While the glow runs, brightness is 0.5 whatever is stored; after ten seconds it has
        // dropped to the stored 0.2.
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(moving(activity.findViewById(glow)));
        idle(10000);
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertFalse(moving(activity.findViewById(glow)));
        // Once stopped the glow rests at its normal scale.
        assertEquals(1f, activity.findViewById(glow).getScaleX(), 0f);
        // The colours keep changing after the animation has stopped.
        assertEquals(Set.of(Color.RED, Color.BLUE), coloursOver(activity, glow, 6000));
        assertTrue(keepsScreenOn(activity));
        // With volume keys not allowed, volume, home and menu are all consumed; back is not, and
        // it finishes the activity.
        assertTrue(key(activity, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(key(activity, KeyEvent.KEYCODE_HOME));
        assertTrue(key(activity, KeyEvent.KEYCODE_MENU));
        assertFalse(key(activity, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        // All settings back to defaults except a blocked back key.
        AppUtils.getSettings(app).edit().clear().putBoolean("SHRD_PREFS_BLOCK_BACK_KEY", true).commit();
        activity = open(cls, false);
        // Keep-screen-on lasts until some point between 14.9 and 15.1 seconds after the display
        // opens.
        idle(14900);
        assertTrue(keepsScreenOn(activity));
        idle(200);
        assertFalse(keepsScreenOn(activity));
        assertFalse(key(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
        // With back blocked the key is consumed and the activity stays open.
        assertTrue(key(activity, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    /**
     * A pause without focus (the shade pulled down), then a resume: one receiver, and the screen
     * timeout counts from the resume. Once destroyed, nothing is left to run.
     */
    @Test
    public void aResumeAfterAPauseWithoutFocusKeepsOneReceiverAndTheTimeoutAndDestroyStopsAll() {
        for (Class<? extends Activity> cls : List.of(DisplayLED.class, DisplayCircleDesign.class,
                DisplayCameraCutout.class, DisplayPulse.class, DisplayPulseDesign.class)) {
            // Started with no extras, so as a live display rather than a preview.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
            idle(10000);
            // Resuming after a pause must not register a second receiver, which registrations
            // counts for the class.
            controller.pause().resume();
            assertEquals(1, DisplayContract.registrations(app, cls));
            idle(6000);
            // Ten seconds before the pause and six after make 16 seconds, beyond the roughly
            // 15-second limit, so the screen is still kept on only if the timeout restarted at the
            // resume.
            assertTrue(keepsScreenOn(controller.get()));
            controller.destroy();
            idle(20000);
            // Duration.ZERO from getNextScheduledTaskTime means no task is left queued on the main
            // looper; the class name is the failure message.
            assertEquals(cls.getName(), Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        }
    }

    @Test
    public void ledPreviewAndLive() {
        previewAndLive(DisplayLED.class, R.string.dialog_popup_preview_mode, R.id.rootView, R.id.preview);
    }

    @Test
    public void ledKeysAndTimers() {
        keysAndTimers(DisplayLED.class, R.id.preview);
    }

    @Test
    public void circlePreviewAndLive() {
        previewAndLive(DisplayCircleDesign.class, R.string.PreviewMode, R.id.rootLayout, R.id.left_glow, R.id.right_glow);
    }

    @Test
    public void circleKeysAndTimers() {
        keysAndTimers(DisplayCircleDesign.class, R.id.left_glow);
    }

    @Test
    public void cutoutPreviewAndLive() {
        previewAndLive(DisplayCameraCutout.class, R.string.PreviewMode, R.id.rootLayout, R.id.left_glow, R.id.right_glow);
    }

    @Test
    public void cutoutKeysAndTimers() {
        keysAndTimers(DisplayCameraCutout.class, R.id.left_glow);
    }

    @Test
    public void pulsePreviewAndLive() {
        // DisplayPulse has three glow views that must all show the same colour, while
        // DisplayPulseDesign checks only one.
        previewAndLive(DisplayPulse.class, R.string.previewMsg, R.id.lnPulse, R.id.ivMiddle, R.id.ivInner, R.id.ivOuter);
    }

    @Test
    public void pulseKeysAndTimers() {
        keysAndTimers(DisplayPulse.class, R.id.ivMiddle);
    }

    @Test
    public void pulseDesignPreviewAndLive() {
        previewAndLive(DisplayPulseDesign.class, R.string.previewMsg, R.id.lnPulse, R.id.ivInner);
    }

    @Test
    public void pulseDesignKeysAndTimers() {
        keysAndTimers(DisplayPulseDesign.class, R.id.ivInner);
    }
}
