/*
 * Shows a full-screen edge light: a square view painted with a sweep gradient spins behind an
 * inset, rounded frame while its color steps through the colors of current notifications. On
 * resume the settings are reloaded and, if notification access is on, a local receiver is
 * registered and a 'list' command is broadcast. An 'nlist' broadcast fills colors and starts the
 * rotation, and each repeat of the rotation advances the color. After animationCycles turns the
 * rotation is stopped and a handler loop keeps the colors changing, until stopListening cancels
 * the loop, the rotation stop, the keep-screen-on timeout and the brightness restore.
 */
package com.brilatra.edge;

import common.AppSettings;
import common.AppUtils;
import common.NotificationAccess;


import android.animation.ValueAnimator;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import common.ServiceHelper;

public class DisplayLightingEdge extends Activity {

    /**
     * Set from the launching intent's extra; 'PREVIEW' makes onCreate start the animation at once
     * in cyan, and any other value leaves the background transparent.
     */
    private String launchLocation = "";
    private Handler cycleHandler;
    /**
     * Index into colors of the color last shown; -1 means none yet, so the next advanceColor fades
     * from colors[0] to colors[0] and then proceeds normally.
     */
    private int colorIndex = -1;
    private Handler screenHandler;//for clearing this windows flags
    private Handler resetCycleHandler;//for ending the rotation after the configured number of cycles
    /**
     * Created eagerly, unlike the other handlers, so boostBrightness can schedule its restore from
     * onResume before startListening has run.
     */
    private Handler restoreHandler = new Handler();//for restoring brightness
    private LightingNotificationReceiver notificationReceiver;
    private WindowManager.LayoutParams windowParams;
    private HashMap notificationDetails;
    /**
     * Notification colors copied from the values of notificationDetails; while null, advanceColor
     * does nothing.
     */
    private Integer[] colors;
    private LinearLayout frameLayout;
    /**
     * Square view that carries the gradient and the rotation, sized and placed in onCreate.
     */
    private LinearLayout backgroundView;
    private GradientDrawable gradientDrawable;
    private int screenWidth;
    private int screenHeight;
    private RotateAnimation rotateAnimation;
    private static long lastPauseTime;

    //Executes on every cycle timer tick
    Runnable colorCycleRunnable = new Runnable() {
        @Override
        public void run() {
            advanceColor();
            if(cycleHandler != null)
                cycleHandler.postDelayed(colorCycleRunnable,AppSettings.animationDuration);
        }
    };
    // Runs after the configured number of cycles, stops the rotation and keeps cycling the colors
    Runnable resetCycleRunnable = new Runnable() {
        @Override
        public void run() {
            // Cancelling the rotation also ends its per-repeat color steps, so the handler loop
            // posted next takes over advancing colors.
            stopAnimations();
            if(cycleHandler!=null)
                cycleHandler.post(colorCycleRunnable);
        }
    };

    /**
     * Only the keep-screen-on flag is removed, so the screen times out normally afterwards while
     * the window's other flags stay as they are.
     */
    Runnable clearFlagsRunnable = new Runnable() {
        public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    private class LightingNotificationReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the 'ntype' extra: 'nlistClear' in any case blanks the gradient, exact
         * 'nlist' replaces the color set and restarts the cycle, and 'closeApp' in any case
         * finishes the activity; other values are ignored.
         */
        public void onReceive(Context context, Intent intent) {
            String ntype = intent.getStringExtra("ntype");
            if(ntype.equalsIgnoreCase("nlistClear")){
               clearBackground();
            }
            else if(ntype.equals("nlist")){
                clearBackground();
                // The map is expected to hold Integer colors as values; showNotifications copies
                // those values into an Integer array.
                notificationDetails = (HashMap) intent.getSerializableExtra("hmNotificationsDetails");
                showNotifications();
                // Each new list also lifts a dim screen to half brightness for 10 s.
                boostBrightness();
            }
            else if(ntype.equalsIgnoreCase("closeApp")){
                finish();
            }

        }
    }

    /**
     * Picks the next color in wrap-around order and fades to it over 500 ms; with three colors and
     * colorIndex 2, the index wraps to -1 and then to 0, so the fade runs from colors[2] to
     * colors[0].
     */
    private void advanceColor(){
        if (colors != null && colors.length > 0) {
            int fromColor;
            if (colorIndex < 0) {
                fromColor = colors[0];
            } else {
                fromColor = colors[colorIndex];
            }
            // fromColor is read before this wrap; reading it after would start every wrapped fade
            // from colors[0] instead of the last color.
            if (colorIndex >= colors.length - 1)
                colorIndex = -1;

            int toColor = colors[++colorIndex];
            // A single color needs no fade, so it is painted directly.
            if (colors.length == 1) {
                applyGradient(toColor);
            } else {
                ValueAnimator colorAnimation = ValueAnimator.ofArgb(fromColor, toColor);

                // The fade length is fixed and independent of animationDuration.
                colorAnimation.setDuration(500); // milliseconds
                // Each animation frame rebuilds the whole gradient from the interpolated color.
                colorAnimation.addUpdateListener(animator -> onColorAnimationUpdate(animator));
                colorAnimation.start();
            }
        }

    }

    private void clearBackground(){

        // Removes the gradient only; a running rotation keeps spinning the now empty view.
        backgroundView.setBackgroundResource(android.R.color.transparent);
    }

    /**
     * Reads the size in pixels from the current display metrics; onCreate uses it to size and
     * place the background view.
     */
    public static Point getScreenSize(Context context) {
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        final int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        return new Point( screenWidth, screenHeight );
    }





    private void onColorAnimationUpdate(ValueAnimator colorAnimation) {
        int interpolated = (Integer) colorAnimation.getAnimatedValue();
        applyGradient(interpolated);
    }

    /**
     * Scales the HSV value by fraction while keeping hue and saturation, so 0.4 keeps 40% of the
     * brightness and applyGradient's 1.2 gives a brighter stop; the result is fully opaque.
     */
    public static int darken(final int color, final float fraction) {

        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= fraction;
        return Color.HSVToColor(hsv);
    }

    private void createRotation(){
        // One full turn per animationDuration, repeating forever, pivoting at 10% / 20% of the view's
        // size. Each completed turn advances the color once.
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 0.2f);
        // Read when the rotation is built, so a changed animationDuration takes effect only after
        // createRotation runs again on the next resume.
        rotateAnimation.setDuration(AppSettings.animationDuration);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            public void onAnimationStart(android.view.animation.Animation animation) {
            }

            public void onAnimationEnd(android.view.animation.Animation animation) {
            }

            public void onAnimationRepeat(android.view.animation.Animation animation) {

                advanceColor();
            }
        });
    }
    /**
     * Runs on each resume with notification access: creates any missing handlers and receiver,
     * re-registers the receiver, asks for the current list and rebuilds the rotation.
     */
    public void startListening() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O  && AppSettings.foregroundEnabled)
            AppUtils.startForegroundService(this);

        AppSettings.isListening = true;
        if (screenHandler == null)
            screenHandler = new Handler();
        if (cycleHandler == null)
            cycleHandler = new Handler();
        if (resetCycleHandler == null)
            resetCycleHandler = new Handler();
        if (restoreHandler == null)
            restoreHandler = new Handler();
        if (notificationReceiver == null)
            notificationReceiver = new LightingNotificationReceiver();
        // A registration left by a pause without focus is dropped first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter("com.brilatra.edge.NOTIFICATION_LISTENER_HOME"));

        // Registration comes first so an 'nlist' answer to this 'list' command can reach the
        // receiver.
        Intent intentServiceAction = new Intent("com.brilatra.edge.service.NOTIFICATION_LISTENER_SERVICE");
        intentServiceAction.putExtra("command","list");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentServiceAction);

        // Replaces rotateAnimation; a rotation already attached to backgroundView keeps running
        // the old instance until startCycle attaches the new one.
        createRotation();
        if(!AppSettings.keepScreenOn){
            // Clearing any pending post first keeps repeated resumes from stacking timers. Unless
            // keepScreenOn, keep-screen-on is dropped 15 s after each resume.
            if (clearFlagsRunnable != null)
                screenHandler.removeCallbacks(clearFlagsRunnable);
            if(screenHandler!=null)
                screenHandler.postDelayed(clearFlagsRunnable, 15000);
        }
    }

    /**
     * Reloads settings and reapplies those that affect the frame: the brightness boost, equal
     * margins on all four sides and the corner radius.
     */
    public void updateFrameLayout()
    {
        AppUtils.loadSettings(this);
        boostBrightness();

        ViewGroup.MarginLayoutParams marginParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int margin = AppSettings.edgeMargin;
        marginParams.setMargins(margin, margin,margin, margin);
        frameLayout.setLayoutParams(marginParams);

        // Expects the layout to give frameLayout a GradientDrawable background; mutate() gives
        // this view its own drawable state so the radius change does not reach other users of the
        // same resource.
        GradientDrawable drawable = (GradientDrawable) frameLayout.getBackground();
        ((GradientDrawable) drawable.mutate()).setCornerRadius(AppSettings.cornerRadius);
        frameLayout.setBackground(drawable);
    }

    /**
     * An empty or missing list closes the activity; otherwise the colors are rebuilt and the cycle
     * restarts from the first color.
     */
    public void showNotifications(){
        if(notificationDetails==null || notificationDetails.isEmpty()) {
            finish();
            return;
        }

        stopAnimations();
        colors = new Integer[notificationDetails.size()];
        // Color order follows the map's iteration order, and each value must be an Integer or
        // toArray throws ArrayStoreException.
        notificationDetails.values().toArray(colors);

        // Reset so the advanceColor inside startCycle shows colors[0] first.
        colorIndex = -1;
        startCycle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("launchLocation"))
            launchLocation = getIntent().getStringExtra("launchLocation");
        // Stays false until startListening runs on resume.
        AppSettings.isListening = false;
        AppSettings.displayMode = 0;
        AppSettings.settings = AppUtils.getSettings(this);
        AppUtils.loadSettings(this);

        GestureDetectorCompat gestureDetector = new GestureDetectorCompat(this, new LightingDoubleTapListener());

        AppUtils.setupWindow(this);
        setContentView(R.layout.activity_display_lighting_edge);
        backgroundView = findViewById(R.id.backgroundView);
        frameLayout = findViewById(R.id.ll);

        backgroundView.setClickable(true);
        backgroundView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        windowParams = getWindow().getAttributes();
        // Records the system brightness, -1 if the setting is missing, before the window overrides
        // brightness with the configured level.
        AppSettings.systemBrightness = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, -1);
        windowParams.screenBrightness = AppSettings.brightness;
        screenHeight = getScreenSize(this).y;
        screenWidth = getScreenSize(this).x;
        // On a 1080 x 2400 screen the view becomes 4800 x 4800 with x = -2400 + 540 = -1860 and y
        // = -1200, so its center lands at (540, 1200), the screen center.
        ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
        layoutParams.height = screenHeight*2;
        layoutParams.width = screenHeight*2;
        backgroundView.setLayoutParams(layoutParams);
        backgroundView.setX(-(screenHeight)+(screenWidth/2));
        backgroundView.setY(-(screenHeight)/2);
        // Preview runs before startListening, so the rotation and resetCycleHandler are set up here.
        // Animation errors are shown as alerts instead of crashing.
        if(launchLocation.equals("PREVIEW")) {
            Toast.makeText(this, getResources().getString(R.string.message_animation_preview_mode), Toast.LENGTH_LONG).show();
            try {
                applyGradient(Color.CYAN);
                createRotation();
                resetCycleHandler = new Handler();
                startCycle();
            } catch (RuntimeException runtimeException) {
                AppUtils.showAlert(this, "Error runtime animation", runtimeException.getMessage());
            } catch (Exception exception) {
                AppUtils.showAlert(this, "Error animation", exception.getMessage());
            }

        }
        else{
            clearBackground();
        }
    }

    /**
     * The touch listener returns true and feeds every event to the detector, so a double tap
     * anywhere on the background closes the activity.
     */
    class LightingDoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override

        public boolean onDoubleTap(MotionEvent e) {
            finish();

            return true;

        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver and removes pending posts so nothing fires on a destroyed
        // activity.
        stopListening();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(AppUtils.allowVolumeKeys(this)) {
                    handled = false;
                }
                break;
            case KeyEvent.KEYCODE_HOME:
                handled = true;
                break;

            case KeyEvent.KEYCODE_BACK:
                if(AppSettings.blockBackKey ) {
                    handled = true;
                }
                else{
                    finish();
                    handled = false;
                }

                break;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppSettings.isVisible = false;
        final long currentTime = System.currentTimeMillis();
        // Pausing with window focus ends the session: timers stop, the service is stopped on O and
        // later, and the activity finishes; a pause without focus keeps the receiver registered
        // until startListening replaces it.
        if (hasWindowFocus()) {
            stopListening();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceHelper.stopService();
            }
            finish();
        }
        lastPauseTime = currentTime;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSettings.isVisible = true;
        // Settings and frame are refreshed on every resume, before listening restarts.
        updateFrameLayout();
        // Without notification access nothing is registered, so no colors arrive.
        if (NotificationAccess.isEnabled(this))
            startListening();
        else {
            AppUtils.showAlert(this, "Notification Access Permission Required", "Please grant notification access to this app in the Settings [Settings->(Security or Sounds & Notifications)->Notification Access->Check this app]. You will be redirect to the settings page now. Then open this application and make sure Enable Notifications is set to ON.");
        }
        AppUtils.logScreen(getClass().getSimpleName(),this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    // Raises the brightness to half for 10 seconds when the configured level is lower
    public void boostBrightness() {
            if (AppSettings.brightness < 0.5f) {
                windowParams.screenBrightness = 0.5f;
                getWindow().setAttributes(windowParams);
                if(restoreHandler!=null) {
                    // Removing the pending restore first makes repeated boosts restart the 10 s
                    // window instead of stacking restores.
                    restoreHandler.removeCallbacks(restoreBrightnessRunnable);
                    restoreHandler.postDelayed(restoreBrightnessRunnable, 10000);
                }
            }

    }

    /**
     * Puts back the configured brightness, not the recorded system brightness.
     */
    private final Runnable restoreBrightnessRunnable = new Runnable() {
        @Override
        public void run() {
            windowParams.screenBrightness = AppSettings.brightness;
            getWindow().setAttributes(windowParams);
        }
    };
    /**
     * Builds a sweep gradient running color, 1.2x, 0.4x, 0.2x and back to color, so the start and
     * end of the sweep match and the seam shows no jump; each call replaces the drawable.
     */
    public void applyGradient(int color) {
        int brighterColor = darken(color, 1.2f);
        int darkerColor = darken(color, 0.4f);
        int darkestColor = darken(color, 0.2f);
        int[] colorArray = {color, brighterColor, darkerColor, darkestColor, color};
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colorArray);

            gradientDrawable.setGradientCenter(0.5f,0.5f);
            gradientDrawable.setGradientRadius(5000);
            gradientDrawable.setGradientType(GradientDrawable.SWEEP_GRADIENT);
            backgroundView.setBackground(gradientDrawable);

    }


    /**
     * Shows the next color at once, then attaches and starts the current rotateAnimation on the
     * background.
     */
    public void startRotation() {
        advanceColor();
        backgroundView.setAnimation(rotateAnimation);
        backgroundView.startAnimation(rotateAnimation);
        backgroundView.animate();
    }
    /**
     * Clears any running rotation and timers first so restarts never overlap. With keepScreenOn and
     * animationCycles not -1, rotation stops after animationCycles x animationDuration, for example 3 x 4000 =
     * 12000 ms. With -1 it spins indefinitely.
     */
    public void startCycle(){
        stopAnimations();
        startRotation();
        if(AppSettings.keepScreenOn && AppSettings.animationCycles != -1) {
            if (resetCycleHandler != null) {
                resetCycleHandler.removeCallbacks(resetCycleRunnable);
                resetCycleHandler.postDelayed(resetCycleRunnable, AppSettings.animationCycles * AppSettings.animationDuration);
            }
        }
    }
    /**
     * Removes the color loop and the pending stop, then cancels and detaches the rotation, which
     * also ends its per-repeat color steps.
     */
    public void stopAnimations(){
        if (cycleHandler != null)
            cycleHandler.removeCallbacks(colorCycleRunnable);
        if (resetCycleHandler != null)
            resetCycleHandler.removeCallbacks(resetCycleRunnable);
        if(backgroundView.getAnimation()!=null)
            backgroundView.getAnimation().cancel();
        backgroundView.clearAnimation();
    }

    /**
     * Nulling the receiver makes the next startListening build a fresh one; the rotation itself is
     * left running here.
     */
    protected void stopListening() {
        if (notificationReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        notificationReceiver = null;
        if (screenHandler != null)
            screenHandler.removeCallbacks(clearFlagsRunnable);
        if (cycleHandler != null)
            cycleHandler.removeCallbacks(colorCycleRunnable);
        if (resetCycleHandler != null)
            resetCycleHandler.removeCallbacks(resetCycleRunnable);
        if (restoreHandler != null)
            restoreHandler.removeCallbacks(restoreBrightnessRunnable);

    }
}
