/*
 * Runs as a short-lived overlay service that checks whether the screen is in a full-height layout
 * and ends itself after a quiet period. onCreate builds two parameter sets for a zero-size watcher
 * view and adds the watcher in the hide state. It then adds a one-pixel-wide, full-height probe
 * overlay whose layout callback compares the probe's height with the display height. On a match
 * the watcher is switched to the show parameters. Every layout pass reschedules a stopSelf ten
 * seconds later, and a touch outside the watcher stops the service at once. onDestroy cancels the
 * pending stop and removes both overlays.
 */
package com.home.taskarou.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

@SuppressWarnings("squid:MethodCyclomaticComplexity")
public class QuickPullDownService extends Service {

    private final String TAG = getClass().getSimpleName();
    private WindowManager mWM;
    private WindowManager.LayoutParams mShowLP;
    private WindowManager.LayoutParams mHideLP;
    private View mView;
    private View mInput;
    private Handler mHandler;

    /**
     * Ends the service; the layout callback posts it with a 10-second delay, so the service stops
     * itself once ten seconds pass without a new layout pass.
     */
    private Runnable mHideStatusbar = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    /**
     * ACTION_OUTSIDE reaches this view because both watcher parameter sets carry
     * FLAG_WATCH_OUTSIDE_TOUCH; returning false leaves every event unconsumed.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
                stopSelf();
            }
            return false;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created without a looper argument, so it binds to the thread running onCreate, and the
        // delayed stop runs on that thread.
        mHandler = new Handler();
        // Both parameter sets must exist before initView, which adds the watcher with mHideLP and
        // later switches it to mShowLP.
        initShowLP();
        initHideLP();
        initView();
    }

    /**
     * Differs from the hide parameters only by leaving out FLAG_NOT_TOUCH_MODAL; width and height
     * are zero, so the watcher covers no pixels.
     */
    private void initShowLP() {
        mShowLP = new WindowManager.LayoutParams();
        mShowLP.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH; // 264200
        mShowLP.gravity = Gravity.TOP;
        mShowLP.format = PixelFormat.TRANSLUCENT;
        mShowLP.height = 0;
        mShowLP.width = 0;
        mShowLP.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    private void initHideLP() {
        mHideLP = new WindowManager.LayoutParams();
        mHideLP.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;    // 264232
        mHideLP.gravity = Gravity.TOP;
        mHideLP.format = PixelFormat.TRANSLUCENT;
        mHideLP.height = 0;
        mHideLP.width = 0;
        mHideLP.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    private void initView() {
        mWM = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mView = new View(this);
        mView.setOnTouchListener(mTouchListener);
        // The watcher starts in the hide state and is only moved to mShowLP by the probe's layout
        // callback.
        mWM.addView(mView, mHideLP);

        // Probe window one pixel wide and MATCH_PARENT tall; its measured height shows how much
        // vertical space the system gives overlays.
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        layoutParams.gravity = Gravity.TOP;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = 1;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.format = PixelFormat.TRANSPARENT;

        mInput = new View(this);
        mWM.addView(mInput, layoutParams);
        ViewTreeObserver vto = mInput.getViewTreeObserver();
        // A full-height probe view means the status bar is hidden (fullscreen app)
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                // Example: with heightPixels 1920, a probe height of 1920 selects the show branch,
                // while a probe height of 1776 only restarts the timer.
                if (screenHeight == mInput.getHeight()) {
                    // Removing before posting keeps at most one pending stop, so each layout pass
                    // restarts the full 10-second window instead of stacking timers.
                    mHandler.removeCallbacks(mHideStatusbar);
                    mWM.updateViewLayout(mView, mShowLP);
                    mHandler.postDelayed(mHideStatusbar, 10000);
                } else {
                    mHandler.removeCallbacks(mHideStatusbar);
                    mHandler.postDelayed(mHideStatusbar, 10000);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The pending stop is cancelled first so it cannot call stopSelf after destruction; each
        // removal is skipped for anything that was never set.
        if (mHandler != null) {
            mHandler.removeCallbacks(mHideStatusbar);
        }
        if (mWM != null && mView != null) {
            mWM.removeView(mView);
        }
        if (mWM != null && mInput != null) {
            mWM.removeView(mInput);
        }

        super.onDestroy();
    }
}
