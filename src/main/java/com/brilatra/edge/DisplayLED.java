/*
 * Shows a full-screen glowing dot whose colour pulses through the colours of the current
 * notifications. On resume, if notification access is on, it creates its handlers, registers a
 * local receiver and broadcasts a "list" command. The "nlist" reply carries a map whose values
 * become the colour array. start() then runs a fade animation that changes colour every second
 * repeat, and an optional timed stop hands over to a steady colour cycle. The animation listener
 * and colorCycleRunnable share colors and colorIndex through nextColor(). A double tap, the back
 * key, a pause while focused or a "closeApp" broadcast finishes the activity.
 */
package com.brilatra.edge;

import common.AppSettings;
import common.NotificationAccess;
import common.AppUtils;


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
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import common.ServiceHelper;

public class DisplayLED extends Activity {
    /**
     * Static, so it outlives each instance; onPause overwrites it with the wall-clock time on
     * every pause.
     */
    private static long lastPauseTime = 0;
    /**
     * Posted 15000 ms after registration when keepScreenOn is off, so the keep-screen-on window
     * flag is dropped and the screen may sleep.
     */
    private final Runnable clearFlagRunnable = () -> clearKeepScreenOn();
    /**
     * Puts back the configured brightness once the 10000 ms boost from boostBrightness has run
     * out.
     */
    private final Runnable restoreBrightnessRunnable = new Runnable() {
        @Override
        public void run() {
            windowParams.screenBrightness = AppSettings.brightness;
            getWindow().setAttributes(windowParams);
        }
    };
    /**
     * Reschedules itself every 2 * animationDuration for as long as movementHandler exists, so
     * only removeCallbacks in startMovement or releaseResources ends the loop.
     */
    private final Runnable movementRunnable = new Runnable() {
        @Override
        public void run() {
            jitter();
            if(movementHandler!=null) {
                movementHandler.postDelayed(this, AppSettings.animationDuration*2);
            }
        }
    };
    private RelativeLayout rootLayout;
    private ImageView ledView;
    private Animation blinkAnimation;
    private int screenHeight, screenWidth;
    /**
     * Raw map from the broadcast; its values are copied into an Integer[], so they must be Integer
     * colours or toArray throws ArrayStoreException.
     */
    private HashMap notifications;
    private WindowManager.LayoutParams windowParams;
    /**
     * Stays empty unless the intent carries it; "PREVIEW" switches onCreate to the preview path.
     */
    private String launchLocation = "";
    private long blinkCount = 0;
    /**
     * -1 means the next nextColor call lands on index 0.
     */
    private int colorIndex = -1;
    private Integer[] colors;
    private NotificationReceiver notificationReceiver;
    private Handler timeoutHandler;
    private Handler colorHandler;
    private Handler blinkHandler;
    /**
     * Created at construction, unlike the other handlers, so the boost that onResume triggers can
     * schedule its restore before registerNotificationReceiver runs.
     */
    private Handler brightnessHandler = new Handler();
    private Handler movementHandler;
    private GestureDetectorCompat touchDetector;
    /**
     * Once the timed blinking ends, this swaps it for a steady colour change every 2 *
     * animationDuration. stop() must run before the post, because stop() also removes
     * colorCycleRunnable.
     */
    private final Runnable blinkStopRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
            // Now start the color cycle animation
            if (colorHandler != null) {
                colorHandler.post(colorCycleRunnable);
            }
        }
    };
    /**
     * Runs only after the timed blinking ends: it advances one colour every 2 * animationDuration
     * until stop() or releaseResources removes it.
     */
    Runnable colorCycleRunnable = new Runnable() {
        @Override
        public void run() {
            nextColor();
            if (colorHandler != null) {
                colorHandler.postDelayed(this, AppSettings.animationDuration * 2);
            }
        }
    };

    /**
     * Removing before posting keeps one loop; every onResume reaches here through
     * resetIconPosition, and stacked loops would move the dot faster.
     */
    private void startMovement() {
        if (movementHandler != null) {
            movementHandler.removeCallbacks(movementRunnable);
            movementHandler.post(movementRunnable);
        }
    }

    /**
     * Offsets the dot from its configured spot by a random amount within a disc whose radius is a
     * third of the icon size. Points drawn in the square but outside the disc are pulled onto its
     * edge, not redrawn. Example: a 60 px icon gives maxJitter 20; a draw of (18, 18) has radius
     * 25.46, scale 0.786, giving (14.1, 14.1).
     */
    private void jitter() {
        if (ledView != null) {
            float baseX = AppUtils.dpToPx(this, AppSettings.iconX);
            float baseY = AppUtils.dpToPx(this, AppSettings.iconY);

            float maxJitter = AppUtils.dpToPx(this, AppSettings.iconSize) / 3.0f;

            float jitterX = (float) ((Math.random() * 2 - 1) * maxJitter);
            float jitterY = (float) ((Math.random() * 2 - 1) * maxJitter);

            double radius = Math.sqrt(jitterX * jitterX + jitterY * jitterY);
            if (radius > maxJitter) {
                double scale = maxJitter / radius;
                jitterX *= scale;
                jitterY *= scale;
            }

            float finalX = baseX + jitterX;
            float finalY = baseY + jitterY;

            ledView.setX(finalX);
            ledView.setY(finalY);
        }
    }
    /**
     * Wraps the index before incrementing, so with 3 colours the calls visit 0, 1, 2, 0. An index
     * left too high by a shorter array also resets to 0. A null or empty array leaves the colour
     * unchanged.
     */
    private void nextColor() {
        if (colors != null && colors.length > 0) {
            // Cycle the color index
            if (colorIndex >= colors.length - 1) {
                colorIndex = -1;
            }
            int color = colors[++colorIndex];
            applyGradient(color);
        }
    }
    private void noop() {
    }

    /**
     * Reads the current display metrics in pixels.
     */
    public static Point getScreenSize(Context context) {
        int width=context.getResources().getDisplayMetrics().widthPixels;
        int height=context.getResources().getDisplayMetrics().heightPixels;
        return new Point(width, height);
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void resetIconPosition() {
        resetPosition();
    }
    /**
     * Scales only the HSV value channel; fraction 0.4 turns pure red (V = 1) into V = 0.4, that is
     * 0xFF660000, with alpha forced to 255 by HSVToColor.
     */
    public static int darken(int color, float fraction) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= fraction; // Darken V (brightness)
        return Color.HSVToColor(hsv);
    }
    /**
     * Fades from alpha 0 to 1 over animationDuration, then reverses forever, so each repeat is one
     * half-cycle and two repeats make one full off-and-on pulse.
     */
    private void setupBlinkAnimation() {
        blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation.setDuration(AppSettings.animationDuration);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Starts the count from zero again so that, after a restart, the first colour
                // change comes after two repeats.
                blinkCount=0;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                blinkCount++;
                // Change color after every 2nd blink (off + on)
                if (blinkCount % 2 == 0) {
                    nextColor();
                }
            }
        });
    }
    /**
     * Places the dot at the configured dp position, converted to pixels, and only then starts the
     * jitter loop if movement is enabled.
     */
    private void resetPosition() {
        if (ledView != null) {
            float newX = AppUtils.dpToPx(this, AppSettings.iconX);
            float newY = AppUtils.dpToPx(this, AppSettings.iconY);
            ledView.setX(newX);
            ledView.setY(newY);

            if (AppSettings.movementEnabled) {
                startMovement();
            }
        }
    }
    /**
     * Picks a colour first so the dot already shows one from the current array when fading begins.
     */
    private void startBlink() {
        nextColor();
        ledView.startAnimation(blinkAnimation);
        ledView.animate();
    }
    /**
     * Clears any pending blink stop or colour cycle first, so repeated calls do not overlap. The
     * timed hand-over to the colour cycle is scheduled only when keepScreenOn is set and
     * blinkHandler exists. Otherwise blinking runs until stop().
     */
    public void start() {
        stop();
        startBlink();
        if (AppSettings.keepScreenOn) {
            if (AppSettings.animationCycles != -1) {
                if (blinkHandler != null) {
                    blinkHandler.removeCallbacks(blinkStopRunnable);
                    // One blink cycle is a fade in plus a fade out, so it lasts 2 * animationDuration.
                    // Example: 5 cycles at 500 ms stop after 5000 ms. An animationCycles of -1 means
                    // the blinking is never stopped.
                    blinkHandler.postDelayed(blinkStopRunnable, AppSettings.animationCycles * (AppSettings.animationDuration * 2));
                }
            }
        }
    }
    /**
     * Dereferences ledView, so it may only run after onCreate has set the content view.
     */
    public void stop() {
        if (colorHandler != null) {
            colorHandler.removeCallbacks(colorCycleRunnable);
        }

        if (blinkHandler != null) {
            blinkHandler.removeCallbacks(blinkStopRunnable);
        }
        if (ledView.getAnimation() != null) {
            ledView.getAnimation().cancel();
        }
        ledView.clearAnimation();
    }
    /**
     * Unregisters the receiver and removes every posted runnable but keeps the handlers, so a
     * later registerNotificationReceiver reuses them.
     */
    protected void releaseResources() {
        if (notificationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        }
        notificationReceiver = null;

        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(clearFlagRunnable);
        }
        if (colorHandler != null) {
            colorHandler.removeCallbacks(colorCycleRunnable);
        }
        if (blinkHandler != null) {
            blinkHandler.removeCallbacks(blinkStopRunnable);
        }
        if (brightnessHandler != null) {
            brightnessHandler.removeCallbacks(restoreBrightnessRunnable);
        }
        if (movementHandler != null) {
            movementHandler.removeCallbacks(movementRunnable);
        }
    }
    /**
     * Loads settings and the layout, routes all touches to the gesture detector and reads the
     * screen metrics. In preview mode it creates only blinkHandler and starts the animation with
     * colors still null. nextColor then does nothing, and the dot stays cyan.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (getIntent().hasExtra("launchLocation")) {
            launchLocation = getIntent().getStringExtra("launchLocation");
        }
        AppSettings.isListening = false;
        AppSettings.displayMode = 0;
        AppSettings.settings=AppUtils.getSettings(this);
        AppUtils.loadSettings(this);
        touchDetector = new GestureDetectorCompat(this, new GestureListener());

        AppUtils.setupWindow(this);
        setContentView(R.layout.fakeview);
        rootLayout = findViewById(R.id.rootView);
        ledView = findViewById(R.id.preview);
        rootLayout.setClickable(true);
        // Every event goes to the detector and is consumed, so a double tap is the only gesture
        // that acts.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchDetector.onTouchEvent(event);
                return true; // consume the touch event
            }
        });
        windowParams = getWindow().getAttributes();
        // Falls back to -1 when the system brightness setting cannot be read.
        AppSettings.systemBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        windowParams.screenBrightness = AppSettings.brightness;
        screenHeight = getScreenSize(this).y;
        screenWidth = getScreenSize(this).x;
        if (launchLocation.equals("PREVIEW")) {
            try {
                Toast.makeText(this, getResources().getString(R.string.dialog_popup_preview_mode), Toast.LENGTH_LONG).show();
                applyGradient(Color.CYAN);
                setupBlinkAnimation();
                // Stop the blink animation after a limited number of cycles
                blinkHandler = new Handler();
                start();

            } catch (RuntimeException e) {
                // Handle any runtime exceptions
                AppUtils.showAlert(this, "Error runtime animation", e.getMessage());
            } catch (Exception e) {
                // Handle other exceptions
                AppUtils.showAlert(this, "Error animation", e.getMessage());
            }
        } else {
            noop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    /**
     * Volume keys are consumed unless allowVolumeKeys permits them. Back either is swallowed or
     * finishes the activity and passes the key on. Every other key is consumed.
     */
    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        boolean isKeyEventConsumed;
        int keyCode = keyEvent.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                isKeyEventConsumed = !AppUtils.allowVolumeKeys(this);
                break;
            case KeyEvent.KEYCODE_HOME:
                isKeyEventConsumed = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                if (AppSettings.blockBackKey) {
                    isKeyEventConsumed = true;
                } else {
                    finish();
                    isKeyEventConsumed = false;
                }
                break;
            default:
                isKeyEventConsumed = true;

        }
        return isKeyEventConsumed;
    }

    /**
     * A pause while the window still has focus tears everything down, stops the service on Android
     * O and later, and finishes. A pause without focus leaves the activity and its receiver in
     * place, and the next registration replaces that receiver.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.isVisible = false;
        long now = System.currentTimeMillis();

        if (hasWindowFocus()) {
            releaseResources();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceHelper.stopService();
            }
            finish();
        }

        lastPauseTime = now;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
    /**
     * Order matters: brightness is boosted before registration, and the size is applied before the
     * posted reset, so the position is set after the next layout pass.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppSettings.isVisible = true;
        refreshBrightness();
        if (NotificationAccess.isEnabled(this)) {
            registerNotificationReceiver();
        } else {
            AppUtils.showAlert(this, "Notification Access Permission Required",
                    "Please grant notification access to this app in the Settings [Settings->(Security or Sounds & Notifications)->Notification Access->Check this app]. You will be redirect to the settings page now. Then open this application and make sure Enable Notifications is set to ON.");
        }
        if (ledView != null) {
            int sizeInDp = AppSettings.iconSize;
            // Example: 24 dp at density 2.625 gives 63 px.
            int sizeInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,sizeInDp, getResources().getDisplayMetrics());

            ledView.getLayoutParams().height = sizeInPx;
            ledView.getLayoutParams().width = sizeInPx;
            // Reset the position once the view is laid out
            ledView.post(() -> resetIconPosition());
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Creates each handler and the receiver only once, so later resumes reuse them, then asks the
     * listener service for the current notification list.
     */
    public void registerNotificationReceiver() {
        AppSettings.isListening = true;
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        if (colorHandler == null) {
            colorHandler = new Handler();
        }
        if (blinkHandler == null) {
            blinkHandler = new Handler();
        }
        if (brightnessHandler == null) {
            brightnessHandler = new Handler();
        }
        if (movementHandler == null) {
            movementHandler = new Handler();
        }
        if (notificationReceiver == null) {
            notificationReceiver = new NotificationReceiver();
        }
        // The receiver is registered before the "list" request goes out, so the reply broadcast is
        // not missed. A registration left by a pause without focus is dropped first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("com.brilatra.edge.NOTIFICATION_LISTENER_HOME"));
        final Intent intent = new Intent("com.brilatra.edge.service.NOTIFICATION_LISTENER_SERVICE");
        intent.putExtra("command", "list");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (AppSettings.foregroundEnabled) {
                AppUtils.startForegroundService(this);
            }
        }
        setupBlinkAnimation();
        // With keepScreenOn on, the flag is never cleared by this code; otherwise any earlier
        // countdown is replaced by a fresh 15000 ms one.
        if (!AppSettings.keepScreenOn) {
            if (clearFlagRunnable != null) {
                timeoutHandler.removeCallbacks(clearFlagRunnable);
            }
            timeoutHandler.postDelayed(clearFlagRunnable, 15000);
        }
    }
    public void refreshBrightness(){
        AppUtils.loadSettings(this);
        boostBrightness();
    }

    /**
     * displayMode 1 skips the animation entirely. A null or empty map closes the activity.
     * Otherwise the values are snapshotted into colors, so later map changes need a new broadcast,
     * and the cycle restarts at the first value in the map's iteration order.
     */
    public void showNotifications() {
        // Only show animation if displayMode is not 1
        if (AppSettings.displayMode != 1) {
            if (notifications == null || notifications.isEmpty()) {
                finish();
            } else {
                // Reset cycle if necessary
                stop();
                colors = new Integer[notifications.size()];
                notifications.values().toArray(colors);

                // Start blinking and color cycle
                colorIndex=-1;
                start();
            }
        }
    }


    /**
     * Only a configured brightness below 0.5 is lifted, to 0.5 for 10000 ms. Example: 0.2 rises to
     * 0.5 and drops back to 0.2. Each further call restarts the 10 second window.
     */
    public void boostBrightness() {
        if (AppSettings.brightness < 0.5f) {
            windowParams.screenBrightness = 0.5f;
            getWindow().setAttributes(windowParams);
            if (brightnessHandler != null) {
                brightnessHandler.removeCallbacks(restoreBrightnessRunnable);
                brightnessHandler.postDelayed(restoreBrightnessRunnable, 10000);
            }
        }
    }
    /**
     * gradientStyle 1 gives a radial fade from the colour to 40% of its brightness; any other
     * style gives a flat fill. The view's background must be a GradientDrawable or the cast
     * throws.
     */
    public void applyGradient(int color) {
        int[] gradientColors = new int[2];

        if(AppSettings.gradientStyle==1){
            gradientColors[0] = color;
            gradientColors[1]  = darken(color, 0.4f);
        }else{
            gradientColors[0] = color;
            gradientColors[1] = color;
        }
        GradientDrawable drawable = (GradientDrawable) ledView.getBackground();

        drawable.setColors(gradientColors);
        drawable.setGradientCenter(0.5f, 0.5f);
        drawable.setGradientRadius(70f);
        drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    }

    /**
     * A double tap anywhere on the root layout closes the activity.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            finish();
            return true;
        }
    }

    /**
     * Dispatches on the "ntype" extra, which every broadcast must carry because it is dereferenced
     * unchecked. "nlist" is matched case-sensitively, unlike the other two types.
     */
    private class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("ntype");

            if (type.equalsIgnoreCase("nlistClear")) {
                noop();
            } else if (type.equals("nlist")) {
                noop();
                // The map is stored before showNotifications, which may finish the activity on an
                // empty map; the brightness boost still runs afterwards.
                notifications = (HashMap) intent.getSerializableExtra("hmNotificationsDetails");
                showNotifications();
                boostBrightness();
            } else if (type.equalsIgnoreCase("closeApp")) {
                finish();
            }
        }
    }
}
