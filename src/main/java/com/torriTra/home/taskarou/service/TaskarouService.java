/*
 * Runs the gesture service: when enabled it acquires root, sets up the edge and corner triggers,
 * registers one receiver for screen, user, battery, dream and system-dialog broadcasts, and
 * pre-builds its own power menu. Start commands and bound clients then retune the triggers and
 * views while the service runs. On SDK 18 and below, with both status-bar prefs on, it adds two
 * overlays. A zero-width, full-height probe view tracks whether the screen is full-height, and a
 * top strip switches among hidden, touch and show layouts. A downward swipe on the strip shows the
 * status bar for ten seconds, and a plain tap is replayed through root to whatever lies beneath.
 */
package com.torriTra.home.taskarou.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;

import com.torriTra.home.taskarou.Common;
import com.torriTra.home.taskarou.CommonAction;
import com.torriTra.home.taskarou.CommonForPreference;
import com.torriTra.home.taskarou.ConstantValues;
import com.torriTra.home.taskarou.RootContext;
import com.torriTra.home.taskarou.trigger.CornerTrigger;
import com.torriTra.home.taskarou.trigger.HorizontalTrigger;
import com.torriTra.home.taskarou.util.PowerMenuAdapter;
import com.lornevia.aiogestures.R;

import java.util.Timer;
import java.util.TimerTask;

public class TaskarouService extends BasicService {

	/**
	 * One shared intent, broadcast up to three times per system power-menu event and once per
	 * click in the custom menu.
	 */
	private Intent closeMenu = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	private WindowManager.LayoutParams mShowLP;
	private WindowManager.LayoutParams mHideLP;
	private WindowManager.LayoutParams mTouchLP;
	private View mView;
	private View mInput;
	private boolean powerMenuInitialized;
	/**
	 * Uptime in ms of the last power-menu click or replacement; it gates how soon the menu may
	 * open again.
	 */
	private long powerMenuShownTime;
	/**
	 * Raw screen coordinates of the last touch-down on the top strip; they stay null until the
	 * first ACTION_DOWN.
	 */
	private Float topRawX;
	private Float topRawY;
	/**
	 * Local Y of the current touch-down, or -1 when no swipe is in progress.
	 */
	private int mDownY = -1;
	/**
	 * Reboot option chosen in the reboot dialog: 0 for a normal reboot, 1 for recovery.
	 */
	private int index;
	/**
	 * True from showStatusbar until mHideStatusbar runs, while a re-hide is pending.
	 */
	private boolean mPost = false;

	public static boolean isServiceRunning() {
		return serviceRunning;
	}

	/** Getting the time when home was pressed */
	public static long getHomePressedTime() {
		return homePressedTime;
	}

	/**
	 * If the service is disabled it stops itself before registering the receiver, so onDestroy's
	 * unregister can throw and relies on the catch.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		if (!Common.serviceEnabled(this)) {
			// service is disabled, so dont start it
			stopSelf();
		} else {
			RootContext.acquireRoot(this);
			setVariables();
			initializeTriggers();
			fakeNotification();
			registerIntentFilter();
			new CommonForPreference(this); // passes this object to access
			// resources in CommonForPreference

			// check accessibility and do action accordingly
			Common.checkAccessibility(this);

			// check if notification service is running
			Common.updateNotificationService(this);

			showDialog(); // the first call only initializes the power menu
			serviceRunning = true;

			persistentView();
		}
	}

	/**
	 * Preferences are reloaded on every command with an action, so later checks see current
	 * values; a null intent or action only refreshes the views.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String action = intent.getAction();
			if (action.equals("acquireRoot")) {
				if (!RootContext.isRootShellRunning()) {
					RootContext.acquireRoot(this);
				}
				updateViews();
			} else if (action.equals("hideAtBoot")) {
				doWhenBoot();
			} else if (action.equals("noNotification")) {
				updateNotification();
			} else if (action.equals("showDialog")) {
				showDialog();
			} else if (action.equals("persistentView")) {
				persistentView();
			}
		} else {
			updateViews();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The existing overlays are always removed first, so a repeated call never stacks a second
	 * pair of views.
	 */
	private void persistentView() {
		final boolean isOldSdk = Build.VERSION.SDK_INT <= 18;
		final boolean statusEnabled = prefs.getBoolean("status_startPref",
				false);
		final boolean swipeEnabled = prefs.getBoolean("swipe_status_bar", false);
		if (isOldSdk && statusEnabled && swipeEnabled) {
			destroyPersistentView();
			initLP();
			initView();
		} else {
			destroyPersistentView();
		}
	}

	/**
	 * removeCallbacks before postDelayed keeps repeated boot commands from queuing more than one
	 * bar-hiding run, five seconds after the last.
	 */
	protected void doWhenBoot() {
		if (prefs.getBoolean("hide_at_boot", false)
				&& prefs.getBoolean("systemui_toggle", false)
				&& Build.VERSION.SDK_INT < 19) {
			mHandler.removeCallbacks(hideBarRunnable);
			mHandler.postDelayed(hideBarRunnable, 5000);
		}

		if (Common.isLocked(getBaseContext())) {
			createViewAndListener();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The display rotation is stored before the triggers are rebuilt for the new orientation.
		orientationChanged();
		recreateTrigger(newConfig.orientation);
	}

	private void orientationChanged() {
		int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			// Maps the display rotation to degrees, for example ROTATION_90 to 90; the
			// auto_rotation pref (default true) then forces it back to 0.
			mOrientation = 0;
			break;
		case Surface.ROTATION_90:
			mOrientation = 90;
			break;
		case Surface.ROTATION_180:
			mOrientation = 180;
			break;
		case Surface.ROTATION_270:
			mOrientation = 270;
			break;
		}
		if (prefs.getBoolean("auto_rotation", true))
			mOrientation = 0;
	}

	/**
	 * Returns the last detected orientation in degrees. It is always 0 when
	 * auto rotation is checked.
	 */
	public static int checkOrientation() {
		return mOrientation;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new TasKarouServiceBinder();
	}

	/**
	 * Handed to bound clients; each method passes a settings change to whichever triggers exist
	 * and ignores triggers not yet created.
	 */
	public class TasKarouServiceBinder extends Binder {

		public void updateHorizontalEdge(
				HorizontalTrigger.HorizontalTriggerEdge triggerEdge, boolean isEnabled) {
			if (mHTrigger != null)
				mHTrigger.updateView(triggerEdge, isEnabled);
		}

		public void updateCornerEdgeView(CornerTrigger.CornerTriggerEdge triggerEdge,
				boolean isEnabled) {
			if (mCTrigger != null)
				mCTrigger.updateView(triggerEdge, isEnabled);
		}

		public void updateEdgesThickness(int edgeThickness) {
			if (mHTrigger != null)
				mHTrigger.updateEdgesThickness(edgeThickness);
		}

		public void updateAllEdges() {
			if (mHTrigger != null)
				mHTrigger.updateEdgesHeight();
		}

		public void updateCornerSize(int edgeThickness) {
			if (mCTrigger != null)
				mCTrigger.updateEdgesThickness(edgeThickness);
		}

		public void updateEdgesHeight(int edgeHeight) {
			if (mHTrigger != null)
				mHTrigger.updateEdgesHeight();
		}

		public void updateEdgesColor(int color) {
			if (mHTrigger != null)
				mHTrigger.updateEdgesColor(color);
			if (mCTrigger != null)
				mCTrigger.updateEdgesColor(color);
		}

		public void updateForegroundStatus(boolean isChecked) {
			putInForeground(isChecked);
		}
	}

	/**
	 * Teardown order: triggers and error views go first, then foreground status and the immersive
	 * service, then the hidden system bar is restored if root is still running.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		serviceRunning = false;
		removeTriggers();
		removeAlertView();
		removeErrorView();
		stopForeground(true);
		stopService(new Intent(this, ImmersiveService.class));
		if (RootContext.isRootShellRunning()
				&& prefs.getBoolean("systemui_toggle", false) && dev != null
				&& !dev.isSystembarVisible()) {
			dev.showSystembar(true);
		}

		// Unregistering throws IllegalArgumentException when onCreate skipped registration, which
		// happens when the service was disabled.
		try {
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		destroyPersistentView();
		// Root is released last, after the system-bar restore above has used the root shell.
		RootContext.releaseRoot();
	}

	private void destroyPersistentView() {
		if (mView != null) {
			wm.removeView(mView);
			mView = null;
		}
		if (mInput != null) {
			wm.removeView(mInput);
			mInput = null;
		}
	}

	@SuppressLint("InlinedApi")
	private void registerIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		// The dream and user-background actions are added only on SDK 17 and up.
		if (Build.VERSION.SDK_INT >= 17) {
			intentFilter.addAction(Intent.ACTION_DREAMING_STARTED);
			intentFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
			intentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
		}
		intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		intentFilter.addAction(TOGGLE_VIEWS);
		intentFilter.addAction(DESTROY_VIEWS);
		intentFilter.addAction(CREATE_VIEWS);
		registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Routes every registered broadcast by action; the dream events recolour the edges, with 0
	 * while dreaming and the myColor pref on wake.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_DREAMING_STARTED)) {
				if (mHTrigger != null)
					mHTrigger.updateEdgesColor(0);
				if (mCTrigger != null)
					mCTrigger.updateEdgesColor(0);
			} else if (action.equals(Intent.ACTION_DREAMING_STOPPED)) {
				int color = prefs.getInt("myColor", -3355444);
				if (mHTrigger != null)
					mHTrigger.updateEdgesColor(color);
				if (mCTrigger != null)
					mCTrigger.updateEdgesColor(color);
			} else if (action.equals(Intent.ACTION_USER_BACKGROUND)) {
				// On a user switch it either restores a hidden system bar or stops the immersive
				// service, depending on systemui_toggle.
				if (prefs.getBoolean("systemui_toggle", false)) {
					if (!dev.isSystembarVisible()) {
						// restore the system bar when the user is switched
						dev.showSystembar(true);
					}
				} else {
					context.stopService(new Intent(context, ImmersiveService.class));
				}
			} else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
				// Low battery with a hidden bar either shows the bar at once or starts listening
				// for battery changes and posts the battery runnable 500 ms later.
				if (prefs.getBoolean("systemui_toggle", false)
						&& !dev.isSystembarVisible()) {
					if (prefs.getBoolean("restore_on_screen_off", false)) {
						dev.showSystembar(true);
					} else {
						registerReceiver(mBatInfoReceiver, new IntentFilter(
								Intent.ACTION_BATTERY_CHANGED));
						mHandler.postDelayed(batteryToastRunnable, 500);
					}
				}
			} else if (action.equals(DESTROY_VIEWS)) {
				if (mHTrigger != null) {
					mHTrigger.destroyViews();
				}
				if (mCTrigger != null)
					mCTrigger.destroyViews();
			} else if (action.equals(CREATE_VIEWS)) {
				// Rebuilds the triggers with orientation 1, the value of
				// Configuration.ORIENTATION_PORTRAIT.
				recreateTrigger(1);
			} else if (action.equals(TOGGLE_VIEWS)) {
				// Toggling first closes any system dialogs, then hides both triggers or reshows
				// them; the corner trigger is reshown only while basic_ui (default true) is set.
				Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				context.sendBroadcast(i);
				if (triggerVisible) {
					if (mCTrigger != null)
						mCTrigger.destroyViews();
					if (mHTrigger != null)
						mHTrigger.destroyViews();
				} else {
					if (mHTrigger != null)
						mHTrigger.updateViews();
					if (mCTrigger != null && prefs.getBoolean("basic_ui", true))
						mCTrigger.updateViews();
				}
				triggerVisible = !triggerVisible;
				manageRestoreNotifications();
			} else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				// The reason extra tells key presses apart: home and recents record uptimes, and
				// the power menu is replaced only when show_power and hard_startPref are both set.
				final String reason = intent.getStringExtra("reason");
				if (reason != null && reason.equals("homekey")) {
					homePressedTime = SystemClock.uptimeMillis();
				} else if (reason != null && reason.equals("recentapps")) {
					recentPressedTime = SystemClock.uptimeMillis();
				} else if (reason != null && reason.equals("globalactions")
						&& prefs.getBoolean("show_power", false)) {
					if (prefs.getBoolean("hard_startPref", false)) {
						context.sendBroadcast(closeMenu);
						// close the system power menu a second time from
						// another thread
						new Thread(new Runnable() {
							@Override
							public void run() {
								context.sendBroadcast(closeMenu);
							}
						}).start();
						// The replacement opens at most once per second; example: events at t=5000
						// and t=5600 give one showDialog call, since 600 is not over 1000.
						if (SystemClock.uptimeMillis() - powerMenuShownTime > 1000) {
							showDialog();
							powerMenuShownTime = SystemClock.uptimeMillis();
						}
					}
				}
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// Lock-screen views are created only when the screen turns on while locked; they
				// are removed on unlock or screen off.
				if (Common.isLocked(getBaseContext())) {
					createViewAndListener();
				}
			} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
				if (!Common.isLocked(getBaseContext())) {
					removeViewsAndRestore();
				}
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				removeViewsAndRestore();
			}
		}
	};

	/**
	 * Builds a fresh menu on each call, and item positions map to actions: 0 power off, 1 reboot,
	 * 2 screenshot, 3 bar detection, 4 airplane toggle.
	 */
	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setAdapter(new PowerMenuAdapter(this),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendBroadcast(closeMenu);
						powerMenuShownTime = SystemClock.uptimeMillis();
						switch (which) {
						case 0:
							powerOffDialog();
							break;
						case 1:
							rebootDialog();
							break;
						case 2:
							// On Jelly Bean MR2 and up the capture waits 300 ms on a timer thread;
							// the timer cancels itself after its one run so its thread ends.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
								final Timer timer = new Timer();
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										RootContext
												.screenCapture(getBaseContext());
										timer.cancel();
									}
								}, 300);
							} else {
								RootContext.screenCapture(getBaseContext());
							}
							break;
						case 3:
							CommonAction.hideBarDetection(getBaseContext());
							break;
						case 4:
							CommonAction.toggleAirplane(getBaseContext());
							break;
						default:
							break;
						}

					}
				});

		AlertDialog alert = builder.create();
		// The dialog window uses the numeric type 2010 while locked and TYPE_SYSTEM_ALERT
		// otherwise; the same choice recurs in each dialog below.
		if (Common.isLocked(this)) {
			alert.getWindow().setType(2010);
		} else {
			alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}

		// Show above the lock screen
		alert.getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		alert.setCanceledOnTouchOutside(true);
		// Later calls show only if more than 1500 ms passed since powerMenuShownTime; example: a
		// click at t=10000 blocks a call at 11000 but not one at 12000.
		if (powerMenuInitialized) {
			if (SystemClock.uptimeMillis() - powerMenuShownTime > 1500) {
				alert.show();
			}
		} else {
			// The first call shows the dialog at 1x1 and dismisses it at once, so the menu is
			// built but never seen.
			powerMenuInitialized = true;
			alert.show();
			alert.getWindow().setLayout(1, 1);
			alert.dismiss();
		}
	}

	/**
	 * Positive and negative button ids are negative, so only list selections (0 or 1) change
	 * index.
	 */
	private DialogInterface.OnClickListener rebootButtonListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			if (which >= 0) {
				index = which;
			}
		}
	};

	/**
	 * index resets to 0 to match the default checked item, so OK without a tap means a normal
	 * reboot.
	 */
	private void rebootDialog() {
		index = 0;
		String[] items = { getString(R.string.reboot),
				getString(R.string.recovery) };
		AlertDialog alertDialog = new AlertDialog.Builder(getBaseContext())
				.setTitle(R.string.reboot_device)
				.setSingleChoiceItems(items, 0, rebootButtonListener)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null).create();
		if (Common.isLocked(this)) {
			alertDialog.getWindow().setType(2010);
		} else {
			alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}

		// Show above the lock screen
		alertDialog
				.getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		alertDialog.show();
		// The button exists only after show(); replacing its listener stops the default
		// auto-dismiss, so CustomListener dismisses the dialog itself.
		Button theButton = alertDialog
				.getButton(DialogInterface.BUTTON_POSITIVE);
		theButton
				.setOnClickListener(new CustomListener(alertDialog,
						getBaseContext(), "reboot"));

		// Runs after the dialog is shown and launches the named activity through the root command
		// runner.
		RootContext
				.runCommand("am start -n com.lornevia.aiogestures/com.lornevia.activities.BlankActivity");
	}

	private void powerOffDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(getBaseContext())
				.setTitle(R.string.power_off)
				.setMessage(R.string.your_device_will_shut_down_)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null).create();
		if (Common.isLocked(this)) {
			alertDialog.getWindow().setType(2010);
		} else {
			alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		// Show above the lock screen
		alertDialog
				.getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		alertDialog.show();
		Button theButton = alertDialog
				.getButton(DialogInterface.BUTTON_POSITIVE);
		theButton.setOnClickListener(new CustomListener(alertDialog,
				getBaseContext(), "power_off"));
	}

	/**
	 * Used as the OK handler of both system dialogs; mString picks the command, and any other
	 * value just dismisses.
	 */
	public class CustomListener implements View.OnClickListener {
		Context context;
		String mString;
		AlertDialog dialog;

		public CustomListener(AlertDialog dialog, Context context, String string) {
			this.context = context;
			this.mString = string;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
			if (mString.equals("power_off")) {
				// Each command runs 2000 ms later on a timer thread while the spinner shows;
				// reboot reads index only at that moment.
				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						RootContext.runCommand("reboot -p");
					}
				}, 2000);
				showProgressDialog(context, R.string.please_wait_,
						R.string.shutting_down);
			} else if (mString.equals("reboot")) {

				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						if (index == 1) {
							RootContext.runCommand("reboot recovery");
						} else {
							RootContext.runCommand("reboot");
						}
					}
				}, 2000);
				showProgressDialog(context, R.string.please_wait_,
						R.string.rebooting_);
			}
		}
	}

	/**
	 * The spinner cannot be cancelled and is never dismissed here.
	 */
	private void showProgressDialog(Context context, int title, int Message) {
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(getString(title));
		dialog.setMessage(getString(Message));
		if (Common.isLocked(this)) {
			dialog.getWindow().setType(2010);
		} else {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}

		// Show above the lock screen
		dialog.getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Returns the strip to the zero-size hidden layout and ends the pending-show state.
	 */
	private Runnable mHideStatusbar = new Runnable() {
		@Override
		public void run() {
			mPost = false;
			if (mView != null) {
				wm.updateViewLayout(mView, mHideLP);
			}
		}
	};

	/**
	 * Builds the three strip layouts: show is 0x0 and forces the screen out of fullscreen with
	 * outside-touch reports, hide is 0x0 and passes touches on, and touch is a real hit area.
	 */
	private void initLP() {
		mShowLP = new WindowManager.LayoutParams();
		mShowLP.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mShowLP.gravity = Gravity.TOP;
		mShowLP.format = PixelFormat.TRANSLUCENT;
		mShowLP.height = 0;
		mShowLP.width = 0;
		mShowLP.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		mHideLP = new WindowManager.LayoutParams();
		mHideLP.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mHideLP.gravity = Gravity.TOP;
		mHideLP.format = PixelFormat.TRANSLUCENT;
		mHideLP.height = 0;
		mHideLP.width = 0;
		mHideLP.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		mTouchLP = new WindowManager.LayoutParams();
		mTouchLP.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mTouchLP.gravity = Gravity.TOP;
		mTouchLP.format = PixelFormat.TRANSLUCENT;
		final int pref = prefs.getInt("myThickness",
				ConstantValues.DEFAULT_EDGES_THICKNESS);
		// Strip height is the myThickness pref clamped between a third and two thirds of the
		// status bar; example: bar 75 gives 25 to 50, so pref 10 becomes 25, 60 becomes 50 and 40
		// stays.
		final int height = Common.getRealStatusBarHeight(TaskarouService.this) / 3;
		if (pref < height) {
			mTouchLP.height = height;
		} else if (pref > height * 2) {
			mTouchLP.height = height * 2;
		} else {
			mTouchLP.height = pref;
		}
		// The strip covers 80% of the screen width, for example 864 px on a 1080 px screen.
		mTouchLP.width = (int) (Common.getScreenWidth(getBaseContext()) * 0.80);
		mTouchLP.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
	}

	/**
	 * The strip starts hidden; the probe's height, checked on each layout pass, decides when it
	 * becomes touchable.
	 */
	private void initView() {
		mView = new View(this);
		mView.setOnTouchListener(mTouchListener);
		mView.setOnClickListener(mClickListener);
		mView.setSoundEffectsEnabled(false);
		wm.addView(mView, mHideLP);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		params.gravity = Gravity.LEFT;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.width = 0;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.format = PixelFormat.TRANSPARENT;
		mInput = new View(this);
		wm.addView(mInput, params);

		final ViewTreeObserver vto = mInput.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(globalLayoutListener);
	}

	/**
	 * Full height means the strip gets the touch layout with its width recomputed for the current
	 * screen; otherwise it is hidden unless a show is pending.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@SuppressWarnings("deprecation")
		public void onGlobalLayout() {
			final int height = getResources().getDisplayMetrics().heightPixels;
			if (mInput != null && height == mInput.getHeight()) {
				// the input view spans the full screen height
				mHandler.removeCallbacks(mHideStatusbar);
				mTouchLP.width = (int) (Common
						.getScreenWidth(getBaseContext()) * 0.80);
				if (mView != null) {
					wm.updateViewLayout(mView, mTouchLP);
				}
			} else {
				// While mPost is set the shown state is kept, and the ten-second runnable hides it
				// later.
				if (!mPost) {
					if (mView != null) {
						wm.updateViewLayout(mView, mHideLP);
					}
				}
			}
		}
	};

	/**
	 * Returns true only for a completed swipe, so the click listener fires for taps but not
	 * swipes.
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				topRawX = event.getRawX();
				topRawY = event.getRawY();
				mDownY = (int) event.getY();
			} else {
				if (MotionEvent.ACTION_UP == event.getAction()
						&& mDownY != -1) {
					// The swipe distance is the pref with a floor of 30 px; example: down at y=5,
					// up at y=50 gives 45, over 30, so the bar is shown.
					final int py = (int) (event.getY() - mDownY);
					int dis = PreferenceManager.getDefaultSharedPreferences(
							v.getContext()).getInt("swipe_distance", 30);
					if (dis < 30)
						dis = 30;
					if (py > dis) {
						showStatusbar();
						mDownY = -1;
						// Consume this release so the click listener does not fire for the swipe.
						return true;
					}
					mDownY = -1;
				} else if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
					// A touch outside while the bar is shown hides it at once instead of after ten
					// seconds.
					if (mPost) {
						mHandler.removeCallbacks(mHideStatusbar);
						mHandler.post(mHideStatusbar);
					}
				}
			}
			return false;
		}

	};

	/**
	 * A tap hides the strip so that, with root, the tap is replayed at the recorded raw point
	 * under it; the touch layout then returns after 500 ms with root or 3000 ms without.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mView != null) {
				wm.updateViewLayout(mView, mHideLP);
			}
			if (RootContext.isRootShellRunning()) {
				// topRawX and topRawY are unboxed here and are only non-null after ACTION_DOWN has
				// recorded them.
				final int x = Math.round(topRawX);
				final int y = Math.round(topRawY);
				RootContext.performTap(x, y);
				mHandler.removeCallbacks(edgeRunnable);
				mHandler.postDelayed(edgeRunnable, 500);
			} else {
				mHandler.removeCallbacks(edgeRunnable);
				mHandler.postDelayed(edgeRunnable, 3000);
			}
		}
	};

	private Runnable edgeRunnable = new Runnable() {
		@Override
		public void run() {
			if (mView != null) {
				wm.updateViewLayout(mView, mTouchLP);
			}
		}
	};

	/**
	 * Applies the show layout and schedules a re-hide in 10 s, replacing any earlier pending hide.
	 */
	private void showStatusbar() {
		if (mView != null) {
			wm.updateViewLayout(mView, mShowLP);
		}
		mHandler.removeCallbacks(mHideStatusbar);
		mHandler.postDelayed(mHideStatusbar, 10000);
		mPost = true;
	}
}
