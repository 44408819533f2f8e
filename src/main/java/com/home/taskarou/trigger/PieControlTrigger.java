/*
 * Abstract base for the overlay strips and corners that detect edge gestures. The constructor
 * gathers the shared services that subclasses use: the window manager, default preferences, a
 * Handler, the vibrator and an ActionRunnable. getLayoutParameter builds the translucent overlay
 * window parameters for each edge, and subclasses create, recolor, resize and remove the eight
 * PieTriggerView fields. The Runnables are meant to be posted or removed on mHandler:
 * colorRunnable refreshes the edge color, tapRunnable replays a tap at the stored raw coordinates,
 * and longClickRunnable gives feedback and asks for the triggers to be minimized. doWhenUp handles
 * finger release: it clears the detector state, fires a pending scroll-to-top and cancels the
 * long-press.
 */
package com.home.taskarou.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;

public abstract class PieControlTrigger {

    static final int DEFAULT_HORIZONTAL_EDGES_GRAVITY = Gravity.CENTER;
    public static String location = null;
    protected Context mContext;
    protected ActionRunnable actionRunnable;
    protected WindowManager wm;
    protected boolean top, bottom, left, right, scrollAction, bottomLeft, bottomRight, topLeft, topRight,
            stopDetector;
    protected SharedPreferences prefs;
    protected WindowManager.LayoutParams topLayoutParams, bottomLayoutParams, leftLayoutParams, rightLayoutParams,
            mTopLeftParams, mTopRightParams, mBottomLeftParams, mBottomRightParams;
    protected PieTriggerView mTopLeftTriggerView, mTopRightTriggerView, mBottomLeftTriggerView, mBottomRightTriggerView,
            mLeftTriggerView, mRightTriggerView, mTopTriggerView, mBottomTriggerView;
    protected Long hoverTime = Long.valueOf(0);
    protected Float tapRawX = (float) 0, tapRawY = (float) 0;
    protected float x1, y1, enter_x1, enter_y1;
    Handler mHandler;
    /**
     * Reads "myColor" each time it runs, so a color saved after construction is still picked up;
     * with no saved value it passes opaque gray 0xff888888 to the subclass's updateEdgesColor.
     */
    protected Runnable colorRunnable = new Runnable() {
        @Override
        public void run() {
            final int basicColor = 0xff888888;
            int edgeColor = prefs.getInt("myColor", basicColor);
            updateEdgesColor(edgeColor);
        }
    };
    /**
     * Reads tapRawX and tapRawY only when it runs, so the coordinates stored last are used. The
     * root tap runs on a new thread rather than on the Handler's thread, and the coordinates are
     * rounded to whole pixels, for example 12.6 to 13.
     */
    protected Runnable tapRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RootContext.tapCommand(mContext, Math.round(tapRawX), Math.round(tapRawY));
                }
            }).start();
        }
    };
    /**
     * The vibration lasts "vibrate_strength" milliseconds, 20 by default, and only if the device
     * has a vibrator. The broadcast goes out even with no vibrator.
     */
    protected Runnable longClickRunnable = new Runnable() {
        @Override
        public void run() {
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(prefs.getInt("vibrate_strength", 20));
            }
            mContext.sendBroadcast(new Intent("com.lornevia.aiogestures.MINIMIZE_TRIGGERS"));
        }
    };
    protected Vibrator vibrator;

    /**
     * new Handler() binds to the looper of the constructing thread, so subclasses must be built on
     * a thread that has one, such as the main thread.
     */
    public PieControlTrigger(Context context) {
        mContext = context;
        wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mHandler = new Handler();
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        actionRunnable = new ActionRunnable(mContext);
    }

    /**
     * Passing null does nothing, so subclasses can call this for edges whose view was never
     * created.
     */
    protected void destroyView(PieTriggerView triggerView) {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (triggerView != null) {
            wm.removeView(triggerView);
        }
    }

    /**
     * Creates a TYPE_PRIORITY_PHONE overlay sized edgeWidth by edgeHeight, with flags from
     * Common.getMarginFlags. The gravity pins the window to its edge or corner, for example
     * DEFAULT_HORIZONTAL_EDGES_GRAVITY, which is CENTER.
     */
    protected WindowManager.LayoutParams getLayoutParameter(int edgeWidth, int edgeHeight, int edgeGravity) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(edgeWidth, edgeHeight, WindowManager.LayoutParams.TYPE_PRIORITY_PHONE, Common.getMarginFlags(mContext), PixelFormat.TRANSLUCENT);

        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        layoutParams.gravity = edgeGravity;
        layoutParams.windowAnimations = android.R.style.Animation_Translucent;
        return layoutParams;
    }

    /**
     * Meant to run on finger release.
     */
    protected void doWhenUp() {
        stopDetector = false;
        // The flag is cleared before acting, so one gesture triggers at most one scroll-to-top.
        // The vibration and the toast are each on by default and can be turned off in preferences.
        if (scrollAction) {
            scrollAction = false;
            if (prefs.getBoolean("vibrate_feedback", true))
                vibrator.vibrate(prefs.getInt("vibrate_strength", 20));
            if (prefs.getBoolean("show_toast", true))
                AppContext.makeToast(mContext.getString(R.string.scroll_to_top));
            RootContext.backToTop(mContext);
        }
        // The pending long-press is cancelled only when "long_press_to_hide" is enabled, so a
        // release before the delay keeps it from minimizing the triggers.
        if (prefs.getBoolean("long_press_to_hide", false))
            mHandler.removeCallbacks(longClickRunnable);
    }

    public abstract void updateViews();

    public abstract void destroyViews();

    protected abstract void updateEdgesColor(int color);

    public abstract void updateEdgesThickness(int thickness);

    /**
     * The minimum swipe length from preferences, 30 when unset.
     */
    protected int getDistance() {
        return prefs.getInt("swipe_distance", 30);
    }

    /**
     * A non-static inner class, so each view is tied to the trigger instance that created it.
     */
    public abstract class PieTriggerView extends LinearLayout {
        protected PieTriggerView(Context context) {
            super(context);
        }

        protected PieTriggerView(Context context, AttributeSet set) {
            super(context, set);
        }
    }
}
