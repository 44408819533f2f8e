/*
 * Turns vendor gesture broadcasts into configured actions: an HTC tap, an HTC multi-finger swipe
 * down, and LG slide-aside pin in and pin out. A gesture counts only when the
 * gesture_receiver_enabled preference is on, the static pause flag is off and the gesture's own
 * preference is set. The gesture is then recorded as a location key, and the single
 * ActionRunnable, given that key and 1, is posted to a Handler. The handler, preferences and
 * runnable are created on the first broadcast and reused by this receiver instance.
 */
package com.home.taskarou.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.home.taskarou.trigger.ActionRunnable;

public class GestureReceiver extends BroadcastReceiver {
    private ActionRunnable actionRunnable;
    private Handler mHandler;
    private static final int GESTURE_UP = 1;
    private static final int GESTURE_RIGHT = 2;
    private static final int GESTURE_DOWN = 3;
    private static final int GESTURE_LEFT = 4;
    private static final int GESTURE_CLICK = 5;
    private String location;
    /**
     * Static, so a pause set through setPauseService applies to every instance until it is
     * cleared.
     */
    private static boolean pauseService;
    private SharedPreferences prefs;

    public static void setPauseService(boolean pauseService) {
        GestureReceiver.pauseService = pauseService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // new Handler() binds to the looper of the thread running onReceive.
        if (mHandler == null)
            mHandler = new Handler();
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (actionRunnable == null)
            actionRunnable = new ActionRunnable(context);

        // The fields are built before this check, so even a disabled or paused receiver creates
        // them on its first broadcast.
        if (!prefs.getBoolean("gesture_receiver_enabled", false) || pauseService)
            return;

        String action = intent.getAction();

        if (action.equals("com.htc.action.GestureClick")) {
            if (prefs.getBoolean("htc_tap", false)) {
                location = "HTC_TAP";
                postAction();
            }
        } else if (action.equals("com.htc.action.MULTIPLE_FINGER_SWIPE_EVENT")) {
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

    private void postAction() {
        // The same runnable instance is reused, so setData overwrites the previous location before
        // each post.
        actionRunnable.setData(location, 1);
        mHandler.post(actionRunnable);
    }

    private void manageSwipeDirections(Context context, Intent intent) {
        // Only direction 3 (down) is handled; a missing extra reads as 0 and, like every other
        // value, does nothing.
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
