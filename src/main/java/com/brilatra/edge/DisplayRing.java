/*
 * Shows a full-screen spinning ring whose colors stand for the current notifications, and closes
 * itself on a double tap, a Back press or focus loss. On each resume it registers
 * NotificationReceiver and broadcasts a "list" command; the "nlist" reply fills notifications,
 * showNotifications turns the map's values into colors, and startRing begins the spin. Each full
 * turn advances the color, and stopRunnable can later end the spin and switch to flat color
 * cycling through cycleRunnable. The handlers hold delayed runnables that releaseResources
 * cancels; ringActive is static and picks the gradient style in setRingColor.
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
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import common.ServiceHelper;

public class DisplayRing extends Activity  {
    private int screenHeight,screenWidth;
    /**
     * Index of the color on screen; -1 means the next cycleColor call shows colors[0].
     */
    private int colorIndex = -1 ;
    /**
     * One color per notification, copied from the map's values; null until the first "nlist"
     * reply, so cycleColor does nothing before then.
     */
    private Integer[] colors;
    /**
     * Raw map received in the "nlist" broadcast; only its values are used, and each must be an
     * Integer color.
     */
    private HashMap notifications;
    private GradientDrawable ringDrawable;
    private RotateAnimation spinAnimation;
    private Handler keepAwakeHandler;
    private Handler cycleHandler;
    private Handler stopHandler;
    private Handler brightnessHandler = new Handler();
    private FrameLayout rootLayout;
    private ImageView ringView;
    private NotificationReceiver notificationReceiver;
    private WindowManager.LayoutParams windowParams;
    private GestureDetectorCompat gestureDetector;
    private String launchLocation = "";
    /**
     * Static, so it is shared across instances; when true setRingColor draws a multi-tone sweep,
     * when false a single flat color.
     */
    private static boolean ringActive;
    private static long lastPauseTime;

    /**
     * Posted 15 s after each startListening unless keepScreenOn is set, so the screen may sleep
     * normally from then on.
     */
    private final Runnable keepAwakeReset = new Runnable() {
        @Override
        public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /**
     * Puts back the configured brightness 10 s after boostBrightness raised it.
     */
    Runnable restoreBrightness = new Runnable() {
        public void run() {
            windowParams.screenBrightness=AppSettings.brightness;
            getWindow().setAttributes(windowParams);
        }
    };

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            // After the spin stops, colors keep changing every animationDuration through
            // cycleRunnable, but as flat colors because stopRing cleared ringActive.
            stopRing();
            if (cycleHandler != null) cycleHandler.post(cycleRunnable);
        }
    };

    /**
     * Reposts itself every animationDuration until stopRing or releaseResources removes it from
     * cycleHandler.
     */
    private final Runnable cycleRunnable = new Runnable() {
        @Override
        public void run() {
            cycleColor();
            if (cycleHandler != null) cycleHandler.postDelayed(cycleRunnable, AppSettings.animationDuration);
        }
    };

    private void cycleColor()
    {
        if(colors != null && colors.length > 0)
        {
            // Wraps around: with 3 colors the index goes 0, 1, 2, then resets to -1 so the
            // pre-increment gives 0 again.
            if (colorIndex >= colors.length - 1) {
                colorIndex = -1;
            }
            setRingColor(colors[++colorIndex]);
        }
    }

    private void idle()
    {

    }

    /**
     * Size in pixels from the current display metrics, so width and height follow the present
     * orientation.
     */
    public static Point getScreenSize(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        return new Point(width, height);
    }

    /**
     * Scales only the HSV value (brightness) channel; e.g. a value of 0.5 with factor 0.4 becomes
     * 0.2, while hue and saturation stay the same.
     */
    public static int darkenColor(int color, float factor) {
        float[] hsvColor = new float[3];
        Color.colorToHSV(color, hsvColor);
        hsvColor[2] *= factor;
        return Color.HSVToColor(hsvColor);
    }

    /**
     * Pivots at the view's center, 0.5 of its own width and height, and turns at a steady rate
     * with no easing, so every turn takes exactly animationDuration.
     */
    private void createSpinAnimation() {
        spinAnimation = new RotateAnimation(// Rotate 0f to 360f
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(AppSettings.animationDuration); // Set duration

        spinAnimation.setRepeatCount(Animation.INFINITE); // Set repeating
        spinAnimation.setInterpolator(new LinearInterpolator());
        spinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
                // Changes the color once per full turn, so each notification color is shown for
                // one animationDuration.
                cycleColor();
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    /**
     * Safe to call on every resume: handlers and the receiver are created only when missing, and
     * pending runnables are removed before they are posted again.
     */
    public void startListening() {
        AppSettings.isListening = true;
        if(keepAwakeHandler == null)
        keepAwakeHandler = new Handler();
        if(cycleHandler == null)
        cycleHandler = new Handler();
        if(stopHandler == null)
        stopHandler = new Handler();
        if(brightnessHandler == null)
        brightnessHandler = new Handler();
        if (notificationReceiver == null)
        {
            notificationReceiver = new NotificationReceiver();
        }

        // Registers before the "list" request is sent, so the reply with ntype "nlist" can be
        // received. A registration left by a pause without focus is dropped first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("com.brilatra.edge.NOTIFICATION_LISTENER_HOME"));
        Intent i = new Intent("com.brilatra.edge.service.NOTIFICATION_LISTENER_SERVICE");
        i.putExtra("command", "list");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        // On Android O and later the foreground service is started only when the setting enables
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppSettings.foregroundEnabled) {
            AppUtils.startForegroundService(this);
        }

        createSpinAnimation();
        // The 15 s timer is restarted on each call, so it counts from the latest resume.
        if(!AppSettings.keepScreenOn) {
            if (keepAwakeReset != null) keepAwakeHandler.removeCallbacks(keepAwakeReset);
            keepAwakeHandler.postDelayed(keepAwakeReset, 15000);
        }
    }

    /**
     * Settings are reloaded first so boostBrightness compares against the current brightness
     * value.
     */
    public void refreshBrightness()
    {
        AppUtils.loadSettings(this);
        boostBrightness();
    }

    /**
     * A null or empty map closes the activity, since there is nothing to show; otherwise the old
     * spin is stopped and the color list is rebuilt from scratch.
     */
    public void showNotifications()
    {
        if(notifications == null || notifications.isEmpty()) finish();
        else {
            stopRing();
            // The map's values must be Integer, or toArray throws ArrayStoreException.
            colors = new Integer[notifications.size()];
            notifications.values().toArray(colors);
            // Reset so the first color shown is colors[0]; startSpin's cycleColor call advances it
            // to 0.
            colorIndex = -1;
            startRing();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the value "PREVIEW" changes behavior below; with the extra absent the empty default
        // leads to the idle branch.
        if (getIntent().hasExtra("launchLocation"))
            launchLocation = getIntent().getStringExtra("launchLocation");
        AppSettings.isListening = false;
        AppSettings.displayMode = 0;
        AppSettings.settings = AppUtils.getSettings(this);
        AppUtils.loadSettings(this);
        gestureDetector = new GestureDetectorCompat(DisplayRing.this, new DoubleTapListener());

        AppUtils.setupWindow(this);
        setContentView(R.layout.activity_display_ring);
        rootLayout = findViewById(R.id.display_layout);
        ringView = findViewById(R.id.pulse_image);
        rootLayout.setClickable(true);

        // Every touch is fed to the gesture detector and consumed, so a double tap is the only
        // touch that reaches DoubleTapListener.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        windowParams = getWindow().getAttributes();
        // Falls back to -1 when the system brightness setting can't be read.
        AppSettings.systemBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        windowParams.screenBrightness = AppSettings.brightness;

        screenHeight = getScreenSize(this).y;
        screenWidth = getScreenSize(this).x;
        // Both sides use the width, keeping the ring square and as wide as the screen.
        ringView.getLayoutParams().height = screenWidth;
        ringView.getLayoutParams().width = screenWidth;

        // In preview colors is still null, so cycleColor changes nothing and the cyan set here
        // stays until notifications arrive.
        if (launchLocation.equals("PREVIEW")) {
            try {
                Toast.makeText(this, getResources().getString(R.string.close_screen_instruction), Toast.LENGTH_LONG).show();
                setRingColor(Color.CYAN);
                createSpinAnimation();
                stopHandler = new Handler();
                startRing();
            }
            catch (RuntimeException r)
            {
                AppUtils.showAlert(this, "Error runtime animation", r.getMessage());
            }
            catch(Exception e1)
            {
                AppUtils.showAlert(this, "Error animation", e1.getMessage());
            }
        } else {
            idle();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Home is always consumed, and any key not listed is consumed too.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
                return true;
            // When Back isn't blocked, finish() is called and false is returned, so default key
            // handling still runs.
            case KeyEvent.KEYCODE_BACK:
                if (AppSettings.blockBackKey) {
                    return true;
                } else {
                    finish();
                    return false;
                }
            // Volume keys reach the system only when AppUtils.allowVolumeKeys allows them.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(AppUtils.allowVolumeKeys(this)) {
                    return false;
                } else {
                    return true;
                }
            default:
                return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppSettings.isVisible = false;
        long currentTime = System.currentTimeMillis();
        // Only a pause that happens while the window still has focus tears the screen down;
        // without focus the activity stays alive and the receiver stays registered until the next
        // startListening replaces it.
        if (hasWindowFocus()) {
            releaseResources();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ServiceHelper.stopService();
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

        refreshBrightness();

        // Without notification access nothing is requested, so the ring keeps whatever it showed
        // before.
        if (NotificationAccess.isEnabled(this)) {
            startListening();
        }
        else
        {
            AppUtils.showAlert(this, "Notification Access Permission Required", "Please grant notification access to this app in the Settings [Settings->(Security or Sounds & Notifications)->Notification Access->Check this app]. You will be redirect to the settings page now. Then open this application and make sure Enable Notifications is set to ON.");
        }
        AppUtils.logScreen(getClass().getSimpleName(), this);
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
     * Brightness below 0.5 is raised to 0.5 for 10 s; e.g. a setting of 0.1 shows 0.5 for 10000
     * ms, then goes back to 0.1. Calling again restarts the 10 s.
     */
    public void boostBrightness() {
        if(AppSettings.brightness < 0.5f)
        {
            windowParams.screenBrightness = 0.5f;
            getWindow().setAttributes(windowParams);
            if(brightnessHandler != null) {
                brightnessHandler.removeCallbacks(restoreBrightness);
                brightnessHandler.postDelayed(restoreBrightness, 10000);
            }
        }
    }
    public void setRingColor(int mainColor) {
        int brighterColor = darkenColor(mainColor, 1.2f);
        int darkerColor = darkenColor(mainColor, 0.4f);
        int darkestColor = darkenColor(mainColor, 0.3f);
        // The sweep begins and ends on mainColor so the two edges meet with no seam; e.g. for pure
        // red the stops run red, red, dark red, darker red, red.
        int[] sweepColors = new int[]{mainColor, brighterColor, darkerColor, darkestColor,mainColor};
        int[] flatColors = new int[] { mainColor, mainColor};

        // A new drawable is built on every call, so a color change always replaces the ring's
        // whole background.
        if(ringActive) ringDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, sweepColors);
        else ringDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, flatColors);
        ringDrawable.setGradientCenter(0.5f,0.5f);
        ringDrawable.setGradientRadius(1000f);
        ringDrawable.setGradientType(GradientDrawable.SWEEP_GRADIENT);
        ringView.setBackground(ringDrawable);
    }

    public void startSpin() {
        // Set before cycleColor so the first color is drawn as a sweep rather than flat.
        ringActive = true;
        cycleColor();
        ringView.setAnimation(spinAnimation);
        ringView.startAnimation(spinAnimation);
        ringView.animate();
    }

    public void startRing() {
        // Clears any earlier animation and pending stop or cycle runnables, so repeated calls
        // never stack timers.
        stopRing();
        startSpin();
        if(AppSettings.keepScreenOn)
        {
            // -1 means no limit. Otherwise spinning stops after animationCycles full turns, e.g. 5
            // turns × 2000 ms = 10000 ms. The limit only applies when keepScreenOn is set.
            if(AppSettings.animationCycles != -1)
                if(stopHandler != null) {
                    stopHandler.removeCallbacks(stopRunnable);
                    stopHandler.postDelayed(stopRunnable, AppSettings.animationCycles * AppSettings.animationDuration);
                }
        }
    }


    /**
     * Clearing ringActive first makes later setRingColor calls draw flat colors.
     */
    public void stopRing() {
        ringActive = false;
        if(cycleHandler != null) cycleHandler.removeCallbacks(cycleRunnable);
        if(stopHandler != null) stopHandler.removeCallbacks(stopRunnable);
        {
            if (ringView.getAnimation() != null)
                ringView.getAnimation().cancel();
            ringView.clearAnimation();
        }
    }

    /**
     * The receiver is set to null so the next startListening creates and registers a new one; all
     * four delayed runnables are removed so none fires after teardown.
     */
    protected void releaseResources() {
        if (notificationReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        notificationReceiver = null;
        if(keepAwakeHandler != null) keepAwakeHandler.removeCallbacks(keepAwakeReset);
        if(cycleHandler != null) cycleHandler.removeCallbacks(cycleRunnable);
        if(stopHandler != null) stopHandler.removeCallbacks(stopRunnable);
        if(brightnessHandler != null) brightnessHandler.removeCallbacks(restoreBrightness);

    }

    /**
     * A double tap anywhere on the root layout closes the activity.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            finish();
            return true;
        }
    }

    /**
     * Each broadcast must carry an "ntype" extra; "nlistClear" and "closeApp" match in any case,
     * "nlist" only exactly, and other types are ignored.
     */
    private class NotificationReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ntype = intent.getStringExtra("ntype");

            if (ntype.equalsIgnoreCase("nlistClear")) {
                idle();
            } else if (ntype.equals("nlist")) {
                idle();
                // Replaces the previous map entirely, so notifications gone from the list also
                // drop out of the colors.
                notifications = (HashMap) intent.getSerializableExtra("hmNotificationsDetails");
                showNotifications();
                boostBrightness();
            } else if (ntype.equalsIgnoreCase("closeApp")) {
                finish();
            }
        }
    }
}
