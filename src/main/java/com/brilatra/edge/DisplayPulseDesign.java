/*
 * A single-circle pulse screen: one view, a sixth of the screen width, scales from nothing to 16
 * times its size on each pulse and takes its colours from the notification map sent over local
 * broadcasts. Resume boosts brightness, registers the receiver and requests the list; an nlist
 * reply fills pulseColors and restarts the cycle, and stopPulseRunnable later swaps pulsing for a
 * colour-only loop run by colorCycleRunnable. Preview launches show cyan at once, while a double
 * tap, an unblocked back key, closeApp, an empty list or a pause while focused finish the
 * activity.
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

public class DisplayPulseDesign extends Activity {
    private FrameLayout pulseLayout;
    private ImageView pulseView;
    private WindowManager.LayoutParams windowParams;
    private DesignNotificationReceiver notificationReceiver;
    private GestureDetectorCompat touchHelper;
    private int screenWidth;
    private int screenHeight;

    private String launchLocation = "";
    private Handler keepScreenHandler;
    private Handler pulseHandler;
    private Handler stopHandler;
    /**
     * The only handler made at construction; the other three stay null until
     * startNotificationListening, so every use checks them for null.
     */
    private Handler brightnessHandler = new Handler();
    private ScaleAnimation pulseAnimation;

    /**
     * Filled from the map's values in showNotifications; while null, cycleColor leaves the current
     * colour in place.
     */
    private Integer[] pulseColors;
    private HashMap notificationDetails;
    /**
     * Starts at -1 so the first cycleColor lands on element 0.
     */
    private int colorIndex = -1;

    /**
     * Static, so shared by every instance; written at the end of each pause.
     */
    private static long lastPauseTime;

    private class DesignNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an ntype extra would throw on this call, so the sender must
            // always set it. Only "nlist" is compared case-sensitively.
            String notificationType = intent.getStringExtra("ntype");
            if (notificationType.equalsIgnoreCase("nlistClear")) {
                // Clear messages leave the pulse running unchanged.
                DisplayPulseDesign.this.noop();
                return;
            }
            if (notificationType.equals("nlist")) {
                DisplayPulseDesign.this.noop();
                // Values are read as colour ints. A null or empty map finishes the activity, yet
                // boostBrightness below still runs.
                DisplayPulseDesign.this.notificationDetails = (HashMap) intent.getSerializableExtra("hmNotificationsDetails");
                DisplayPulseDesign.this.showNotifications();
                DisplayPulseDesign.this.boostBrightness();
                return;
            }
            if (notificationType.equalsIgnoreCase("closeApp")) {
                DisplayPulseDesign.this.finish();
                return;
            }
        }
    }

    /**
     * Scheduled 15 000 ms after listening starts when keepScreenOn is off; dropping the
     * keep-screen-on flag lets the screen time out.
     */
    private final Runnable clearKeepScreenRunnable = new Runnable() {
        @Override
        public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /**
     * Returns to AppSettings.brightness after the boost from boostBrightness.
     */
    private final Runnable restoreBrightnessRunnable = new Runnable() {
        @Override
        public void run() {
            // Rewrites the field on the stored params; setAttributes is what makes the window
            // apply the change.
            windowParams.screenBrightness = AppSettings.brightness;
            getWindow().setAttributes(windowParams);
        }
    };

    /**
     * Only double tap finishes the activity; other gestures are ignored.
     */
    class DesignGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            finish();
            return true;
        }
    }

    private void noop() {
        // Intentionally empty
    }

    /**
     * Pixel size from the display metrics; x is the width and y the height.
     */
    public static Point getScreenSize(Context context) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        return new Point(screenWidth, screenHeight);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // When the extra is absent launchLocation stays empty and nothing animates until a list
        // arrives after onResume.
        if (getIntent().hasExtra("launchLocation")) {
            this.launchLocation = getIntent().getStringExtra("launchLocation");
        }
        AppSettings.isListening = false;
        AppSettings.displayMode = 0;
        AppSettings.settings = AppUtils.getSettings(this);
        AppUtils.loadSettings(this);

        this.touchHelper = new GestureDetectorCompat(this, new DesignGestureListener());

        AppUtils.setupWindow(this);

        // Main content view
        setContentView(R.layout.pulse_design);
        pulseLayout = findViewById(R.id.lnPulse);

        pulseView = findViewById(R.id.ivInner);

        // Forward touches to the gesture detector
        pulseLayout.setClickable(true);
        // Consuming every touch keeps the detector receiving the follow-up events it needs to spot
        // a double tap.
        pulseLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                DisplayPulseDesign.this.touchHelper.onTouchEvent(event);
                return true;
            }
        });

        this.windowParams = getWindow().getAttributes();
        // Kept in AppSettings only; -1 when the system setting is not found.
        AppSettings.systemBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                -1);
        this.windowParams.screenBrightness = AppSettings.brightness;

        screenHeight = getScreenSize(this).y;
        screenWidth = getScreenSize(this).x;
        // A 1080 px wide screen gives a 180 px square, which the animation scales up to 16 × 180 =
        // 2880 px, wider than the screen.
        pulseView.getLayoutParams().height = screenWidth / 6;
        pulseView.getLayoutParams().width = screenWidth / 6;

        // Preview calls startAnimations directly rather than restartCycle, so no stop is scheduled
        // and the cyan pulse repeats until a list arrives or the activity closes.
        if (launchLocation.equals("PREVIEW")) {
            try {
                Toast.makeText(this, getResources().getString(R.string.previewMsg), Toast.LENGTH_LONG).show();
                applyColors(Color.CYAN);
                setupAnimation();
                stopHandler = new Handler();
                startAnimations();
            } catch (RuntimeException e) {
                // Setup failures become an alert rather than an exception out of onCreate.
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
        // With no colours loaded nothing is applied.
        if ((this.pulseColors != null) && (this.pulseColors.length > 0)) {
            // Wraps around: with two colours the index runs 0, 1, then 1 ≥ 1 resets it to -1 and
            // the increment gives 0.
            if (this.colorIndex >= this.pulseColors.length - 1) {
                this.colorIndex = -1;
            }

            this.colorIndex += 1;
            Integer notificationColor = this.pulseColors[this.colorIndex];
            applyColors(notificationColor.intValue());
        }
    }

    /**
     * Loop for the colour-only phase: applies the next colour and reposts itself every
     * animationDuration ms until stopAnimations or releaseResources removes it.
     */
    private final Runnable colorCycleRunnable = new Runnable() {
        @Override
        public void run() {
            cycleColor();
            if (pulseHandler != null)
                pulseHandler.postDelayed(DisplayPulseDesign.this.colorCycleRunnable, AppSettings.animationDuration);
        }
    };

    // Scales the brightness of a color
    public static int darken(int srcColor, float ratio) {
        // Scales only the HSV value: ratio 0.4 takes value 1.0 to 0.4 with hue and saturation
        // unchanged; the result is always opaque.
        float[] hsv = new float[3];
        Color.colorToHSV(srcColor, hsv);
        hsv[2] = hsv[2] * ratio;
        return Color.HSVToColor(hsv);
    }

    private void setupAnimation() {
        // Grows from zero to 16 times the view's size around its centre, repeating without end
        // until stopAnimations cancels it.
        pulseAnimation = new ScaleAnimation(0.0F, 16.0F, 0.0F, 16.0F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        pulseAnimation.setDuration(AppSettings.animationDuration);
        // Each repeat moves to the next colour, one change per animationDuration while pulsing.
        pulseAnimation.setAnimationListener(new Animation.AnimationListener() {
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
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver and removes every queued runnable once the activity is gone.
        releaseResources();
    }

    // Registers for notification broadcasts and requests the current list
    public void startNotificationListening() {
        // Handlers are built once, on the main thread that runs onResume, and reused afterwards.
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
            this.notificationReceiver = new DesignNotificationReceiver();

        // Registered before the "list" request is sent, so the reply is received. A registration
        // left by a pause without focus is dropped first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.notificationReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.notificationReceiver,
                new IntentFilter("com.brilatra.edge.NOTIFICATION_LISTENER_HOME"));

        // The request is a local broadcast, delivered on the main looper after this method
        // returns, so setupAnimation below runs before any reply calls restartCycle.
        Intent intent = new Intent("com.brilatra.edge.service.NOTIFICATION_LISTENER_SERVICE");
        intent.putExtra("command", "list");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Setup animation
        setupAnimation();

        // From API 26 on, a foreground service is started only if foregroundEnabled; a pause while
        // focused stops the service on those API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppSettings.foregroundEnabled)
            AppUtils.startForegroundService(this);

        if (!AppSettings.keepScreenOn) {
            // Removing first keeps a single pending clear, restarting the 15 000 ms count on each
            // resume.
            if (this.keepScreenHandler != null) {
                this.keepScreenHandler.removeCallbacks(this.clearKeepScreenRunnable);
                this.keepScreenHandler.postDelayed(this.clearKeepScreenRunnable, 15000L);
            }
        }
    }

    /**
     * brightnessHandler exists from construction, so even the first resume's boost gets its restore.
     */
    public void prepareScreen() {
        AppUtils.loadSettings(this);
        boostBrightness();
    }

    /**
     * Colour order follows HashMap iteration, not insertion; colorIndex is reset so restartCycle's
     * first cycleColor picks element 0.
     */
    public void showNotifications() {
        if (notificationDetails != null && !notificationDetails.isEmpty()) {
            stopAnimations();
            pulseColors = new Integer[notificationDetails.size()];
            // Throws ArrayStoreException if any map value is not an Integer.
            notificationDetails.values().toArray(pulseColors);
            colorIndex = -1;
            restartCycle();
        } else {
            // No list, or an empty one, closes the screen.
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Anything not handled below stays consumed; only permitted volume keys and an unblocked
        // back key reach the system.
        boolean consumed = true;

        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP: // volume
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                // Returning false lets the system adjust the volume; otherwise the key is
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
                    // Finishes and returns false, so the default back handling also runs.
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
        // With focus the activity shuts down fully; without it, it stays alive with its receiver
        // registered, which the next startNotificationListening unregisters and registers again.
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
        // Runs before the permission check, so the boost happens even without notification access.
        prepareScreen();
        if (NotificationAccess.isEnabled(this)) {
            // Only with access are the receiver, handlers and animation set up; otherwise just the
            // alert appears.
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

    public void boostBrightness() {
        // Saved levels below 0.5, including negative ones, are lifted to 0.5 for 10 000 ms and
        // then restored; at 0.5 or above nothing is done.
        if (AppSettings.brightness < 0.5F) {
            this.windowParams.screenBrightness = 0.5F;
            getWindow().setAttributes(this.windowParams);
            if (this.brightnessHandler != null) {
                // Removing first means a second boost within 10 000 ms restarts the countdown
                // rather than queuing two restores.
                this.brightnessHandler.removeCallbacks(this.restoreBrightnessRunnable);
                this.brightnessHandler.postDelayed(this.restoreBrightnessRunnable, 10000L);
            }
        }
    }

    public void applyColors(int color) {
        int[] colors = new int[2];
        // Style 1 draws a radial fade from the colour to 40 % of its HSV value; any other style
        // uses two equal stops, a flat fill.
        if (AppSettings.gradientStyle == 1) {
            colors[0] = color;
            colors[1] = darken(color, 0.4F);
        } else {
            colors[0] = color;
            colors[1] = color;
        }

        // The background must be a GradientDrawable or the cast throws; the gradient radius of 70
        // is in pixels, centred in the view.
        GradientDrawable layerPulse = ((GradientDrawable) this.pulseView.getBackground());
        layerPulse.setColors(colors);
        layerPulse.setGradientCenter(0.5F, 0.5F);
        layerPulse.setGradientRadius(70.0F);
        layerPulse.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    }

    public void startAnimations() {
        // Colour first, because the repeat listener only changes it after one full cycle.
        cycleColor();
        // Animates the view's own scale and alpha properties back to 1; these are separate from
        // the ScaleAnimation, which only transforms how the view is drawn.
        pulseView.animate().scaleX(1).scaleY(1).alpha(1);
        pulseView.setAnimation(pulseAnimation);
        pulseView.startAnimation(pulseAnimation);
        pulseView.animate();
    }

    /**
     * Runs after animationCycles pulses. Scaling stops and only the colours keep changing.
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
        // Clears any pending stop and colour loop first, so a new list during the colour-only
        // phase resumes pulsing.
        stopAnimations();
        startAnimations();
        // An animationCycles of -1 means no limit. For example, 4 × 1500 ms stops after 6000 ms. Only
        // one stop is kept queued.
        if (AppSettings.keepScreenOn && AppSettings.animationCycles != -1) {
            if (stopHandler != null) {
                stopHandler.removeCallbacks(this.stopPulseRunnable);
                stopHandler.postDelayed(this.stopPulseRunnable,
                        AppSettings.animationCycles * AppSettings.animationDuration);
            }
        }
    }

    /**
     * Usable before listening starts: null handlers are skipped.
     */
    public void stopAnimations() {
        if (this.pulseHandler != null) {
            this.pulseHandler.removeCallbacks(this.colorCycleRunnable);
        }
        if (this.stopHandler != null) {
            this.stopHandler.removeCallbacks(this.stopPulseRunnable);
        }

        if (pulseView.getAnimation() != null) {
            pulseView.getAnimation().cancel();
        }
        // Detaching the animation draws the view at its base size again.
        pulseView.clearAnimation();
    }

    /**
     * Called from onPause when focused and from onDestroy; a second call finds the receiver
     * already null.
     */
    protected void releaseResources() {
        if (this.notificationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.notificationReceiver);
        }
        // Forces a fresh receiver on the next startNotificationListening.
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
