/*
 * Abstract base for the app's services. It draws edge triggers (HorizontalTrigger, CornerTrigger)
 * and keeps the service in the foreground under notification id 777, whose tap opens MainActivity
 * or broadcasts TOGGLE_VIEWS. setVariables must run before anything that uses prefs, wm, mHandler
 * or the layout params, and initRoot must run before hideBarRunnable, which uses dev.
 * createViewAndListener adds an invisible overlay and arms fiveSecondsRunnable; touches on that
 * overlay postpone the timer while locked. When the timer fires while locked, trigger and
 * status-bar views are torn down and an alert overlay waits for a touch, which calls
 * removeViewsAndRestore to rebuild them. isTaskRunning and shouldUpdate carry this cycle's state.
 */
package com.torriTra.home.taskarou.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import be.mirenia.hidebar.Device;

import com.torriTra.home.taskarou.Common;
import com.torriTra.home.taskarou.RootContext;
import com.torriTra.home.taskarou.trigger.CornerTrigger;
import com.torriTra.home.taskarou.trigger.HorizontalTrigger;
import com.lornevia.aiogestures.MainActivity;
import com.lornevia.aiogestures.R;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BasicService extends Service {

	protected Handler                         mHandler;
	protected CornerTrigger                   mCTrigger;
	protected HorizontalTrigger               mHTrigger;
	protected SharedPreferences               prefs;
	/**
	 * These static fields are shared by every instance of every subclass.
	 */
	protected static int                      mOrientation;
	protected WindowManager                   wm;
	protected View                            mViewError, mViewAlert;
	protected static long                     recentPressedTime, homePressedTime;
	/**
	 * When false, updateTrigger returns false and the notification switches to the "tap to
	 * restore" text.
	 */
	public static boolean                     triggerVisible = true;
	protected String                          SCREENSHOT_TRANPARENT = "com.lornevia.aiogestures.SCREENSHOT_TRANPARENT", 
	                                          TOGGLE_VIEWS   = "com.lornevia.aiogestures.MINIMIZE_TRIGGERS",
	                                          DESTROY_VIEWS  = "com.lornevia.aiogestures.DESTROY_VIEWS",
	                                          CREATE_VIEWS   = "com.lornevia.aiogestures.CREATE_VIEWS";
	protected Device                          dev;
	protected WindowManager.LayoutParams      mErrorLP, mAlertLP;
	/**
	 * shouldUpdate is set when the timeout tore views down, so removeViewsAndRestore knows to
	 * rebuild them; isTaskRunning stops a second timeout from being armed while one is pending.
	 */
	protected boolean                         shouldUpdate, isTaskRunning;
	protected static boolean                  serviceRunning;
	/**
	 * Written by mBatInfoReceiver, which falls back to 50 when the "level" extra is missing.
	 */
	protected int                             batteryLevel;

	public BasicService() {
		super();
	}

	// SERVICE METHODS ========================================================================================
	protected void initRoot() {
		// Root is requested before Device is initialised with this service as context.
		RootContext.acquireRoot(this);
		dev = Device.getInstance();
		dev.initialize(this);
	}

	protected void setVariables() {
		mHandler = new Handler();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		// The null checks keep the parameters from an earlier call. Zero width and height make the
		// overlays cover no area, FLAG_WATCH_OUTSIDE_TOUCH still delivers ACTION_OUTSIDE for
		// touches elsewhere, and FLAG_NOT_FOCUSABLE leaves key input to other windows.
		if (mErrorLP == null) {
			mErrorLP         = new WindowManager.LayoutParams();
			mErrorLP.flags   = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			mErrorLP.format  = PixelFormat.TRANSLUCENT;
			mErrorLP.height  = 0;
			mErrorLP.width   = 0;
			mErrorLP.type    = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		}

		if (mAlertLP == null) {
			mAlertLP         = new WindowManager.LayoutParams();
			mAlertLP.flags   = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			mAlertLP.format  = PixelFormat.TRANSLUCENT;
			mAlertLP.height  = 0;
			mAlertLP.width   = 0;
			mAlertLP.type    = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
	}

	/**
	 * On SDK 16+, TemporaryService is started first; after 1000 ms, putInForeground runs on the
	 * Timer's own thread, not the main thread.
	 */
	protected void fakeNotification() {
		if (Build.VERSION.SDK_INT >= 16)
			startService(new Intent(this, TemporaryService.class));

		new Timer().schedule(new TimerTask() {
			@Override
			public void run() { putInForeground(true); }
		}, 1000);
	}

	protected void updateNotification() {
		if (triggerVisible)
			fakeNotification();
		else
			putInForeground(true);
	}
	
	/**
	 * Creates the enabled triggers that do not exist yet.
	 */
	protected void updateViews() {
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (prefs.getBoolean("stylus_startPref", false) || prefs.getBoolean("touch_startPref", false)) {
			if (mHTrigger == null) {
				mHTrigger = new HorizontalTrigger(this);
				mHTrigger.updateViews();
			}
			// An existing trigger is kept as is; the corner trigger is only created when
			// "basic_ui" (default true) is on.
			if (mCTrigger == null && prefs.getBoolean("basic_ui", true)) {
				mCTrigger = new CornerTrigger(this);
				mCTrigger.updateViews();
			}
		}
	}
	
	protected void manageRestoreNotifications() {
		// After 500 ms: hidden triggers get the restore notification. Otherwise, a running
		// ImmersiveService with the blacklist preference on gets the immersive notification under
		// the same id 777; in every other case fakeNotification runs.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				Context c = getBaseContext();
				if (!triggerVisible)
					putInForeground(true);
				else if (ImmersiveService.isServiceRunning() && prefs.getBoolean("enable_immersive_blacklist",
							false)) {
						startForeground(777, Common.immersiveNotification(c));
					} else {
						fakeNotification();
					}
			}
		}, 500);
	}

	protected void recreateTrigger(int orientation) {

		// Other orientation values are ignored. Only triggers that already exist are rebuilt, by
		// destroying and re-adding their views; missing ones are not created.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
			if ((prefs.getBoolean("stylus_startPref", false) || prefs.getBoolean("touch_startPref", false))
					&& triggerVisible) {
				
				if (mHTrigger != null) {
					mHTrigger.destroyViews();
					mHTrigger.updateViews();
				}
				
				if (mCTrigger != null) {
					mCTrigger.destroyViews();
					mCTrigger.updateViews();
				}
			}
		}
	}
	
	protected void removeTriggers() {
		if (mHTrigger != null) {
			mHTrigger.destroyViews();
			// Nulling the fields lets updateViews and initializeTriggers create fresh instances
			// later.
			mHTrigger = null;
		}
		
		if (mCTrigger != null) {
			mCTrigger.destroyViews();
			mCTrigger = null;
		}
	}

	@SuppressLint({ "NewApi", "ResourceAsColor" })
	protected void putInForeground(boolean startInForeground) {
		if (startInForeground) {
			PendingIntent pIntent; 
			
			// With no trigger input enabled, the tap opens MainActivity; otherwise it broadcasts
			// TOGGLE_VIEWS. FLAG_UPDATE_CURRENT with request code 0 reuses and updates any
			// matching pending intent.
			if (!prefs.getBoolean("stylus_startPref", false) 
					&& !prefs.getBoolean("touch_startPref", false)) {
				Intent mIntent = new Intent(this, MainActivity.class);
				pIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				Intent mIntent = new Intent(TOGGLE_VIEWS);
				pIntent = PendingIntent.getBroadcast(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			Notification.Builder notificationBuilder = new Notification.Builder(this)
					.setContentTitle(getString(com.melnykov.fab.R.string.app_name))
					.setContentIntent(pIntent);

			if (!prefs.getBoolean("stylus_startPref", false)
					&& !prefs.getBoolean("touch_startPref", false)) {
				notificationBuilder.setContentText(getString(R.string.service_is_running_));
			} else {
				if (triggerVisible) {
					notificationBuilder.setContentText(getString(R.string.tap_to_hide_hotspots));
				} else {
					notificationBuilder.setContentText(getString(R.string.tap_to_restore));
					// On SDK 21+, the one-time toast stands in for the ticker text.
					if (Build.VERSION.SDK_INT >= 21) {
						mHandler.post(toastRunnable);
					} else {
						notificationBuilder.setTicker(getString(R.string.tap_to_restore));
					}
				}
			}

			if (Build.VERSION.SDK_INT >= 21) {
				notificationBuilder.setSmallIcon(R.drawable.ic_stat_note_arrow_left_normal);
			} else {
				Bitmap bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_note_arrow_left_normal);
				notificationBuilder.setLargeIcon(bitmapIcon)
						.setSmallIcon(R.drawable.ic_stat_note_arrow_left_normal);
			}
			if (Build.VERSION.SDK_INT >= 16) {
				// -2 is PRIORITY_MIN. The notification build() method exists only from SDK 16,
				// hence getNotification below. The fixed id 777 means each call replaces the
				// previous notification.
				notificationBuilder.setPriority(-2);
				startForeground(777, notificationBuilder.build());
			} else {
				startForeground(777, notificationBuilder.getNotification());
			}

		} else {
			stopForeground(true);
		}
	}

	protected Runnable hideBarRunnable = new Runnable() {

		@Override
		public void run() {
			dev.showSystembar(false);
		}
	};

	protected Runnable batteryToastRunnable = new Runnable() {

		@Override
		public void run() {

			String battery_toast = String.format(getString(R.string.battery_remain_toast), 
					Integer.toString(batteryLevel));

			Toast.makeText(getBaseContext(), battery_toast, Toast.LENGTH_LONG).show();

			// Unregistering throws when the receiver is not registered; the exception is caught so
			// the toast still counts as done.
			try {
				unregisterReceiver(mBatInfoReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	protected BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			batteryLevel = intent.getIntExtra("level", 50);
		}
	};

	protected void createViewAndListener() {
		// Arms the cycle only when triggers or a status-bar double-tap need it and no timeout is
		// pending; any older callback is removed before reposting, so only one is queued.
		if ((updateTrigger() || updateStatusBar())
				&& !isTaskRunning) {
			isTaskRunning = true;
			Log.i("removeViewsAndRestore", "isTaskRunning");
			addErrorView();
			mHandler.removeCallbacks(fiveSecondsRunnable);
			mHandler.postDelayed(fiveSecondsRunnable, Common.getTimeout(getBaseContext()));
		}
	}

	protected void removeViewsAndRestore() {
		// The timer is cancelled and both overlays removed first. Views are rebuilt only if a
		// timeout tore them down (shouldUpdate), and the corner trigger only when "basic_ui" is
		// on.
		isTaskRunning = false;
		mHandler.removeCallbacks(fiveSecondsRunnable);
		removeErrorView();
		removeAlertView();
		if (shouldUpdate) {
			Log.i("removeViewsAndRestore", "shouldUpdate");
			shouldUpdate = false;

			if (updateTrigger()) {
				if (mHTrigger != null)
					mHTrigger.updateViews();
				if (mCTrigger != null && prefs.getBoolean("basic_ui", true))
					mCTrigger.updateViews();
			}
			// The status-bar views are recreated by NotificationService only while the
			// accessibility service is enabled.
			if (updateStatusBar() && Common.isAccessibilityServiceEnabled())
				startService(
						new Intent(
								getBaseContext(), 
								NotificationService.class
								).setAction("create_views"));
		}
	}

	protected View.OnTouchListener mAlertListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			removeViewsAndRestore();
			// Returning false leaves the touch unconsumed.
			return false;
		}
	};
	
	protected View.OnTouchListener mKeycodeListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};

	protected View.OnTouchListener mErrorListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// While locked and a timeout is pending, every touch reported to the invisible
			// overlay, outside touches included, pushes the deadline back by a full timeout.
			if (Common.isLocked(getBaseContext())
					&& isTaskRunning) {
				mHandler.removeCallbacks(fiveSecondsRunnable);
				mHandler.postDelayed(
						fiveSecondsRunnable, 
						Common.getTimeout(v.getContext())
						);
			}
			return false;
		}
	};

	protected Runnable fiveSecondsRunnable = new Runnable() {

		@Override
		public void run() {
			// Clearing the flag first lets createViewAndListener arm a new timeout. When not
			// locked, nothing else changes.
			isTaskRunning = false;
			if (Common.isLocked(getBaseContext())) {
				shouldUpdate = true;
				removeErrorView();
				// Trigger views are destroyed but the objects are kept, so removeViewsAndRestore
				// can call updateViews on them.
				if (updateTrigger()) { 
					if(mCTrigger != null) {
						mCTrigger.destroyViews();
					}
					if(mHTrigger != null) mHTrigger.destroyViews();
				}
				if (updateStatusBar()
						&& Common.isAccessibilityServiceEnabled())
					startService(
							new Intent(
									getBaseContext(), 
									NotificationService.class)
							.setAction("destroy_views")
							);
				// The alert overlay waits for the next touch, which restores the views.
				if (updateTrigger() || updateStatusBar())
					addAlertView();
			}
		}
	};

	protected Runnable toastRunnable = new Runnable() {
		
		@Override
		public void run() {
			// The flag is stored as false before the toast, so the toast appears only once across
			// runs.
			if (prefs.getBoolean("restore_toast_first", true)) {
				prefs.edit().putBoolean("restore_toast_first", false).commit();
				Toast.makeText(
					getBaseContext(), 
					R.string.tap_the_notification_to_restore_hotspots_, 
					Toast.LENGTH_LONG
					).show();
			}
		}
	};

	public static long getRecentPressedTime() {
		return recentPressedTime;
	}

	protected void removeAlertView() {
		// Nulling after removal makes repeated calls harmless.
		if (mViewAlert != null) {
			wm.removeView(mViewAlert);
			mViewAlert = null;
		}
	}

	protected void removeErrorView() {
		if (mViewError != null) {
			wm.removeView(mViewError);
			mViewError = null;
		}
	}

	protected boolean updateStatusBar() {
		// True when the status preference is on together with at least one of the three double-tap
		// preferences.
		return 
				prefs.getBoolean("status_startPref", false)
				&& (prefs.getBoolean("double_tap", false)
						|| prefs.getBoolean("navbar_double_tap", false)
						|| prefs.getBoolean("double_tap_right", false)
						);
	}

	protected boolean updateTrigger() {
		return 
				triggerVisible && (prefs.getBoolean("touch_startPref", false)
							|| prefs.getBoolean("stylus_startPref", false));
	}

	protected void addErrorView() {
		// The null check allows only one overlay of each kind to be added to the window manager.
		if (mViewError == null) {
			mViewError = new View(getBaseContext());
			mViewError.setOnTouchListener(mErrorListener);
			wm.addView(mViewError, mErrorLP);
		}
	}

	protected void addAlertView() {
		if (mViewAlert == null) {
			mViewAlert = new View(getBaseContext());
			mViewAlert.setOnTouchListener(mAlertListener);
			wm.addView(mViewAlert, mAlertLP);
		}
	}

	protected void initializeTriggers() {
		
		if (prefs.getBoolean("stylus_startPref", false) || prefs.getBoolean("touch_startPref", false)) {
			
			// Unlike updateViews, this removes existing triggers first, so every call builds fresh
			// instances.
			removeTriggers();
			
			if (mHTrigger == null)
				mHTrigger = new HorizontalTrigger(this);
			mHTrigger.updateViews();
			
			if (prefs.getBoolean("basic_ui", true)) {
				if (mCTrigger == null)
					mCTrigger = new CornerTrigger(this);
				mCTrigger.updateViews();
			}
		}
	}
	
	protected void persistentService() {
		// The persistent status-bar service is started only when both the swipe and the status
		// preferences are on.
		if(prefs.getBoolean("swipe_status_bar", false) 
				&& prefs.getBoolean("status_startPref", false))
			startService(new Intent(this, PersistentStatusbarService.class));
	}

}
