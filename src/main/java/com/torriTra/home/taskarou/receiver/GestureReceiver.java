/*
 * Turns vendor gesture broadcasts into posted actions. When the "gesture_receiver_enabled"
 * preference is on, each recognised broadcast action is checked against its own per-gesture
 * preference. On a match, a location key is stored and the shared ActionRunnable is posted on a
 * Handler. The handler, preferences and runnable are created lazily on the first receive and then
 * reused for as long as this receiver instance lives.
 */
package com.torriTra.home.taskarou.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.torriTra.home.taskarou.trigger.ActionRunnable;

public class GestureReceiver extends BroadcastReceiver {

	private Handler mHandler;
	private ActionRunnable actionRunnable;
	private String location;
	private SharedPreferences prefs;
	/**
	 * Direction codes read from the swipe extra; only GESTURE_DOWN is matched below, so every
	 * other value is ignored.
	 */
	private static final int GESTURE_NONE = -2,
			GESTURE_UNDETERMINATED = 0,
			GESTURE_UP = 1, 
			GESTURE_RIGHT = 2, 
			GESTURE_DOWN = 3,
			GESTURE_LEFT = 4, 
			GESTURE_CLICK = 5;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (mHandler == null)
			mHandler = new Handler();

		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (actionRunnable == null)
			actionRunnable = new ActionRunnable(context);

		// With the master switch off, no broadcast has any effect, even if its per-gesture
		// preference is on.
		if (prefs.getBoolean("gesture_receiver_enabled", false)) {

			String action = intent.getAction();

			if (action.equals("com.htc.action.GestureClick")) {
				if (prefs.getBoolean("htc_tap", false)) {
					location = "HTC_TAP";
					postAction();
				}
			} else if (action
					.equals("com.htc.action.MULTIPLE_FINGER_SWIPE_EVENT")) {
				manageSwipeDirections(context, intent);
			} else if (action.equals("com.lge.slideaside.pin.in")) {
				if (prefs.getBoolean("lg_swipe_left", false)) {
					location = "LG_SWIPE_LEFT";
					postAction();
				}
			} else if (action.equals("com.lge.slideaside.pin.out")) {
				if (prefs.getBoolean("lg_swipe_right", false)) {
					location = "LG_SWIPE_RIGHT";
					postAction();
				}
			}
		}
	}

	/**
	 * The current location is handed to the runnable, with 0, before posting, so setData has to
	 * come first or the runnable would run with the previous gesture's key.
	 */
	private void postAction() {
		actionRunnable.setData(location, 0);
		mHandler.post(actionRunnable);
	}

	private void manageSwipeDirections(Context context, Intent intent) {
		// A missing "Direction" extra yields 0 (GESTURE_UNDETERMINATED), which matches no case and
		// does nothing. For example, Direction 3 with htc_swipe_down on posts HTC_SWIPE_DOWN.
		int direction = intent.getIntExtra("Direction", 0);
		switch (direction) {
		case GESTURE_DOWN:
			if (prefs.getBoolean("htc_swipe_down", false)) {
				location = "HTC_SWIPE_DOWN";
				postAction();
			}
			break;
		}
	}
}
