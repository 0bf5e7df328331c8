/*
 * Lights the screen edges with tiled wave images whose coloured backgrounds follow incoming
 * notifications. onCreate reads intent extras and settings, builds the layout and, in preview
 * mode, runs a cyan demo wave. onResume applies the layout and, when notification access is
 * granted, calls startListening, which registers a local receiver and asks the listener service
 * for the list. NotificationReceiver passes replies to updateNotifications, which copies the
 * colours into notificationValues and restarts the waves through scheduleWaveTimeout. Four
 * handlers hold delayed runnables for clearing the screen-on flag, colour cycling, the motion
 * timeout and brightness restore, and releaseCallbacks removes most of them.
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
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import common.ServiceHelper;

public class DisplayWave extends Activity
{
	/**
	 * Static, so every instance shares it; onPause writes the wall-clock time of each pause here.
	 */
	private static long lastPauseTime;
	private NotificationReceiver receiver;
	private LinearLayout rootLayout;
	private ImageView leftImage, rightImage;
	private WindowManager.LayoutParams windowParams;
	private String launchLocation = "";
	private String waveStyle = "";
	private GradientDrawable leftGradient;
	private GradientDrawable rightGradient;
	/**
	 * Starts at -1 because showNextColor pre-increments, so the first colour shown is index 0.
	 */
	private int colorIndex = -1;
	private GestureDetectorCompat gestureDetector;
	/**
	 * Its values must be Integer colours, because updateNotifications copies them into an Integer
	 * array.
	 */
	private HashMap notifications;

	private Animation waveAnimation;
	/**
	 * waveHeight is the intrinsic pixel height of one wave image; waveOffset is the image height
	 * that covers the screen plus one extra wave.
	 */
	private int screenHeight, screenWidth, waveHeight, waveOffset;
	/**
	 * Colours in the map's iteration order; showNextColor walks them in a loop.
	 */
	private Integer[] notificationValues;

	/**
	 * Created lazily in startListening, so each use elsewhere checks for null first.
	 */
	private Handler keepScreenOnHandler;
	private Handler waveHandler;
	private Handler timeoutHandler;
	private Handler brightnessHandler;

	/**
	 * Posted 15 s after startListening when keepScreenOn is off, so the screen can then sleep
	 * normally.
	 */
	private final Runnable clearFlagsRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	};

	/**
	 * Undoes boostBrightness by putting the configured brightness back on the window.
	 */
	private final Runnable restoreBrightnessRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			windowParams.screenBrightness = AppSettings.brightness;
			getWindow().setAttributes(windowParams);
		}
	};

	private final Runnable stopWaveRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// After the timeout the waves stop moving, but the colour keeps changing every
			// animationDuration through nextColorRunnable, which posts itself again.
			stopWaveAnimations();
			if(waveHandler != null)
			{
				// Removing before posting keeps a single colour loop running even if one was
				// already queued.
				waveHandler.removeCallbacks(nextColorRunnable);
				waveHandler.post(nextColorRunnable);
			}
		}
	};

	/**
	 * Shows the next colour.
	 */
	private final Runnable nextColorRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			showNextColor();
			// The loop keeps reposting until stopWaveAnimations or releaseCallbacks removes it.
			if(waveHandler != null)
				waveHandler.postDelayed(nextColorRunnable, AppSettings.animationDuration);
		}
	};

	/**
	 * Reacts to the ntype extra: nlistClear and closeApp are matched ignoring case, nlist exactly,
	 * and any other value does nothing.
	 */
	private class NotificationReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String notificationType = intent.getStringExtra("ntype");
			if(notificationType.equalsIgnoreCase("nlistClear"))
			{
				clearWaveImages();
			}
			else if(notificationType.equals("nlist"))
			{
				clearWaveImages();
				// Replaces the whole map, so colours from an earlier list are dropped.
				notifications = (HashMap) intent.getSerializableExtra("hmNotificationsDetails");
				updateNotifications();
				// Brightens the screen briefly so a new notification is visible.
				boostBrightness();
			}
			else if(notificationType.equalsIgnoreCase("closeApp"))
				finish();
		}
	}

	/**
	 * A double tap anywhere on the root layout closes the activity.
	 */
	class WaveGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			finish();
			return true;
		}
	}

	/**
	 * Wraps around the array: with 3 colours, index 2 resets to -1 and the pre-increment gives 0,
	 * so the order is 0, 1, 2, 0, 1… A null or empty array leaves the current colour unchanged.
	 */
	private void showNextColor()
	{
		if(notificationValues != null && notificationValues.length > 0)
		{
			if(colorIndex >= notificationValues.length - 1)
				colorIndex = -1;
			setWaveColor(notificationValues[++colorIndex]);
		}
	}

	/**
	 * Only the backgrounds, which carry the gradient colour, are cleared; the wave images
	 * themselves stay set.
	 */
	private void clearWaveImages()
	{
		leftImage.setBackgroundResource(android.R.color.transparent);
		rightImage.setBackgroundResource(android.R.color.transparent);
	}

	/**
	 * Uses the display metrics of the current configuration, so width and height follow the
	 * orientation.
	 */
	public static Point getScreenSize(Context context)
	{
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;
		return new Point(width, height);
	}

	/**
	 * Slides the image down from -waveHeight to 0 and repeats forever. Because the image is tiled
	 * and one wave taller than the screen, shifting by exactly one wave period loops without a
	 * visible jump. waveHeight must already be set by applyWaveLayout; each repeat advances the
	 * colour, so it changes once per wave period.
	 */
	private void createWaveAnimation()
	{
		//Build animation to move the image
		waveAnimation = new TranslateAnimation(0, 0, -waveHeight, 0);
		waveAnimation.setInterpolator(new LinearInterpolator());
		waveAnimation.setRepeatCount(Animation.INFINITE);
		waveAnimation.setDuration(AppSettings.animationDuration);
		waveAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
				showNextColor();
			}

			@Override
			public void onAnimationStart(Animation animation)
			{
			}
		});
	}

	/**
	 * The vertical repeat tile mode makes the stretched image repeat the wave pattern instead of
	 * scaling one copy.
	 */
	public BitmapDrawable loadWaveDrawable(int waveResource)
	{
		BitmapDrawable waveDrawable = ((BitmapDrawable) getResources().getDrawable(waveResource, null));
		waveDrawable.setTileModeY(Shader.TileMode.REPEAT);
		
		return waveDrawable;
	}
	
	/**
	 * Picks a pair of drawable ids by style, ignoring case; unknown styles keep the first pair.
	 * Side LEFT returns the left id and any other side returns the right one.
	 */
	public int getWaveResource(String waveSide, String waveStyle)
    {
        int left = 2131230993;
        int right = 2131230995;

        // Load left and right wave images
        if (waveStyle.equalsIgnoreCase("DOTS"))
        {
            left = 2131230880;
            right = 2131230881;
        }
        else if (waveStyle.equalsIgnoreCase("STARS"))
        {
            left = 2131231015;
            right = 2131231016;
        }
        else if (waveStyle.equalsIgnoreCase("LINE"))
        {
            left = 2131230933;
            right = 2131230934;
        }
        else if (waveStyle.equalsIgnoreCase("ART"))
        {
            left = 2131230840;
            right = 2131230841;
        }
        
        if (waveSide.equalsIgnoreCase("LEFT"))
        return left;
        else
        return right;
    }
	
	public void startListening()
	{
		// Marks the listening state in the shared settings before the receiver and request are set
		// up.
		AppSettings.isListening = true;

		//Initialize handlers
		if(keepScreenOnHandler == null)
			keepScreenOnHandler = new Handler();
		if(waveHandler == null)
			waveHandler = new Handler();
		if(timeoutHandler == null)
			timeoutHandler = new Handler();
		if(brightnessHandler == null)
			brightnessHandler = new Handler();

		if(receiver == null)
			receiver = new NotificationReceiver();
		// The receiver is registered before the list request is sent, so a reply broadcast can
		// reach it. A registration left by a pause without focus is dropped first.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.brilatra.edge.NOTIFICATION_LISTENER_HOME"));
		Intent intent = new Intent("com.brilatra.edge.service.NOTIFICATION_LISTENER_SERVICE");
		intent.putExtra("command", "list");

		// Both branches send the same list request; on Android O and later a foreground service is
		// also started when enabled in settings.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			if(AppSettings.foregroundEnabled)
				AppUtils.startForegroundService(this);
		}
		else
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		// Rebuilt here so it picks up the current animationDuration and the waveHeight from
		// applyWaveLayout.
		createWaveAnimation();

		if(!AppSettings.keepScreenOn)
		{
			if(clearFlagsRunnable != null)
				keepScreenOnHandler.removeCallbacks(clearFlagsRunnable);
			keepScreenOnHandler.postDelayed(clearFlagsRunnable, 15000);
		}
	}

	/**
	 * Reloads settings on every call, so changes made elsewhere take effect on each resume.
	 * Preview mode uses the style passed in the intent instead of the saved one.
	 */
	public void applyWaveLayout()
	{
		//Refresh settings.
		AppUtils.loadSettings(this);

		//Set Wave Style
		String waveStyle = AppSettings.waveStyle;
		if(launchLocation.equals("PREVIEW"))
		{
			waveStyle = this.waveStyle;
		}

		// Set some Params...
		windowParams.screenBrightness = AppSettings.brightness;

		//Load Wave Images
		int left = getWaveResource("LEFT", waveStyle);
		int right = getWaveResource("RIGHT", waveStyle);

		//Determine which side to show the waves.
		if(AppSettings.edgeSide.equalsIgnoreCase(getResources().getStringArray(R.array.edgeSides)[0]))
		{
			leftImage.setImageResource(android.R.color.transparent);
			rightImage.setImageDrawable(loadWaveDrawable(right));
		}
		else if(AppSettings.edgeSide.equalsIgnoreCase(getResources().getStringArray(R.array.edgeSides)[1]))
		{
			rightImage.setImageResource(android.R.color.transparent);
			leftImage.setImageDrawable(loadWaveDrawable(left));
		}
		else
		{
			leftImage.setImageDrawable(loadWaveDrawable(left));
			rightImage.setImageDrawable(loadWaveDrawable(right));
		}

		//Get wave height
		waveHeight = getResources().getDrawable(left, getApplicationContext().getTheme()).getIntrinsicHeight();
		// Finds the first multiple of waveHeight not below the screen height, then adds one wave.
		// For a 2000 px screen and 300 px waves the loop stops at 2100 and the result is 2400.
		for(waveOffset = 0; waveOffset < screenHeight; waveOffset += waveHeight)
			;
		waveOffset += waveHeight;
		// The same params object is applied to both images, so both get the same height.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rightImage.getLayoutParams();
		//Scale height to screen height + 1 extra wave.
		params.height = waveOffset;
		leftImage.setLayoutParams(params);
		rightImage.setLayoutParams(params);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Intent extras decide between preview mode, with a demo wave, and normal mode, which
		// waits for notification colours.
		super.onCreate(savedInstanceState);

		//Check for intent params
		if(getIntent().hasExtra("launchLocation"))
			launchLocation = getIntent().getStringExtra("launchLocation");
		if(getIntent().hasExtra("waveStyle"))
			waveStyle = getIntent().getStringExtra("waveStyle");

		// Resets shared state; startListening sets isListening again once the receiver is
		// registered.
		AppSettings.isListening = false;
		AppSettings.displayMode = 0;//Clear all

		//Load settings
		AppSettings.settings = AppUtils.getSettings(this);
		AppUtils.loadSettings(this);
		gestureDetector = new GestureDetectorCompat(this, new WaveGestureListener());
		AppUtils.setupWindow(this);

		//Set the view
		setContentView(R.layout.edge_layout);
		rootLayout = findViewById(R.id.rootLayout);
		leftImage = findViewById(R.id.leftImage);
		rightImage = findViewById(R.id.rightImage);
		// Clickable.
		rootLayout.setClickable(true);
		rootLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				gestureDetector.onTouchEvent(event);
				// Returning true consumes every touch so the detector sees the full sequence it
				// needs to recognise a double tap.
				return true;
			}
		});

		//Set Window Params
		windowParams = getWindow().getAttributes();
		// Saves the system brightness, or -1 when the setting cannot be read.
		AppSettings.systemBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
		windowParams.screenBrightness = AppSettings.brightness;

		//Get screen orientation and size
		screenHeight = getScreenSize(this).y;
		screenWidth = getScreenSize(this).x;

		if(launchLocation.equals("PREVIEW"))
		{
			Toast.makeText(this, getResources().getString(R.string.message_animation_preview_mode), Toast.LENGTH_LONG).show();
			//Apply wave settings
			applyWaveLayout();

			try
			{
				//Start animation on demo waves
				setWaveColor(Color.CYAN);
				createWaveAnimation();

				//Initialize handler
				timeoutHandler = new Handler();
				scheduleWaveTimeout();
			}
			catch(RuntimeException e)
			{
				AppUtils.showAlert(this, "Error runtime animation", e.getMessage());
			}
			catch(Exception e)
			{
				AppUtils.showAlert(this, "Error animation", e.getMessage());
			}
		}
		else
		{
			// Outside preview, edges stay uncoloured until a notification list arrives.
			clearWaveImages();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Removes pending runnables and the receiver so nothing fires on a destroyed activity.
		super.onDestroy();

		//Release callbacks
		releaseCallbacks();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true swallows the key. Volume keys are swallowed unless
		// AppUtils.allowVolumeKeys says otherwise; Back is swallowed while blockBackKey is set and
		// otherwise closes the activity and goes to the system; all other keys are swallowed.
		boolean capture = true;
		switch(event.getKeyCode())
		{

		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Volume keys go back to the system when AppUtils.allowVolumeKeys returns true.
			if(AppUtils.allowVolumeKeys(this))
				capture = false;
			break;
		case KeyEvent.KEYCODE_BACK:
			if(AppSettings.blockBackKey)
				break;

			finish();
			capture = false;
			break;
		}

		return capture;
	}

	@Override
	protected void onPause()
	{
		// The activity only finishes when it still has window focus; a pause without focus leaves
		// it and its receiver in place, and startListening re-registers on the next resume.
		super.onPause();

		AppSettings.isVisible = false;

		long currentTime = System.currentTimeMillis();//Get the current time

		if(hasWindowFocus())
		{
			releaseCallbacks();//Release callbacks
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				ServiceHelper.stopService();
			finish();
		}

		lastPauseTime = currentTime;//Set the last pause time
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		// applyWaveLayout must run before startListening so createWaveAnimation sees the new
		// waveHeight.
		super.onResume();

		AppSettings.isVisible = true;

		//Apply settings
		applyWaveLayout();

		if(NotificationAccess.isEnabled(this))
		{
			startListening();
		}
		else
			AppUtils.showAlert(this, "Notification Access Permission Required", "Please grant notification access to this app in the Settings [Settings->(Security or Sounds & Notifications)->Notification Access->Check this app]. You will be redirect to the settings page now. Then open this application and make sure Enable Notifications is set to ON.");

		AppUtils.logScreen(getClass().getSimpleName(), this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	// Animation Methods
	public void updateNotifications()
	{
		// A null or empty map means nothing to show, so the activity closes.
		if(notifications != null && !notifications.isEmpty())
		{
			//Clear running animation
			stopWaveAnimations();

			//Convert notification value to array
			notificationValues = new Integer[notifications.size()];
			notifications.values().toArray(notificationValues);
			//reset colorIndex
			colorIndex = -1;
			//Start animation
			scheduleWaveTimeout();
		}
		else
			finish();
	}

	/**
	 * Only dim settings are raised: brightness 0.2 becomes 0.5 for 10000 ms, then
	 * restoreBrightnessRunnable sets 0.2 again. Reposting the restore means each new list extends
	 * the bright period.
	 */
	public void boostBrightness()
	{
		if(AppSettings.brightness < 0.5f)
		{
			windowParams.screenBrightness = 0.5f;
			getWindow().setAttributes(windowParams);
			//Return to default brightness after timeout.
			if(brightnessHandler != null)
			{
				brightnessHandler.removeCallbacks(restoreBrightnessRunnable);
				brightnessHandler.postDelayed(restoreBrightnessRunnable, 10 * 1000);
			}
		}
	}

	/**
	 * Style 1 fades from black at the left of the left image and the right of the right image to
	 * the colour; any other style gives a solid colour. New drawables are built on each call.
	 */
	public void setWaveColor(int color)
	{
		int black = Color.parseColor("#000000");
		if(AppSettings.gradientStyle == 1)
		{
			int colors[] = {black, color, color};
			leftGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			leftGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			rightGradient = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
			rightGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		}
		else
		{
			int colors[] = {color, color};
			leftGradient = new GradientDrawable(GradientDrawable.Orientation.BL_TR, colors);
			rightGradient = new GradientDrawable(GradientDrawable.Orientation.BL_TR, colors);
		}

		//Determine which side to show the waves.
		if(AppSettings.edgeSide.equalsIgnoreCase(getResources().getStringArray(R.array.edgeSides)[0]))
		{
			rightImage.setBackground(rightGradient);
		}
		else if(AppSettings.edgeSide.equalsIgnoreCase(getResources().getStringArray(R.array.edgeSides)[1]))
		{
			leftImage.setBackground(leftGradient);
		}
		else
		{
			leftImage.setBackground(leftGradient);
			rightImage.setBackground(rightGradient);
		}
	}

	/**
	 * The colour is set at once rather than waiting for the first repeat; all shown images share
	 * one Animation instance, so they move in step.
	 */
	public void startWaveAnimations()
	{
		//Show the first color
		showNextColor();

		//Determine which side to show the waves.
		if(AppSettings.edgeSide.equalsIgnoreCase(getResources().getStringArray(R.array.edgeSides)[0]))
		{
			// Start Animation
			rightImage.setAnimation(waveAnimation);
			rightImage.startAnimation(waveAnimation);
			rightImage.animate();
		}
		else if(AppSettings.edgeSide.equalsIgnoreCase(getResources().getStringArray(R.array.edgeSides)[1]))
		{
			leftImage.setAnimation(waveAnimation);
			leftImage.startAnimation(waveAnimation);
			leftImage.animate();
		}
		else
		{
			//Start Animation
			leftImage.setAnimation(waveAnimation);
			leftImage.startAnimation(waveAnimation);
			leftImage.animate();
			rightImage.setAnimation(waveAnimation);
			rightImage.startAnimation(waveAnimation);
			rightImage.animate();
		}
	}

	/**
	 * Restarts the wave animations and schedules their stop when a repeat count is set.
	 */
	public void scheduleWaveTimeout()
	{
		// Stopping first restarts the motion from the top and clears any earlier timeout.
		stopWaveAnimations();
		startWaveAnimations();
		//Run stop if duration is not infinity
		if(AppSettings.keepScreenOn && AppSettings.animationCycles != -1)
		{
			// A timeout is set only when keepScreenOn is on and animationCycles is not -1;
			// otherwise the waves move until stopped.
			if(timeoutHandler != null)
			{
				timeoutHandler.removeCallbacks(stopWaveRunnable);
				// Stops the motion after animationCycles full waves. For example, 3 × 2000 ms
				// animationDuration gives 6000 ms.
				timeoutHandler.postDelayed(stopWaveRunnable, AppSettings.animationCycles * AppSettings.animationDuration);
			}
		}
	}

	/**
	 * Stops the waves from being displayed.
	 */
	public void stopWaveAnimations()
	{
		// Removes the colour loop and the pending timeout, then cancels and detaches any running
		// animation from both images.
		if(waveHandler != null)
			waveHandler.removeCallbacks(nextColorRunnable);
		if(timeoutHandler != null)
			timeoutHandler.removeCallbacks(stopWaveRunnable);

		if(leftImage.getAnimation() != null)
			leftImage.getAnimation().cancel();
		leftImage.clearAnimation();

		if(rightImage.getAnimation() != null)
			rightImage.getAnimation().cancel();
		rightImage.clearAnimation();
	}

	/**
	 * Empties the runnables and unregister receivers.
	 */
	protected void releaseCallbacks()
	{
		// Unregisters the receiver and removes the colour, timeout and brightness runnables;
		// called from onDestroy and from onPause with focus.
		if(receiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		if(waveHandler != null)
			waveHandler.removeCallbacks(nextColorRunnable);
		if(timeoutHandler != null)
			timeoutHandler.removeCallbacks(stopWaveRunnable);
		if(brightnessHandler != null)
			brightnessHandler.removeCallbacks(restoreBrightnessRunnable);
	}
}
