/*
 * Shows a full-screen pair of radial glow views, sized from the screen width, whose colors follow
 * the notification list that a listener service reports through local broadcasts. On each resume
 * with notification access, startListening registers NotificationReceiver and sends a "list"
 * command. Each "nlist" reply goes to updateColors, which fills the shared colors array that
 * colorCycleRunnable steps through every 2.5 seconds, while pulseRunnable keeps scaling and fading
 * both glows. These runnables and the keep-screen-on clearer share one Handler, which cleanup
 * strips on destroy or on a pause with window focus.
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
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import common.ServiceHelper;

public class DisplayCameraCutout extends Activity {
	/**
	 * Stays empty unless the launching intent carries "launchLocation"; only the value "PREVIEW"
	 * makes onCreate paint a cyan glow instead of waiting for notifications.
	 */
	private String launchLocation = "";
    private FrameLayout rootLayout;
    private ImageView leftGlow, rightGlow;
     private int screenHeight,screenWidth;
	private NotificationReceiver notificationReceiver;
    private GestureDetectorCompat gestureDetector;
    /**
     * Notification colors in the map's value order, replaced as a whole by updateColors and read
     * by colorCycleRunnable; null until the first non-empty list.
     */
    private Integer[] colors = null;
    /**
     * Created by the first startListening, so it is null after onCreate until a resume with
     * notification access, and most users test it for null first.
     */
    private Handler handler;
    /**
     * Kept so that a later resume or cleanup can cancel the pending post that clears
     * FLAG_KEEP_SCREEN_ON.
     */
    private Runnable clearKeepScreenRunnable;
    /**
     * The window's attribute object; brightness changes are written here and only take effect when
     * passed back to setAttributes.
     */
    private WindowManager.LayoutParams windowParams;
    /**
     * Static, so one value is shared by every instance of this activity; each onPause overwrites
     * it.
     */
    private static long lastPauseTime = 0;




private void clearNotifications(){
}
    /**
     * The receiver is registered before the "list" command goes out, so the listener service's
     * reply is not sent to no one. Runs on every resume. The handler is kept, so removals reach
     * earlier posts, and a receiver left by a pause without focus is unregistered first.
     */
    public void startListening() {
        // Shared flag set before the request goes out, so it is already true when a reply arrives.
        AppSettings.isListening = true;   		
        if (handler == null)
            handler = new Handler();
        if (notificationReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        notificationReceiver = new NotificationReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
            new IntentFilter("com.brilatra.edge.NOTIFICATION_LISTENER_HOME"));
			Intent intent = new Intent("com.brilatra.edge.service.NOTIFICATION_LISTENER_SERVICE");
			intent.putExtra("command", "list");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);		
        // The foreground service is started only on API 26 and later, and only when the setting
        // allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
			if (AppSettings.foregroundEnabled)	   
				AppUtils.startForegroundService(this);
		}
		// Pulsing starts as soon as listening starts, so the preview's cyan glow pulses too.
		scheduleAnimation();
		// With keepScreenOn off, the flag is cleared 15 seconds (15_000 ms) after each resume; any
		// older pending clear is removed first, so at most one such timer stays queued.
		if (!AppSettings.keepScreenOn){
             if (clearKeepScreenRunnable != null) {
                 handler.removeCallbacks(clearKeepScreenRunnable);
             }
             clearKeepScreenRunnable = new Runnable() {
                @Override
                public void run() {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            };
            handler.postDelayed(clearKeepScreenRunnable, 15_000); 
		}
	}
    
	
/**
 * Runs on every resume, so settings edited elsewhere are reloaded before the glow restarts.
 */
public void applyPreferences(){
	 AppUtils.loadSettings(this);	
	
	 
boostBrightness();
}

/**
 * windowParams is captured here, before onResume reaches boostBrightness, which writes into it.
 */
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (getIntent().hasExtra("launchLocation")){
		launchLocation =getIntent().getStringExtra("launchLocation");
		}
		
		// Resets shared static state: nothing is listening yet, and displayMode 0 lets
		// updateColors cycle colors instead of freezing them.
		AppSettings.isListening = false;
		AppSettings.displayMode = 0;		    
		AppSettings.settings = AppUtils.getSettings(this);
        AppUtils.loadSettings(DisplayCameraCutout.this);
		gestureDetector = new GestureDetectorCompat(this, new DoubleTapExitListener());
		AppUtils.setupWindow(this);
		setContentView(R.layout.display_camera_cutout);

		rootLayout = findViewById(R.id.rootLayout);
		leftGlow = findViewById(R.id.left_glow);
		rightGlow = findViewById(R.id.right_glow);


		    rootLayout.setClickable(true); // Important for gestures to work
            rootLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                      // Returning true claims the whole touch sequence, so the detector sees the
                      // down and both taps it needs to report a double tap.
                      gestureDetector.onTouchEvent(event);
                    return true; // Handle touch events
                }
            });

        
		windowParams = getWindow().getAttributes();
		// getInt returns the given default -1 when the brightness setting cannot be found.
		AppSettings.systemBrightness = android.provider.Settings.System.getInt(
                getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);// Get current system brightness
	    // Takes effect only on the next setAttributes call, which boostBrightness
	    // makes.
	    windowParams.screenBrightness = AppSettings.brightness;

		screenHeight = getScreenSize(DisplayCameraCutout.this).y;
		screenWidth = getScreenSize(DisplayCameraCutout.this).x;

	  // Both glows are squares one sixth of the screen width, e.g. 1080 px wide gives 180 × 180
	  // px.
	  leftGlow.getLayoutParams().height = screenWidth / 6;
        leftGlow.getLayoutParams().width = screenWidth / 6;
		rightGlow.getLayoutParams().height = screenWidth / 6;
        rightGlow.getLayoutParams().width = screenWidth / 6;
		// In preview, failures from the toast or the gradient are shown as an alert instead of
		// ending the activity.
		if (launchLocation.equals("PREVIEW")){
		try {
		  Toast.makeText(this, getResources().getString(R.string.PreviewMode), Toast.LENGTH_LONG).show();			      				
            applyGradient(Color.CYAN);
		  } catch (java.lang.RuntimeException re){
		  AppUtils.showAlert(this,"Error runtime animation",re.getMessage());
		  } catch (Exception e) {
		AppUtils.showAlert(this,"Error animation",e.getMessage());		
        }
		} else {
	 clearNotifications();
		}
    }

/**
 * Reads the current resource display metrics, so the values follow the present orientation.
 */
public static Point getScreenSize(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        return new Point(width, height);
    }


    /**
     * Dispatches on the "ntype" extra; an "nlist" message carries a HashMap under
     * "hmNotificationsDetails" whose values are used as color ints.
     */
    private class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ntype = intent.getStringExtra("ntype");
            // "nlistClear" and "closeApp" are matched ignoring case, "nlist" only exactly.
            if (ntype.equalsIgnoreCase("nlistClear")) {
				clearNotifications();
            } else if (ntype.equals("nlist")) {
				clearNotifications();
                @SuppressWarnings("unchecked")
					HashMap < String, Integer > nlist = (HashMap < String, Integer > ) intent.getSerializableExtra("hmNotificationsDetails");
				updateColors(nlist);
				boostBrightness();
				scheduleAnimation();
            } else if (ntype.equalsIgnoreCase("closeApp")) {
				DisplayCameraCutout.this.finish();            
			}
        }
    }
   
	
/**
 * Scales only the HSV value, e.g. pure red with factor 0.4 becomes a red at 40% brightness with
 * the same hue and saturation; the one-argument HSVToColor makes the result fully opaque.
 */
public static int dimColor(int color, float factor) {
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    hsv[2] *= factor;  // Reduce brightness (value in HSV)
    return Color.HSVToColor(hsv);
}

	/**
	 * displayMode 1 stops cycling and keeps the last color. A null or empty map closes the
	 * screen.
	 */
	public void updateColors(Map < String, Integer > nlist) {
        if (AppSettings.displayMode == 1) {
            if (handler != null)
		handler.removeCallbacks(colorCycleRunnable);
        } else {
            // Removing before posting keeps a single cycle chain; otherwise each new list would
            // add another 2.5-second loop.
            if (nlist != null && !nlist.isEmpty()) {
                if (handler != null)
                    handler.removeCallbacks(colorCycleRunnable);
			// Converting Collection to array
                colors = new Integer[nlist.size()];
                nlist.values().toArray(colors);     				
			// Posted immediately so the first color shows without waiting a full cycle.
			handler.post(colorCycleRunnable);
            } else {
                finish();
            }
        }
	}



 /**
  * index persists across runs and across list changes.
  */
 Runnable colorCycleRunnable = new Runnable() {
        int index = 0;
        @Override
        public void run() {
            if (colors != null && colors.length > 0) {
                // Wraps when past the end: with 3 colors it shows 0, 1, 2, then 3 > 2 resets it to
                // 0; a list that shrank below index is caught the same way.
                if (index > colors.length - 1)
                    index = 0;
                DisplayCameraCutout.this.applyGradient(colors[index]);
                index++;
            }
            // Reposts even when colors is empty, so the loop runs until a removeCallbacks stops
            // it.
            if (handler != null)
                handler.postDelayed(this, 2500); // Cycle color
        }
    };

	
	
 public void applyGradient(int color) { 
	int[] gradientColors = {color, color}; 
	 // Style 1 fades from the full color at the center to 40% brightness at the edge; any other
	 // style paints one flat color.
	 if (AppSettings.gradientStyle == 1) {
     gradientColors[0] = color ;
    gradientColors[1] = DisplayCameraCutout.dimColor(color,0.4f); 
	}
	else {
      gradientColors[0] = color;
	  gradientColors[1] = color;
	} 
	// Each glow's background must be a GradientDrawable, or the cast throws; both views receive
	// the same color array.
	GradientDrawable leftGd = (GradientDrawable) leftGlow.getBackground();
	leftGd.setColors(gradientColors);
	leftGd.setGradientCenter(.5f,.5f);
	// setGradientRadius takes pixels here, so the 70 px radius does not scale with the view size.
	leftGd.setGradientRadius(70);
	leftGd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
	
	GradientDrawable rightGd = (GradientDrawable) rightGlow.getBackground();
	rightGd.setColors(gradientColors);
	rightGd.setGradientCenter(.5f,.5f);
	rightGd.setGradientRadius(70);
	rightGd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
}



   

 class DoubleTapExitListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
			 DisplayCameraCutout.this.finish();
            return true;
        }
    }

/**
 * Unregisters the receiver and drops pending posts so nothing calls into the finished activity.
 */
@Override
protected void onDestroy() {
       super.onDestroy();
        cleanup();
    }



/**
 * Returning true consumes the key; keys not listed in the switch keep the default true and are
 * swallowed.
 */
@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = true;  
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
		// When back is not blocked, the activity finishes and false lets the default back handling
		// run as well.
		if (AppSettings.blockBackKey) {
			isHandled = true;
			break;
		} else{
			finish();
			isHandled = false;
			break;
       }
        case KeyEvent.KEYCODE_HOME:
			isHandled = true;
			break;
        // Volume keys pass through only when allowVolumeKeys permits them.
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
		if (AppUtils.allowVolumeKeys(this)) 
			isHandled = false;
		else isHandled = true;
		break;
       }
        return isHandled;
    } 

    @Override
    protected void onRestart() {
        super.onRestart();
    }
	
@Override
    protected void onStart() {
        super.onStart();
		;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.isVisible = false;
        long currentTime = System.currentTimeMillis();
        // Teardown happens only when the window still had focus; a pause without focus leaves the
        // receiver registered, and the next startListening unregisters it.
        if (hasWindowFocus()) {
            	cleanup();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
					ServiceHelper.stopService();
				}
				finish();
        }
        // Recorded on every pause, whether or not the activity finished.
        lastPauseTime = currentTime;
    }

	
@Override
    protected void onResume() {
        super.onResume();

        AppSettings.isVisible = true;
		applyPreferences();
		// Without notification access no receiver is registered and nothing pulses; only the alert
		// is shown.
		if (NotificationAccess.isEnabled(this)) {
			startListening();
    	} else {
            AppUtils.showAlert(this,"Notification Access Permission Required",
                "Please grant notification access to this app in the Settings [Settings->(Security or Sounds & Notifications)->Notification Access->Check this app]. You will be redirect to the settings page now. Then open this application and make sure Enable Notifications is set to ON.");
        }
		AppUtils.logScreen(getClass().getSimpleName(),this);
    }	

	
@Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Removing before posting keeps a single pulse chain; nothing is posted while handler is null.
     */
    public void startPulse() {
        leftGlow.clearAnimation();
        if (handler != null) {
            handler.removeCallbacks(pulseRunnable);
            handler.post(pulseRunnable);
        }
    }


	/**
	 * With keepScreenOn and animationCycles other than -1, pulsing stops after cycles × duration,
	 * e.g. 5 × 1000 ms = 5000 ms; -1 means it never stops.
	 */
	public void scheduleAnimation() {
		   startPulse();
		   if (AppSettings.keepScreenOn)
			if (AppSettings.animationCycles != -1) {
				// A fresh Handler holds this timer, so cleanup's removals do not cancel it, and
				// each call adds another stop timer.
				new Handler().postDelayed(new Runnable() {
						public void run() {
							stopAnimation();
						}
					}, AppSettings.animationCycles * AppSettings.animationDuration); 
				}
			}

/**
 * The left glow grows 16× and fades to transparent over the full duration; its end action snaps it
 * back to scale 1 and alpha 1, giving a repeating burst.
 */
Runnable pulseRunnable = new Runnable() {
        @Override
        public void run() {
			leftGlow.animate()
                .scaleX(16f).scaleY(16f).alpha(0f)
                .setDuration(AppSettings.animationDuration)        
                .withEndAction(new Runnable() {
					public void run() {
						leftGlow.setScaleX(1f);
						leftGlow.setScaleY(1f);
						leftGlow.setAlpha(1f);
					}
				});
			// The right glow runs the same burst in half the time, e.g. 500 ms against 1000 ms, so
			// it finishes and resets first.
			rightGlow.animate()
                .scaleX(16f).scaleY(16f).alpha(0f)
                .setDuration(AppSettings.animationDuration/2)        
                .withEndAction(new Runnable() {
					public void run() {
						rightGlow.setScaleX(1f);
						rightGlow.setScaleY(1f);
						rightGlow.setAlpha(1f);
					}
				});
                // The next pulse waits one full duration, after the left glow's end action has
                // reset it.
                handler.postDelayed(pulseRunnable, AppSettings.animationDuration);
        }
    };

	
/**
 * Removes further pulses and eases the left glow back to rest; the right glow resets through its
 * own end action.
 */
public void stopAnimation() {
		   if (handler != null) { 
				handler.removeCallbacks(pulseRunnable);
			}
           leftGlow.animate().scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(AppSettings.animationDuration); 
	}

/**
 * The receiver is unregistered once and nulled, so a second cleanup call skips it.
 */
protected void cleanup() {
		if (notificationReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
		}
		notificationReceiver = null;
		if (handler != null) {
			handler.removeCallbacks(clearKeepScreenRunnable); 
			handler.removeCallbacks(colorCycleRunnable); 
			handler.removeCallbacks(pulseRunnable);
		}
		clearKeepScreenRunnable = null;
	}

	/**
	 * Only a configured brightness below 0.5 (on the 0–1 window scale) is raised, e.g. 0.2 goes to
	 * 0.5 and back to 0.2 after 10 seconds.
	 */
	public void boostBrightness() {
        // Each call posts its own restore on a new Handler, which cleanup does not cancel.
        if (AppSettings.brightness < 0.5f) {
            windowParams.screenBrightness = 0.5f;
            getWindow().setAttributes(windowParams);
            // Restore the configured brightness after 10 seconds
            new Handler().postDelayed(new Runnable() {
                    public void run() {
                        windowParams.screenBrightness = AppSettings.brightness;
                        getWindow().setAttributes(windowParams);
                    }
                }, 10_000); 
        }
	}	
}
