/*
 * Keeps an invisible 0x0 overlay window whose system UI flags request sticky immersive mode, and
 * switches that window between a focusable and a non-focusable layout to turn immersive behaviour
 * on and off. Key presses on the overlay, system UI visibility changes, screen and unlock
 * broadcasts, and a polling timer all move the window between the two layouts. Later re-entry is
 * scheduled by posting mStartImmersive, which calls startService on this class and so runs
 * onStartCommand again. When the blacklist preference is on, onStartCommand and a 2-second poll
 * compare the top task's package with a blacklist loaded in onCreate. Static flags expose this
 * state to other classes in the package.
 */
package com.home.taskarou.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.torriTra.home.taskarou.util.Utils;
import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InlinedApi")
public class ImmersiveService extends Service {

    /**
     * Package names loaded in onCreate; static so other classes in the package can read it through
     * getReturnedBlacklist.
     */
    private static Set<String> returnedBlacklist;
    /**
     * Set true when immersive was dropped for a blacklisted app, either directly in onStartCommand
     * or 1 s after mStopImmersive, and false whenever the focusable layout is applied.
     */
    private static boolean shouldStartImmersive;
    /**
     * Both are 0x0 windows; notFocusableParams differs only by FLAG_NOT_FOCUSABLE, so only
     * localLayoutParams lets the overlay take focus and receive key events.
     */
    private LayoutParams localLayoutParams, notFocusableParams;
    private Handler mHandler;
    private WindowManager wm;
    private View mView;
    /**
     * True while the focusable layout is meant to be in effect.
     */
    private static boolean serviceRunning;
    private SharedPreferences prefs;
    private Timer timer;
    /**
     * Top package seen last; the poll acts only when the top package differs from this value.
     */
    private String currentPackage;
    /**
     * Records that screen-off cancelled a live poll timer, so that screen-on restarts it.
     */
    private boolean restartTimer;
    private ActivityManager am;
    /**
     * Set by a back press on the overlay and cleared by the next onStartCommand; while set,
     * visibility changes no longer release focus and touches shorten the pending restart to 500
     * ms.
     */
    private boolean backPressed;

    /**
     * Re-applies the focusable layout; the blacklist branch of onStartCommand posts it 1 s after
     * the start.
     */
    private Runnable updateImmersive = new Runnable() {
        @Override
        public void run() {
            if (mView != null) {
                wm.updateViewLayout(mView, localLayoutParams);
            }
        }
        
    };

    /**
     * Every poster removes any pending copy before posting, so only the most recent delay takes
     * effect.
     */
    private Runnable mStartImmersive = new Runnable() {
    
        @Override
        public void run() {
            Intent i = new Intent(getBaseContext(),
            ImmersiveService.class);
            startService(i);
        }
        
    };

    private Runnable backRunnable = new Runnable() {
    
        @Override
        public void run() {
            
            // If neither the accessibility path nor the root shell is available, no back event is
            // sent.
            if (Common.isAccessibilityServiceEnabled()) {
                Utils.execBackButton(getBaseContext());
            } else if (RootContext.isRootShellRunning()) {
                RootContext.keycodeCommand(getBaseContext(), KeyEvent.KEYCODE_BACK);
            }
            
        }
        
    };

    /**
     * Releases focus but leaves the service running; shouldStartImmersive is raised 1 s later, and
     * only if the blacklist preference is still on.
     */
    private Runnable mStopImmersive = new Runnable() {
    
        @Override
        public void run() {
            serviceRunning = false;
    
            if (mView != null && wm != null) {
                wm.updateViewLayout(mView, notFocusableParams);
            }
    
            new Timer().schedule(new TimerTask() {
    
                @Override
                public void run() {
                    if (prefs.getBoolean("enable_immersive_blacklist", false)) {
                        shouldStartImmersive = true;
                    }
    
                }
            }, 1000);
    
        }
    
    };
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
            // Re-enters immersive 3 s after unlock.
            case Intent.ACTION_USER_PRESENT:
                mHandler.removeCallbacks(mStartImmersive);
                mHandler.postDelayed(mStartImmersive, 3000);
                break;
            case Intent.ACTION_SCREEN_ON:
                // A locked screen waits for ACTION_USER_PRESENT instead.
                if (!Common.isScreenLocked(context)) {
                    mHandler.removeCallbacks(mStartImmersive);
                    mHandler.postDelayed(mStartImmersive, 3000);
                }
    
                if (restartTimer) {
                    restartTimer = false;
                    blacklistTimer();
                }
                break;
            // Polling is paused while the screen is off and resumed on screen-on only if a timer
            // was live when the screen went off.
            case Intent.ACTION_SCREEN_OFF:
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                    restartTimer = true;
                } else {
                    restartTimer = false;
                }
                break;
            }
        }
    };

    private OnTouchListener backListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (backPressed) {
                mHandler.removeCallbacks(mStartImmersive);
                mHandler.postDelayed(mStartImmersive, 500);
            }
            // Returning false leaves the touch unconsumed.
            return false;
        }
    };

    private OnKeyListener mKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            
            // Only ACTION_DOWN is handled, so each press triggers one action; returning false
            // leaves the key unconsumed.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                downAction(v.getContext(), keyCode);
            }
            
            return false;
        }
        
    };

    private OnSystemUiVisibilityChangeListener mListener = new OnSystemUiVisibilityChangeListener() {
        
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            
            // This is an exact comparison, so a visibility value with any other flag set does not
            // match. When the bars reappear without a back press, focus is released and immersive
            // is retried after 5 s.
            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE
                    || visibility == View.SYSTEM_UI_FLAG_LOW_PROFILE) {
                if (!backPressed && mView != null) {
                    wm.updateViewLayout(mView, notFocusableParams);
                    mHandler.removeCallbacks(mStartImmersive);
                    mHandler.postDelayed(mStartImmersive, 5000);
                }
            }
            
        }
    };

    static Set<String> getReturnedBlacklist() {
        return returnedBlacklist;
    }

    static boolean shouldStartImmersive() {
        return shouldStartImmersive;
    }

    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        setVariables();
        registerIntentFilter();

        // The stored set is copied, so the add and remove below change only this copy. An empty
        // stored set becomes the single entry "null"; otherwise one fixed package name is always
        // removed.
        returnedBlacklist = new HashSet<String>(prefs.getStringSet(
                "immersive_blacklist_lollipop", new HashSet<String>()));
        if (returnedBlacklist.isEmpty()) {
            returnedBlacklist.add("null");
        } else {
            returnedBlacklist.remove("com.google.android.gsf.login");
        }
        
    }

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceRunning = true;
        backPressed = false;
        final String startAction;
        // Each start cancels any pending restart and any previous poll timer; the blacklist branch
        // may create a new timer.
        mHandler.removeCallbacks(mStartImmersive);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        
        // Restarts posted through mStartImmersive carry no action. An intent with any action skips
        // the blacklist check and forces immersive even over a blacklisted app.
        if (intent != null) {
            startAction = intent.getAction();
        } else {
            startAction = null;
        }
        
        setView();
        
        if (prefs.getBoolean("enable_immersive_blacklist", false)) {

            final String topPackageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
            
            // Example: if com.example.reader is blacklisted and on top during a plain restart, the
            // overlay stays non-focusable, shouldStartImmersive becomes true, and no poll timer is
            // started.
            if (topPackageName != null
                    && returnedBlacklist.contains(topPackageName)
                    && startAction == null) {
                shouldStartImmersive = true;
                serviceRunning = false;
                wm.updateViewLayout(mView, notFocusableParams);
            } else {
                shouldStartImmersive = false;
                serviceRunning = true;
                wm.updateViewLayout(mView, localLayoutParams);
                mHandler.removeCallbacks(updateImmersive);
                mHandler.postDelayed(updateImmersive, 1000);
                blacklistTimer();
            }
            
            // This gives the poll its baseline, so the app already on top does not count as a
            // switch.
            currentPackage = topPackageName;
            
        } else {
            shouldStartImmersive = false;
            serviceRunning = true;
            wm.updateViewLayout(mView, localLayoutParams);
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        serviceRunning = false;
        shouldStartImmersive = false;
        mHandler.removeCallbacks(mStartImmersive);
    
        // Focus is released before the view is removed, and the reference is cleared so later
        // callbacks that check mView do nothing.
        if (mView != null && wm != null) {
            wm.updateViewLayout(mView, notFocusableParams);
            wm.removeView(mView);
            mView = null;
        }
    
        // The receiver may already be unregistered; that exception is logged and ignored.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    
        // With the blacklist preference on, control is handed to TaskarouService with the action
        // "noNotification".
        if (prefs.getBoolean("enable_immersive_blacklist", false)) {
            Intent serviceIntent = new Intent(this, TaskarouService.class);
            serviceIntent.setAction("noNotification");
            startService(serviceIntent);
        }
    
        super.onDestroy();
    }

    private void setVariables() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    
        // FLAG_NOT_TOUCH_MODAL passes touches outside the 0x0 window to the windows behind it, and
        // FLAG_WATCH_OUTSIDE_TOUCH still reports them to the overlay, which is how backListener
        // sees them.
        localLayoutParams = new LayoutParams(0, 0, LayoutParams.TYPE_PRIORITY_PHONE,
                LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.RGBA_8888);

        notFocusableParams = new LayoutParams(0, 0,
                LayoutParams.TYPE_PRIORITY_PHONE,
                LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
    
        mHandler = new Handler();
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mView = new View(this);
    
        mView.setOnTouchListener(backListener);
        // The overlay is added without focus; only onStartCommand or updateImmersive makes it
        // focusable.
        wm.addView(mView, notFocusableParams);
    }

    /**
     * An existing timer is reused; otherwise a new one polls every 2 s after an initial 2 s delay.
     * pollTimer is captured so that the cleanup posted to the handler clears the field only if it
     * still holds this timer and not one made by a later start.
     */
    private void blacklistTimer() {
    
        if (timer == null) {
            timer = new Timer();
        }
        final Timer pollTimer = timer;

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                String topPackageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();

                // Example: if the top package changes from the launcher to a blacklisted app,
                // mStopImmersive is posted, this task cancels itself, and the timer is cleared on
                // the handler thread. A switch to an app that is not blacklisted only updates
                // currentPackage.
                if (!topPackageName.equals(currentPackage)) {
                    if (returnedBlacklist.contains(topPackageName)) {
                        mHandler.post(mStopImmersive);
                        cancel();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (timer == pollTimer) {
                                    timer.cancel();
                                    timer = null;
                                }
                            }
                        });
                    }

                    currentPackage = topPackageName;
                }
            }
        }, 2000, 2000);

    }

    private void setView() {
    
        // The preference defaults to true, which leaves out FULLSCREEN so the status bar stays
        // visible; false adds FULLSCREEN to hide it as well.
        if (prefs.getBoolean("immersive_statusbar", true)) {
            mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        mView.setOnKeyListener(mKeyListener);
        mView.setOnSystemUiVisibilityChangeListener(mListener);
    
    }

    private void registerIntentFilter() {
        try {
            // Unregistering first avoids a duplicate registration when this runs again; if the
            // receiver is not registered, the exception is logged and ignored.
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, intentFilter);
    }

    private void downAction(Context context, int keyCode) {
    
        // All other keys are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            forBack();
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            forSearch();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            forMenu();
        }
     
    }

    private void forMenu() {
    
        // Focus is released so that the injected key reaches the app underneath. With a root
        // shell, menu is injected after 400 ms and immersive returns after 3 s; without one,
        // nothing is injected and immersive returns after 4 s.
        if (mView != null && wm != null) {
            wm.updateViewLayout(mView, notFocusableParams);
        }

        if (RootContext.isRootShellRunning()) {
            new Timer().schedule(new TimerTask() {
            
                @Override
                public void run() {
                    RootContext.keycodeCommand(getBaseContext(), KeyEvent.KEYCODE_MENU);
                }
            }, 400);
            mHandler.removeCallbacks(mStartImmersive);
            mHandler.postDelayed(mStartImmersive, 3000);
        } else {
            wm.updateViewLayout(mView, notFocusableParams);
            mHandler.removeCallbacks(mStartImmersive);
            mHandler.postDelayed(mStartImmersive, 4000);
        }

    }

    private void forSearch() {
        // The search key is injected through the root shell 400 ms later, after focus has been
        // released and the service has stopped itself.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                RootContext.keycodeCommand(getBaseContext(), KeyEvent.KEYCODE_SEARCH);
            }
        }, 400);
        wm.updateViewLayout(mView, notFocusableParams);
        stopSelf();
        if (prefs.getBoolean("show_toast", true)) {
            AppContext.makeToast(getString(R.string.stopping_immersive_mode_));
        }
    }

    private void forBack() {
        
        // backPressed is set only when the view still exists.
        if (mView != null && wm != null) {
            wm.updateViewLayout(mView, notFocusableParams);
            backPressed = true;
        }
    
        // With no way to inject back, the service stops itself. Otherwise back is injected after
        // 300 ms and immersive returns after 6 s, or after 500 ms if the overlay sees a touch
        // first.
        if (!Common.isAccessibilityServiceEnabled() && !RootContext.isRootShellRunning()) {
            wm.updateViewLayout(mView, notFocusableParams);
            stopSelf();
            if (prefs.getBoolean("show_toast", true)) {
                AppContext.makeToast(getString(R.string.stopping_immersive_mode_));
            }
        } else {
            mHandler.removeCallbacks(backRunnable);
            mHandler.postDelayed(backRunnable, 300);
            mHandler.removeCallbacks(mStartImmersive);
            mHandler.postDelayed(mStartImmersive, 6000);
        }

    }

}
