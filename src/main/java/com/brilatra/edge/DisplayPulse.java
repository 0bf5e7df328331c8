/*
 * Shows a full-screen pulse of three stacked circles whose colours come from notification data
 * sent over local broadcasts. On resume the brightness is briefly boosted and, when notification
 * access is granted, a receiver is registered and a "list" command is broadcast. The "nlist" reply
 * supplies a map whose values become the colour ring that cycleColor steps through on each pulse
 * repeat. restartCycle, stopPulseRunnable and colorCycleRunnable switch between scaling pulses and
 * a colour-only phase through main-thread Handlers. A double tap, an unblocked back key, closeApp,
 * an empty list or a pause while focused ends the activity.
 */
package com.brilatra.edge;

import common.AppSettings;
import common.AppUtils;
import common.NotificationAccess;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import common.ServiceHelper;

/**
 * Much of the state lives in static AppSettings fields that this activity both reads and writes
 * (isListening, displayMode, isVisible, systemBrightness), so they are shared with any other code
 * using AppSettings.
 */
public class DisplayPulse extends Activity {
    /**
     * Static, so shared by every instance; set to the wall-clock time at the end of each onPause,
     * whether or not the activity finishes.
     */
    private static long lastPauseTime;
    private FrameLayout pulseLayout;
    private ImageView innerPulse;
    private ImageView middlePulse;
    private ImageView outerPulse;
    /**
     * Taken from the window once in onCreate; brightness changes edit this object and then push it
     * back with setAttributes.
     */
    private WindowManager.LayoutParams windowParams;
    private NotificationReceiver notificationReceiver;
    private GestureDetectorCompat touchHelper;
    private int screenWidth;
    private int screenHeight;

    private String launchLocation = "";
    private Handler keepScreenHandler;
    private Handler pulseHandler;
    private Handler stopHandler;
    /**
     * The other three handlers stay null until startNotificationListening creates them, which is
     * why every use of them checks for null first.
     */
    private Handler brightnessHandler = new Handler();
    private ScaleAnimation middleAnimation;
    private ScaleAnimation outerAnimation;

    /**
     * Filled by showNotifications; while null, cycleColor does nothing and the circles keep their
     * current colour.
     */
    private Integer[] notificationColors;
    private HashMap notificationDetails;
    /**
     * Index of the colour last applied; -1 means none yet, so the next cycleColor picks element 0.
     */
    private int colorIndex = -1;

    private void noop() {
        // Intentionally empty
    }

    private class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast on this action must carry an ntype extra, since a null here throws
            // on the comparison. Only "nlist" is matched case-sensitively; unknown types are
            // dropped.
            String notificationType = intent.getStringExtra("ntype");
            if (notificationType.equalsIgnoreCase("nlistClear")) {
                // A clear message changes nothing on screen; the current colours keep pulsing.
                DisplayPulse.this.noop();
                return;
            }
            if (notificationType.equals("nlist")) {
                DisplayPulse.this.noop();
                // The map's values are read as colour ints. A null or empty map makes
                // showNotifications finish the activity, and boostBrightness below still runs
                // afterwards.
                DisplayPulse.this.notificationDetails = (HashMap) intent.getSerializableExtra("hmNotificationsDetails");
                DisplayPulse.this.showNotifications();
                DisplayPulse.this.boostBrightness();
                return;
            }
            if (notificationType.equalsIgnoreCase("closeApp")) {
                DisplayPulse.this.finish();
                return;
            }
        }
    }

    /**
     * Drops the keep-screen-on window flag so the screen may time out; scheduled 15 000 ms after
     * listening starts when keepScreenOn is off.
     */
    private final Runnable clearKeepScreenRunnable = new Runnable() {
        @Override
        public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /**
     * Undoes the temporary boost from boostBrightness by going back to AppSettings.brightness.
     */
    Runnable restoreBrightnessRunnable = new Runnable() {
        @Override
        public void run() {
            windowParams.screenBrightness = AppSettings.brightness;
            getWindow().setAttributes(windowParams);
        }
    };

    /**
     * Only double tap is handled; single taps and swipes reach the detector but do nothing.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            finish();
            return true;
        }
    }

    /**
     * Current display size in pixels from the resources' display metrics; x is the width, y the
     * height.
     */
    public static Point getScreenSize(Context context) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        return new Point(screenWidth, screenHeight);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Without the extra, launchLocation stays empty and onCreate starts nothing; drawing
        // begins only when a list arrives after onResume.
        if (getIntent().hasExtra("launchLocation")) {
            this.launchLocation = getIntent().getStringExtra("launchLocation");
        }
        // Resets shared state before listening begins; startNotificationListening sets isListening
        // back to true.
        AppSettings.isListening = false;
        AppSettings.displayMode = 0;
        AppSettings.settings = AppUtils.getSettings(this);
        AppUtils.loadSettings(this);

        this.touchHelper = new GestureDetectorCompat(this, new GestureListener());

        AppUtils.setupWindow(this);

        // Main content view
        setContentView(R.layout.pulse);
        pulseLayout = findViewById(R.id.lnPulse);

        innerPulse = findViewById(R.id.ivInner);
        middlePulse = findViewById(R.id.ivMiddle);
        outerPulse = findViewById(R.id.ivOuter);

        // Forward touches to the gesture detector
        pulseLayout.setClickable(true);
        // Returning true consumes every touch, so the detector keeps receiving the follow-up
        // events it needs to recognise a double tap.
        pulseLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                DisplayPulse.this.touchHelper.onTouchEvent(event);
                return true;
            }
        });

        this.windowParams = getWindow().getAttributes();
        // Only stored in AppSettings here; the default of -1 is returned when the system setting
        // cannot be found.
        AppSettings.systemBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                -1);
        // The saved level goes into the window parameters; boostBrightness may raise it for a
        // while.
        this.windowParams.screenBrightness = AppSettings.brightness;

        screenHeight = getScreenSize(this).y;
        screenWidth = getScreenSize(this).x;
        // Each circle's base side is a sixth of the screen width: 1080 px gives 180 px, which the
        // animations grow to 6 × 180 = 1080 px (the full width) for middle and 16 × 180 = 2880 px
        // for outer.
        innerPulse.getLayoutParams().height = screenWidth / 6;
        innerPulse.getLayoutParams().width = screenWidth / 6;
        middlePulse.getLayoutParams().height = screenWidth / 6;
        middlePulse.getLayoutParams().width = screenWidth / 6;
        outerPulse.getLayoutParams().height = screenWidth / 6;
        outerPulse.getLayoutParams().width = screenWidth / 6;

        // Preview pulses in cyan before any list is requested; notificationColors is still null,
        // so cycleColor leaves the cyan. onResume still runs afterwards, so a later reply can
        // replace the colours or, if empty, finish the activity.
        if (launchLocation.equals("PREVIEW")) {
            try {
                Toast.makeText(this, getResources().getString(R.string.previewMsg), Toast.LENGTH_LONG).show();
                applyColors(Color.CYAN);
                setupAnimations();
                // restartCycle needs stopHandler to schedule its stop; the other handlers are
                // still null at this point.
                stopHandler = new Handler();
                restartCycle();
            } catch (RuntimeException e) {
                AppUtils.showAlert(this, "Error runtime animation", e.getMessage());
            } catch (Exception e) {
                AppUtils.showAlert(this, "Error animation", e.getMessage());
            }
        } else {
            noop();
        }
    }

    // Keep track of the currently active light color
    private void cycleColor() {
        // With no colours loaded nothing is applied and the views keep whatever colour they had.
        if ((this.notificationColors != null) && (this.notificationColors.length > 0)) {
            // Steps through the colours in a ring: with three colours the index goes 0, 1, 2, then
            // at 2 it is reset to -1 and the increment gives 0 again.
            if (this.colorIndex >= this.notificationColors.length - 1) {
                this.colorIndex = -1;
            }

            this.colorIndex += 1;
            Integer notificationColor = this.notificationColors[this.colorIndex];
            applyColors(notificationColor.intValue());
        }
    }

    /**
     * Drives the colour-only phase: applies the next colour, then reposts itself every
     * animationDuration ms until stopAnimations or releaseResources removes it.
     */
    private final Runnable colorCycleRunnable = new Runnable() {
        @Override
        public void run() {
            cycleColor();
            // Skipped while pulseHandler is null, so the loop only continues after
            // startNotificationListening has created it.
            if (pulseHandler != null)
                pulseHandler.postDelayed(DisplayPulse.this.colorCycleRunnable, AppSettings.animationDuration);
        }
    };

    // Scales the brightness of a color
    public static int darken(int srcColor, float ratio) {
        // Only the HSV value channel is scaled; hue and saturation stay. Ratio 0.4 turns value 1.0
        // into 0.4. HSVToColor returns a fully opaque colour, so any alpha in srcColor is lost.
        float[] hsv = new float[3];
        Color.colorToHSV(srcColor, hsv);
        hsv[2] = hsv[2] * ratio;
        return Color.HSVToColor(hsv);
    }

    private void setupAnimations() {
        // Grows from nothing to six times the view size around its centre. This
        // animation drives middlePulse.
        middleAnimation = new ScaleAnimation(0.0F, 6.0F, 0.0F, 6.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,
                0.5F);
        // Repeats without end; only stopAnimations, directly or through the stop that restartCycle
        // schedules, ends it.
        middleAnimation.setRepeatCount(Animation.INFINITE);
        middleAnimation.setDuration(AppSettings.animationDuration);
        // Each repeat of the middle ring advances the colour, so while pulsing the colour changes
        // once per animationDuration.
        middleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                cycleColor();
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        // Outer ring grows from nothing to 16 times its size over the same duration; it has no
        // listener, so colour changes come from the middle ring alone.
        outerAnimation = new ScaleAnimation(0.0F, 16.0F, 0.0F, 16.0F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        outerAnimation.setRepeatCount(Animation.INFINITE);
        outerAnimation.setDuration(AppSettings.animationDuration);

        // Fixed opacities make the rings fade outward: inner solid, middle 30 %, outer 20 %.
        innerPulse.setAlpha(1.0F);
        middlePulse.setAlpha(0.3F);
        outerPulse.setAlpha(0.2F);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver and removes queued runnables once the activity is destroyed.
        releaseResources();
    }

    // Registers for notification broadcasts and requests the current list
    public void startNotificationListening() {
        // Handlers are built only on the first call, on the main thread that runs onResume, and
        // reused on later resumes.
        AppSettings.isListening = true;
        if (this.keepScreenHandler == null)
            this.keepScreenHandler = new Handler();

        if (this.pulseHandler == null)
            this.pulseHandler = new Handler();

        if (this.stopHandler == null)
            this.stopHandler = new Handler();

        if (this.brightnessHandler == null)
            this.brightnessHandler = new Handler();

        if (this.notificationReceiver == null)
            this.notificationReceiver = new NotificationReceiver();

        // Registered before the "list" request goes out, so the reply has a receiver. A registration
        // left by a pause without focus is dropped first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.notificationReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.notificationReceiver,
                new IntentFilter("com.brilatra.edge.NOTIFICATION_LISTENER_HOME"));

        Intent intent = new Intent("com.brilatra.edge.service.NOTIFICATION_LISTENER_SERVICE");
        intent.putExtra("command", "list");
        // LocalBroadcastManager delivers on the main looper after this method returns, so
        // setupAnimations below has built fresh animations before any reply reaches restartCycle.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // From API 26 on, the foreground service starts only when foregroundEnabled is set; a
        // pause while focused stops it through ServiceHelper on the same API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppSettings.foregroundEnabled)
            AppUtils.startForegroundService(this);

        // Setup animation
        setupAnimations();

        if (!AppSettings.keepScreenOn) {
            if (this.clearKeepScreenRunnable != null) {
                this.keepScreenHandler.removeCallbacks(this.clearKeepScreenRunnable);
            }
            // Removing first leaves a single pending clear, so each resume restarts the 15 000 ms
            // count.
            this.keepScreenHandler.postDelayed(this.clearKeepScreenRunnable, 15000L);
        }
    }

    /**
     * Runs on every resume before listening starts. brightnessHandler exists from construction, so even
     * the first resume's boost gets its restore.
     */
    public void prepareScreen() {
        AppUtils.loadSettings(this);
        boostBrightness();
    }

    /**
     * Turns the received map into the colour ring, in HashMap iteration order rather than
     * insertion order; with two entries the ring has two colours starting at index 0.
     */
    public void showNotifications() {
        if (notificationDetails != null && !notificationDetails.isEmpty()) {
            stopAnimations();
            notificationColors = new Integer[notificationDetails.size()];
            // toArray into an Integer[] throws ArrayStoreException if any map value is not an
            // Integer.
            notificationDetails.values().toArray(notificationColors);
            colorIndex = -1;
            restartCycle();
        } else {
            // A missing or empty list closes the pulse screen.
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Keys not handled below stay consumed, so only allowed volume keys and an unblocked back
        // key reach the system.
        boolean consumed = true;

        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP: // volume
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                // Returning false lets the system change the volume; otherwise the key is
                // swallowed.
                if (AppUtils.allowVolumeKeys(this)) {
                    consumed = false;
                }
            }
            break;

            case KeyEvent.KEYCODE_HOME:
                consumed = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back key closes the window unless it is locked
                if (AppSettings.blockBackKey)
                    consumed = true;
                else {
                    // Finishes here and also returns false, so the default back handling still
                    // runs.
                    finish();
                    consumed = false;
                }
        }
        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.isVisible = false;
        long timeNow = System.currentTimeMillis();
        // Pausing with focus tears everything down and finishes; pausing after focus has gone
        // keeps the activity and its receiver, which startNotificationListening unregisters before
        // registering again on the next resume.
        if (hasWindowFocus()) {
            releaseResources();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ServiceHelper.stopService();
            finish();
        }
        lastPauseTime = timeNow;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSettings.isVisible = true;
        // The boost comes before the permission check, so it happens even without notification
        // access.
        prepareScreen();
        // Without access only the alert is shown: no receiver, handlers or animations are set up.
        if (NotificationAccess.isEnabled(this)) {
            startNotificationListening();
        } else {
            AppUtils.showAlert(this, "Notification Access Permission Required", "Please grant notification access to this app in the Settings [Settings->(Security or Sounds & Notifications)->Notification Access->Check this app]. You will be redirect to the settings page now. Then open this application and make sure Enable Notifications is set to ON.");
        }
        AppUtils.logScreen(this.getClass().getSimpleName(), this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Raises brightness. A saved level below 0.5, including a negative "use
     * system" value, is lifted to 0.5 for 10 000 ms and then restored. At 0.5 or above nothing
     * changes.
     */
    public void boostBrightness() {
        if (AppSettings.brightness < 0.5F) {
            this.windowParams.screenBrightness = 0.5F;
            getWindow().setAttributes(this.windowParams);
            if (this.brightnessHandler != null) {
                // Removing the pending restore first means a repeat boost within 10 000 ms
                // restarts the countdown instead of queuing two restores.
                this.brightnessHandler.removeCallbacks(this.restoreBrightnessRunnable);
                this.brightnessHandler.postDelayed(this.restoreBrightnessRunnable, 10000L);
            }
        }
    }

    /**
     * With gradientStyle 1 each circle fades radially from the colour to the same hue at 40 %
     * value, e.g. value 1.0 falls to 0.4; any other style uses two equal stops, a flat fill.
     */
    public void applyColors(int color) {
        int[] colors = new int[2];
        if (AppSettings.gradientStyle == 1) {
            colors[0] = color;
            colors[1] = darken(color, 0.4F);
        } else {
            colors[0] = color;
            colors[1] = color;
        }

        // Each view's background must be a GradientDrawable or the cast throws ClassCastException;
        // the radius of 70 is in pixels and the centre is the middle of the view.
        GradientDrawable layerInner = ((GradientDrawable) this.innerPulse.getBackground());
        layerInner.setColors(colors);
        layerInner.setGradientCenter(0.5F, 0.5F);
        layerInner.setGradientRadius(70.0F);
        layerInner.setGradientType(GradientDrawable.RADIAL_GRADIENT);

        GradientDrawable layerMiddle = ((GradientDrawable) this.middlePulse.getBackground());
        layerMiddle.setColors(colors);
        layerMiddle.setGradientCenter(0.5F, 0.5F);
        layerMiddle.setGradientRadius(70.0F);
        layerMiddle.setGradientType(GradientDrawable.RADIAL_GRADIENT);

        GradientDrawable layerOuter = ((GradientDrawable) this.outerPulse.getBackground());
        layerOuter.setColors(colors);
        layerOuter.setGradientCenter(0.5F, 0.5F);
        layerOuter.setGradientRadius(70.0F);
        layerOuter.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    }

    public void startAnimations() {
        // Applies the next colour before the first pulse, since the repeat listener fires only
        // after a full cycle. innerPulse gets no animation and stays at its base size.
        cycleColor();

        middlePulse.setAnimation(middleAnimation);
        middlePulse.startAnimation(middleAnimation);
        middlePulse.animate();

        outerPulse.setAnimation(outerAnimation);
        outerPulse.startAnimation(outerAnimation);
        outerPulse.animate();
    }


    /**
     * Fires after animationCycles pulses. The circles stop scaling, and only the colour keeps changing
     * through colorCycleRunnable.
     */
    private final Runnable stopPulseRunnable = new Runnable() {
        @Override
        public void run() {
            stopAnimations();
            if (pulseHandler != null)
                pulseHandler.post(colorCycleRunnable);
        }
    };

    public void restartCycle() {
        // Stopping first removes any pending stop and colour-loop runnables, so a new list during
        // the colour-only phase goes back to pulsing.
        stopAnimations();
        startAnimations();
        // An animationCycles of -1 pulses without limit. For example, 5 pulses × 1000 ms gives a stop
        // after 5000 ms. Removing first keeps only one stop queued.
        if (AppSettings.keepScreenOn && AppSettings.animationCycles != -1) {
            if (stopHandler != null) {
                stopHandler.removeCallbacks(this.stopPulseRunnable);
                stopHandler.postDelayed(this.stopPulseRunnable,
                        AppSettings.animationCycles * AppSettings.animationDuration);
            }
        }
    }

    /**
     * Works before startNotificationListening too: null handlers are skipped.
     */
    public void stopAnimations() {
        if (this.pulseHandler != null) {
            this.pulseHandler.removeCallbacks(this.colorCycleRunnable);
        }
        if (this.stopHandler != null) {
            this.stopHandler.removeCallbacks(this.stopPulseRunnable);
        }

        if (innerPulse.getAnimation() != null) {
            innerPulse.getAnimation().cancel();
        }
        // clearAnimation detaches the scale, so each circle is drawn at its base size again.
        innerPulse.clearAnimation();

        if (middlePulse.getAnimation() != null) {
            middlePulse.getAnimation().cancel();
        }
        middlePulse.clearAnimation();

        if (outerPulse.getAnimation() != null) {
            outerPulse.getAnimation().cancel();
        }
        outerPulse.clearAnimation();
    }

    /**
     * Called from onPause when focused and from onDestroy; a second call finds the receiver
     * already null and only repeats the removals.
     */
    protected void releaseResources() {
        if (this.notificationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.notificationReceiver);
        }
        // Clearing the field makes the next startNotificationListening build and register a new
        // receiver.
        this.notificationReceiver = null;
        // Remove any other existing hide and keep screen runnables queued
        if (this.keepScreenHandler != null) {
            this.keepScreenHandler.removeCallbacks(this.clearKeepScreenRunnable);
        }
        // Remove any animator and screen runnables queued
        if (this.pulseHandler != null) {
            this.pulseHandler.removeCallbacks(this.colorCycleRunnable);
        }
        // Remove any stop animator runnables queued
        if (this.stopHandler != null) {
            this.stopHandler.removeCallbacks(this.stopPulseRunnable);
        }
        // Remove any brightness restore runnables queued
        if (this.brightnessHandler != null) {
            this.brightnessHandler.removeCallbacks(this.restoreBrightnessRunnable);
        }
    }
}
