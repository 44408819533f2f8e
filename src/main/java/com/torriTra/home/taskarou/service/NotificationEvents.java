/*
 * An abstract accessibility service that turns window-state, notification and long-click events
 * into gesture actions and floating notification popups. Window-state events update the static
 * current and previous package and, depending on preferences, go to tabletSingleTap,
 * phoneSingleTap or doubleTap, which compare event times and the system UI package and post
 * actionRunnable on mHandler with a location string. Double taps also use the mViewError overlay:
 * doubleTap swaps it to touchable params, mErrorListener reacts to touches, and
 * udpateEdgesRunnable restores the non-touchable params. Fields such as prefs, mHandler,
 * actionRunnable, device and mPair are not assigned here and are dereferenced without null checks,
 * so they have to be set before events arrive.
 */
package com.torriTra.home.taskarou.service;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import be.mirenia.hidebar.Device;
import be.mirenia.hidebar.ToggleSystembarReceiver;

import com.google.android.marvin.talkback.CursorController;
import com.torriTra.home.taskarou.Common;
import com.torriTra.home.taskarou.RootContext;
import com.torriTra.home.taskarou.trigger.ActionRunnable;
import com.lornevia.aiogestures.TemporaryStorage;

import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.zennolor.notifyme.FloatingWindow;

import wei.mark.standout.StandOutWindow;

public abstract class NotificationEvents extends AccessibilityService {

	/**
	 * Package of the system UI; the tap detectors compare the previous and current packages
	 * against it.
	 */
	protected final static String SYSTEM_UI = "com.android.systemui";

	protected SharedPreferences prefs;

	protected WindowManager wm;

	protected WindowManager.LayoutParams dotCanTouch;

	protected WindowManager.LayoutParams dotNotTouchable;

	protected View mViewError;

	protected Vibrator vibrator;

	protected Device device;

	protected ActionRunnable actionRunnable;

	protected boolean isAnimating;

	protected Set<String> popupSet;

	/**
	 * Set by triggerNotification to the package of the last notification shown as a popup.
	 */
	public static String notificationPackageName;

	/**
	 * Static and shared with doubleTapRunnable, which compares it to tappedTime.
	 */
	protected static long currentEventTime;

	protected static CharSequence currentPackage;

	/**
	 * Updated at the end of every window-state event with a non-null package, so during that event
	 * it still holds the prior package.
	 */
	protected static CharSequence previousPackage;

	protected long previousEventTime;

	protected CharSequence eventClassName;

	protected boolean status_bar;

	protected long downTime, upTime;

	/**
	 * Time of the last outside touch on the overlay; doubleTap uses it to shorten how long the
	 * overlay stays touchable.
	 */
	protected long errorDownTime;

	protected long navbarEventTime;

	protected Handler mHandler;

	protected List<CharSequence> currentEventText;

	/**
	 * Second-to-last text item of the previous qualifying tablet event; tabletSingleTap reads it
	 * to choose the left or right location.
	 */
	protected CharSequence count0CharSequence;

	protected boolean mLocation;

	protected String newMsg;

	protected String lastMsg;

	private String IMAGE_VIEW = "android.widget.ImageView";

	protected boolean shouldResume;

	protected boolean window_state;

	/**
	 * Used as currentNumber % 9 + 1, so stored notifications cycle through slots 1 to 9.
	 */
	protected int currentNumber = 1;

	/**
	 * Window id for each StandOutWindow popup, incremented after every popup.
	 */
	protected int notificationNumber = 1;

	protected boolean isLongPress;

	protected boolean cameraPressed;

	protected boolean focusPlusCamera;

	protected CursorController mCursorController;

	public boolean isHovered() {
		return hovered;
	}

	private boolean hovered;

	protected static boolean needKeys;

	/**
	 * Time of the last outside touch in only_one mode, used to pair two outside touches into a
	 * double tap.
	 */
	private long tappedTime;

	/**
	 * Hides the system bar again by re-sending the toggle broadcast; posted 5 seconds after an
	 * alarm notification reveals the bar.
	 */
	protected Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			if (Device.getInstance().isSystembarVisible()) {
				Intent sToggleIntent = new Intent(getBaseContext(), ToggleSystembarReceiver.class);
				sToggleIntent.putExtra("phone_call", "phone_call");
				sendBroadcast(sToggleIntent);
			}
		}
	};

	/**
	 * Returns the overlay to non-touchable params after doubleTap made it touchable.
	 */
	protected Runnable udpateEdgesRunnable = new Runnable() {
		@Override
		public void run() {
			if (mViewError != null) {
				updateDotNotTouchable();
			}
		}
	};

	protected SharedPreferences.Editor editor;

	protected Set<String> custom_key_set;

	protected List<String> mPair;

	protected String location;

	protected String appName;

	protected boolean overrideBack;

	protected boolean overrideCall;

	protected boolean overrideCamera;

	protected boolean overrideDown;

	protected boolean overrideFocus;

	protected boolean overrideHome;

	protected boolean overrideMenu;

	protected boolean overrideRecents;

	protected boolean overrideSearch;

	protected boolean overrideUp;

	/**
	 * Set for 500 ms after a handled long click so repeated long-click events in that window are
	 * ignored.
	 */
	private boolean longClickPerformed; // check SoftKeys starting.

    /**
     * Runs 100 ms after a second outside touch; fires only if currentEventTime is within 400 ms of
     * tappedTime and over 500 ms after the service's last recent press. Example: tappedTime 1000,
     * currentEventTime 1200 gives 200 < 400, so it fires unless the recent press was after 700.
     */
    protected Runnable doubleTapRunnable = new Runnable() {
        @Override
        public void run() {
            if (Math.abs(currentEventTime - tappedTime) < 400 && currentEventTime - TaskarouService.getRecentPressedTime() > 500) {
                if (prefs.getBoolean("double_tap", false)) {
                    location = "DOUBLE_TAP";
                } else
                {
                    location = "DOUBLE_TAP_RIGHT";
                }
                actionForDoubleTap();
            }
        }
    };

	/**
	 * On ACTION_DOWN the location comes from the double_tap preference in only_one mode, otherwise
	 * from the X position: with width 1080, x 300 is under 540 and gives DOUBLE_TAP. Returns false
	 * so the touch is never consumed.
	 */
	protected View.OnTouchListener mErrorListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View arg0, MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					if (prefs.getBoolean("only_one", false)) {
						if (prefs.getBoolean("double_tap", false)) {
							location = "DOUBLE_TAP";
						} else
						{
							location = "DOUBLE_TAP_RIGHT";
						}
					} else {
						if (event.getX() < (Common.getScreenWidth(arg0.getContext()) / 2)) {
							location = "DOUBLE_TAP";
						} else {
							location = "DOUBLE_TAP_RIGHT";
						}
					}
					// Cancels a pending doubleTapRunnable so one double tap does not run the
					// action twice.
					mHandler.removeCallbacks(doubleTapRunnable);
					actionForDoubleTap();
					downTime = event.getEventTime();
					break;
				// Outside touches arrive because the touchable params set
				// FLAG_WATCH_OUTSIDE_TOUCH.
				case MotionEvent.ACTION_OUTSIDE:
					if (prefs.getBoolean("only_one", false)) {
						// Two outside touches within 400 ms schedule the delayed check, which then
						// tests currentEventTime as set by doubleTap.
						if (event.getEventTime() - tappedTime < 400) {
							mHandler.postDelayed(doubleTapRunnable, 100);
						}
						tappedTime = event.getEventTime();
					}
					errorDownTime = event.getEventTime();
					break;
			}
			return false;
		}
	};

	public static CharSequence getCurrentPackage() {
		return currentPackage;
	}

	public static CharSequence getPreviousPackage() {
		return previousPackage;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		int eventType = event.getEventType();
		switch (eventType) {
			case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
				currentPackage = event.getPackageName();
				if (currentPackage != null) {
					// The tap-mode preferences are tested in order, so if several are true only
					// the first one is used.
					if (window_state) {
						if (prefs.getBoolean("status_startPref", false)) {
							eventClassName = event.getClassName();
							if (prefs.getBoolean("single_tap_right", false)) {
								tabletSingleTap(event);
							} else if (prefs.getBoolean("single_tap", false)) {
								phoneSingleTap(event);
							} else if (prefs.getBoolean("double_tap_right", false) || prefs.getBoolean("double_tap", false)) {
								doubleTap(event);
							}
						}
					}
					// From API 19, ImmersiveService starts only when the foreground changes to a
					// different package that is neither system UI nor in the blacklist, so
					// repeated events from one app do not restart it.
					if (Build.VERSION.SDK_INT >= 19) {
						if (ImmersiveService.shouldStartImmersive()) {
							if (currentPackage != null && !currentPackage.equals(NotificationEvents.SYSTEM_UI)
									&& (previousPackage == null || !previousPackage.equals(currentPackage))
									&& !ImmersiveService.getReturnedBlacklist().contains(currentPackage)) {
								startService(new Intent(NotificationEvents.this, ImmersiveService.class));
							}
						}
					}

					previousPackage = currentPackage;
				}
				break;
			case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
				// Below API 19 and only while the system bar is hidden.
				if (Build.VERSION.SDK_INT < 19 && !device.isSystembarVisible()) {
					// An alarm notification with data reveals the bar and hides it again after 5
					// seconds.
					if (event.getPackageName().equals("com.android.deskclock")
							&& event.getParcelableData() != null) {
						//allow alarm notification in non-immersive mode
						Intent sToggleIntent = new Intent(this, ToggleSystembarReceiver.class);
						sToggleIntent.putExtra("phone_call", "phone_call");
						sendBroadcast(sToggleIntent);
						mHandler.postDelayed(hideRunnable, 5000);
					} else if (prefs.getBoolean("floating_notification", false) &&
							(popupSet == null || !popupSet.contains(event.getPackageName())) &&
							(!event.getPackageName().equals(getPackageName())) &&
							(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
						newMsg = event.getText().toString();
						// Text equal to the previous popup's text is skipped, so the same
						// notification text twice in a row makes one popup.
						if (lastMsg == null || !lastMsg.equals(newMsg)) {
							lastMsg = newMsg;
							(((TemporaryStorage) getApplicationContext())).accessGranted(true);
							triggerNotification(event);
						}
					}
				}
				break;
			case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
				if (prefs.getBoolean("hard_startPref", false)) {
					if (event.getPackageName().equals(SYSTEM_UI)) {
						if (event.getClassName() != null && event.getClassName().toString().equals(IMAGE_VIEW)) {
							if (RootContext.isRootShellRunning()) {
								softKeyDetecter(event);
							}
						}
					}
				}
			default:
				break;
		}

	}

	/**
	 * When a soft-key preference is on, RootContext events are set to 0 for 500 ms and back to 1
	 * by a Timer thread, which also clears longClickPerformed. actionDetection runs on every long
	 * click not blocked by the flag.
	 */
	private void softKeyDetecter(AccessibilityEvent event) {
		if (longClickPerformed == false) {
			if (prefs.getBoolean("show_soft_back", false) || prefs.getBoolean("show_soft_recent",
					false)) {
				longClickPerformed = true;
				if (RootContext.isRootShellRunning())
					RootContext.setEvent(0);

				//disable global actions keys (back, recents) for 0.5sec
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (RootContext.isRootShellRunning())
							RootContext.setEvent(1);
						longClickPerformed = false;
						timer.cancel();
					}
				}, 500);
			}
			actionDetection(event);

		}
	}

	/**
	 * A first text item or content description found in mPair runs the back long-press action, or
	 * without show_soft_back records has_long_click; anything else runs the recents long-press
	 * action if enabled.
	 */
	private void actionDetection(AccessibilityEvent event) {
		List<CharSequence> mText = event.getText();
		if ((!mText.isEmpty() && mPair.contains(mText.get(0))) || mPair.contains(event.getContentDescription())) {
			if (prefs.getBoolean("show_soft_back", false)) {
				actionRunnable.setData("SOFT_BACK_LONG", 0);
				mHandler.post(actionRunnable);
			} else {
				// commit writes the preference synchronously before returning.
				editor.putBoolean("has_long_click", true).commit();
			}
		} else {
			if (prefs.getBoolean("show_soft_recent", false)) {
				actionRunnable.setData("SOFT_RECENT_LONG", 0);
				mHandler.post(actionRunnable);
			}
		}
	}

	//This method is for phone
	private void phoneSingleTap(AccessibilityEvent event) {
		currentEventTime = event.getEventTime();
		if (previousPackage != null && eventClassName != null
				&& (!currentPackage.equals(SYSTEM_UI) || !(event.getText().isEmpty()))
				&& (!eventClassName.toString().contains("ecent"))) {
			if (previousPackage.equals(SYSTEM_UI)
					&& (!currentPackage.equals(SYSTEM_UI))) {
				if (currentEventTime - previousEventTime < 600) {
					location = "SINGLE_TAP";
					actionForSingleTap();
				}
			}
			previousEventTime = currentEventTime;
		}
	}


	/**
	 * When the window changes from another app into system UI, the overlay becomes touchable and
	 * is restored after 450 ms minus the time since the last outside touch: an outside touch 150
	 * ms ago restores it after 300 ms.
	 */
	private void doubleTap(AccessibilityEvent event) {
		if (previousPackage != null && eventClassName != null
				&& (!(eventClassName.toString().contains("ecent")))
				&& (!previousPackage.equals(SYSTEM_UI))
				&& currentPackage.equals(SYSTEM_UI)) {
			currentEventTime = event.getEventTime();
			if (mViewError != null) {
				updateDotTouchable();
				long offset = SystemClock.uptimeMillis() - errorDownTime;
				mHandler.postDelayed(udpateEdgesRunnable, 450 - (offset));
			}
		}
	}

	/**
	 * Works like phoneSingleTap but picks the side from the previous event's text: "12:30" has
	 * "12:" as its first three characters, which contains ':', so SINGLE_TAP_RIGHT is used. Text
	 * shorter than four characters gives SINGLE_TAP.
	 */
	private void tabletSingleTap(AccessibilityEvent event) {
		currentEventTime = event.getEventTime();
		currentEventText = event.getText();
		if (previousPackage != null && eventClassName != null
				&& (!(eventClassName.toString().contains("ecent")))
				&& (!currentPackage.equals(SYSTEM_UI) || !currentEventText.isEmpty()) ) {
			if (((currentEventTime - previousEventTime) < 600)
					&& previousPackage.equals(SYSTEM_UI)
					&& (!currentPackage.equals(SYSTEM_UI))) {
				if (count0CharSequence != null && count0CharSequence.length() >= 4) {
					mLocation = (count0CharSequence.subSequence(0, 3)).toString().contains(":");
				} else {
					mLocation = false;
				}

				if (mLocation) {
					location = "SINGLE_TAP_RIGHT";
				} else {
					location = "SINGLE_TAP";
				}

				actionForSingleTap();
			}
			// Saved after the check so the next qualifying event uses this event's text.
			if (currentEventText.size() >= 2) {
				count0CharSequence = currentEventText.get(currentEventText.size() - 2);
			} else {
				count0CharSequence = null;
			}

			previousEventTime = currentEventTime;
		}
	}

	/**
	 * Stores the parcel and, when status_bar is set and the source is not the downloads provider,
	 * also in slot currentNumber % 9 + 1: currentNumber 1 gives slot 2, and 9 gives slot 1. The
	 * parcel is cast to Notification, and its string form decides sound and vibration.
	 */
	private void triggerNotification(AccessibilityEvent event) {
		Parcelable mParcelable = event.getParcelableData();
		if (mParcelable != null) {
			((TemporaryStorage) getApplicationContext()).storeStuff(mParcelable);
			notificationPackageName = event.getPackageName().toString();
			if (status_bar && !event.getPackageName().equals("com.android.providers.downloads")) {
				((TemporaryStorage) getApplicationContext()).storeParcelable(mParcelable, currentNumber % 9 + 1, notificationPackageName);
				((TemporaryStorage) getApplicationContext()).setNumber(currentNumber % 9 + 1);
				currentNumber++;
			}
			StandOutWindow.show(this, FloatingWindow.class, notificationNumber);

			notificationNumber++;

			if (!((Notification) mParcelable).toString().contains("sound=null")) {
				// Failures while getting or playing the ringtone are printed and ignored, so the
				// vibration check still runs.
				try {
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
					r.play();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!((Notification) mParcelable).toString().contains("vibrate=null")) {
				vibrator.vibrate(500);
			}
		}
	}

	/**
	 * Unlike actionForDoubleTap, an earlier pending post is not removed, so the action may be
	 * queued twice.
	 */
	protected void actionForSingleTap() {
		actionRunnable.setData(location, 0);
		mHandler.post(actionRunnable);
	}

	/**
	 * A status-bar-high strip at the top; NOT_TOUCH_MODAL lets touches outside reach other windows
	 * while WATCH_OUTSIDE_TOUCH reports them to mErrorListener as ACTION_OUTSIDE.
	 */
	protected void canBeTouched() {
		dotCanTouch = new WindowManager.LayoutParams();
		dotCanTouch.width = WindowManager.LayoutParams.MATCH_PARENT;
		dotCanTouch.height = Common.getStatusBarHeight(this);
		dotCanTouch.gravity = Gravity.TOP;
		dotCanTouch.format = PixelFormat.TRANSLUCENT;
		dotCanTouch.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		dotCanTouch.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
	}

	/**
	 * Same strip as dotCanTouch but with FLAG_NOT_TOUCHABLE, so touches on it pass through to the
	 * windows below.
	 */
	protected void notTouchabe() {
		dotNotTouchable = new WindowManager.LayoutParams();
		dotNotTouchable.width = WindowManager.LayoutParams.MATCH_PARENT;
		dotNotTouchable.height = Common.getStatusBarHeight(this);
		dotNotTouchable.gravity = Gravity.TOP;
		dotNotTouchable.format = PixelFormat.TRANSLUCENT;
		dotNotTouchable.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		dotNotTouchable.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
	}

	private void updateDotTouchable() {
		if (mViewError != null) {
			wm.updateViewLayout(mViewError, dotCanTouch);
		}
	}

	private void updateDotNotTouchable() {
		if (mViewError != null) {
			wm.updateViewLayout(mViewError, dotNotTouchable);
		}
	}

	/**
	 * Removes any pending action before posting, so a quick repeat replaces the queued action
	 * rather than adding one; on Lollipop and later it also broadcasts a request to close system
	 * dialogs.
	 */
	private void actionForDoubleTap() {
		mHandler.removeCallbacks(actionRunnable);
		actionRunnable.setData(location, 0);
		mHandler.post(actionRunnable);
		//close popup dialogs
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		}
	}
}
