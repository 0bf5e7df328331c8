/*
 * Shows a matrix-style custom view over a solid background whose color steps through the colors of
 * current notifications. On resume settings are reloaded and, with notification access, a local
 * receiver is registered, a 'list' command is broadcast and a self-reposting handler loop starts
 * changing the background color every animationDuration. An 'nlist' broadcast replaces the color
 * list and restarts the matrix animation, which a timed runnable can switch off after
 * animationCycles periods while the colors keep changing. A focused pause, a double tap, an
 * unblocked Back or a 'closeApp' broadcast finishes the activity.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brilatra.edge.customviews.MatrixCustomView;

import java.util.HashMap;

import common.ServiceHelper;

public class DisplayMatrix extends Activity {

    /**
     * Runs cycleColorRunnable; created on demand by scheduleCycle or startListening.
     */
    private  Handler cycleHandler;
    /**
     * Schedules stopAnimationRunnable; created in startListening, or in onCreate for preview.
     */
    private  Handler animationHandler;
    /**
     * Created eagerly so boostBrightness, called from onResume before startListening, can schedule
     * its restore.
     */
    private  Handler brightnessHandler = new Handler();
    private  MatrixNotificationReceiver notificationReceiver;
    private HashMap notificationDetails;
    /**
     * -1 means no color shown yet, so the next advanceColor shows colors[0].
     */
    private int colorIndex = -1;
    private Integer[] colors;
    private int screenWidth;
    private int screenHeight;
    private static long lastPauseTime;
    private View backgroundView;
    private MatrixCustomView matrixView;
    private WindowManager.LayoutParams windowParams;
    private Handler screenHandler;//for clearing this windows flags


    private final Runnable clearFlagsRunnable = () -> clearKeepScreenOn();

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private class MatrixNotificationReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // 'nlistClear' is accepted but changes nothing here; exact 'nlist' replaces the colors
            // and boosts brightness, and 'closeApp' in any case finishes.
            String ntype = intent.getStringExtra("ntype");
            if(ntype.equalsIgnoreCase("nlistClear")){

            }
            else if(ntype.equals("nlist")){

                notificationDetails = (HashMap) intent.getSerializableExtra("hmNotificationsDetails");
                showNotifications();
                boostBrightness();
            }
            else if(ntype.equalsIgnoreCase("closeApp")){
                finish();
            }

        }
    }

    /**
     * Steps through colors with wrap-around and no fade; with three colors, index 2 wraps to -1
     * and then 0, showing colors[0]. Does nothing until colors is set.
     */
    private void advanceColor(){
        if (colors != null && colors.length > 0) {
            if (colorIndex >= colors.length - 1)
                colorIndex = -1;
            int toColor = colors[++colorIndex];
            setColor(toColor);
        }
    }

    /**
     * The color loop runs on cycleHandler. Removing before posting guarantees only one loop,
     * however often startListening runs.
     */
    private void scheduleCycle() {
        if(cycleHandler==null)
            cycleHandler = new Handler();
        if (cycleHandler != null) {
            cycleHandler.removeCallbacks(cycleColorRunnable);
            cycleHandler.post(cycleColorRunnable);
        }
    }

    //Executes on every cycle timer tick
    private final Runnable cycleColorRunnable = new Runnable() {
        // Advances the color, then reposts itself after animationDuration, so the background
        // changes once per period until the post is removed.
        @Override
        public void run() {
            advanceColor();
            if(cycleHandler != null)
                cycleHandler.postDelayed(cycleColorRunnable,AppSettings.animationDuration);
        }
    };



    /**
     * Reads the size in pixels from the current display metrics.
     */
    public static Point getScreenSize(Context context) {
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        final int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        return new Point( screenWidth, screenHeight );
    }

    /**
     * Runs on each resume with notification access: creates any missing handlers and receiver,
     * re-registers the receiver, asks for the current list and restarts the color loop.
     */
    public void startListening() {
        AppSettings.isListening = true;
        if (screenHandler == null)
            screenHandler = new Handler();
        if (cycleHandler == null)
            cycleHandler = new Handler();
        if (animationHandler == null)
            animationHandler = new Handler();
        if (brightnessHandler == null)
            brightnessHandler = new Handler();
        if (notificationReceiver == null)
            notificationReceiver = new MatrixNotificationReceiver();
        // A registration left by a pause without focus is dropped first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter("com.brilatra.edge.NOTIFICATION_LISTENER_HOME"));

        // Registration comes first so an 'nlist' answer to this 'list' command can reach the
        // receiver.
        Intent intentServiceAction = new Intent("com.brilatra.edge.service.NOTIFICATION_LISTENER_SERVICE");
        intentServiceAction.putExtra("command","list");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentServiceAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppSettings.foregroundEnabled)
            AppUtils.startForegroundService(getApplicationContext());

        // The color loop starts whether or not colors have arrived; until they do, each tick does
        // nothing.
        scheduleCycle();

        // Unless keepScreenOn, keep-screen-on is dropped 15 s after each resume. Removing first avoids
        // stacked timers.
        if(!AppSettings.keepScreenOn){
            if (clearFlagsRunnable != null)
                screenHandler.removeCallbacks(clearFlagsRunnable);
            screenHandler.postDelayed(clearFlagsRunnable, 15000);
        }

    }

    /**
     * Reloads settings, then briefly lifts a dim screen through boostBrightness.
     */
    public void refreshBrightness() {
        AppUtils.loadSettings(this);
        boostBrightness();

    }


    /**
     * An empty or missing list closes the activity. Otherwise the colors are rebuilt and the
     * matrix animation restarted, but the color loop is not, so the new colors appear on its next
     * tick.
     */
    public void showNotifications(){
        if(notificationDetails==null || notificationDetails.isEmpty()) {
            finish();
            return;
        }

        stopAnimation();
        colors = new Integer[notificationDetails.size()];
        // Color order follows the map's iteration order; each value must be an Integer or toArray
        // throws ArrayStoreException.
        notificationDetails.values().toArray(colors);

        colorIndex = -1;
        startCycle();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String launchLocation = getIntent().hasExtra("launchLocation")?getIntent().getStringExtra("launchLocation"):"";
        AppSettings.isListening = false;
        AppSettings.displayMode = 0;
        AppSettings.settings = AppUtils.getSettings(this);
        AppUtils.loadSettings(this);

        GestureDetectorCompat gestureDetector = new GestureDetectorCompat(this, new MatrixDoubleTapListener());

        AppUtils.setupWindow(this);
        setContentView(R.layout.activity_display_matrix);
        FrameLayout mainFrame = findViewById(R.id.mainFrame);
        backgroundView = findViewById(R.id.viewBackground);
        matrixView = findViewById(R.id.matrixCustomView);

        mainFrame.setClickable(true);
        mainFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        windowParams = getWindow().getAttributes();
        // Records the system brightness, -1 if the setting is missing, before the window uses the
        // configured level.
        AppSettings.systemBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        windowParams.screenBrightness = AppSettings.brightness;

        screenHeight = getScreenSize(this).y;
        screenWidth = getScreenSize(this).x;

        // Only 'PREVIEW' acts: it shows cyan and starts the matrix animation before any
        // notification arrives, creating animationHandler because startListening has not run yet.
        switch (launchLocation) {
            case "PREVIEW":
                try {
                    Toast.makeText(this, getResources().getString(R.string.message_animation_preview_mode), Toast.LENGTH_LONG).show();
                    setColor(Color.CYAN);
                    animationHandler = new Handler();
                    startCycle();
                } catch (RuntimeException runtimeException) {
                    AppUtils.showAlert(this, "Error runtime animation", runtimeException.getMessage());
                } catch (Exception exception) {
                    AppUtils.showAlert(this, "Error animation", exception.getMessage());
                }
                break;
        }
    }

    /**
     * Double tap anywhere on mainFrame closes the activity, since its touch listener feeds every
     * event to the detector.
     */
    class MatrixDoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override

        public boolean onDoubleTap(MotionEvent e) {
            finish();
            return true;

        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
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
        // Pausing with window focus stops timers, stops the service on O and later, and finishes;
        // without focus the receiver stays registered until startListening replaces it.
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
        // Brightness is refreshed on every resume, before listening restarts.
        refreshBrightness();
        if (NotificationAccess.isEnabled(this))
            startListening();
        else {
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

    // Raises the brightness to half for 10 seconds when the configured level is lower
    public void boostBrightness() {
        if (AppSettings.brightness < 0.5f) {
            windowParams.screenBrightness = 0.5f;
            getWindow().setAttributes(windowParams);
            if(brightnessHandler!=null) {
                // Removing the pending restore first makes repeated boosts restart the 10 s window
                // instead of stacking restores.
                brightnessHandler.removeCallbacks(restoreBrightnessRunnable);
                brightnessHandler.postDelayed(restoreBrightnessRunnable, 10000);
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
     * Sets the solid background behind the matrix and asks the matrix view to redraw.
     */
    public void setColor(int toColor) {

        backgroundView.setBackgroundColor(toColor);
        matrixView.invalidate();

    }

    /**
     * Turns the matrix view's animation on; startCycle pairs this with the optional timed stop.
     */
    public void startAnimation(){
        matrixView.setAnimationState(true);
    }
    /**
     * Posted by startCycle to switch the matrix animation off after animationCycles x
     * animationDuration.
     */
    private final Runnable stopAnimationRunnable = new Runnable() {
        public void run() {
            stopAnimation();
        }
    };
    /**
     * With keepScreenOn and animationCycles not -1, the matrix animation stops after animationCycles x
     * animationDuration, for example 3 x 4000 = 12000 ms. The background colors keep cycling.
     */
    public void startCycle(){
        stopAnimation();
        startAnimation();

        if(AppSettings.keepScreenOn && AppSettings.animationCycles != -1) {
            if(animationHandler!= null) {
                animationHandler.removeCallbacks(stopAnimationRunnable);
                animationHandler.postDelayed(stopAnimationRunnable, AppSettings.animationCycles * AppSettings.animationDuration);
            }
        }
    }
    /**
     * Cancels the pending timed stop, turns the matrix animation off and forces a redraw; the
     * color loop keeps running.
     */
    public void stopAnimation(){
        if(animationHandler!= null)
            animationHandler.removeCallbacks(stopAnimationRunnable);
        matrixView.setAnimationState(false);
        matrixView.invalidate();
    }

    /**
     * Nulling the receiver makes the next startListening create a new one; pending posts on all
     * four handlers are removed.
     */
    protected void stopListening() {
        if (notificationReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        notificationReceiver = null;
        if (screenHandler != null)
            screenHandler.removeCallbacks(clearFlagsRunnable);
        if(cycleHandler!=null)
            cycleHandler.removeCallbacks(cycleColorRunnable);
        if(animationHandler!=null)
            animationHandler.removeCallbacks(stopAnimationRunnable);
        if(brightnessHandler!=null)
            brightnessHandler.removeCallbacks(restoreBrightnessRunnable);
    }
}
