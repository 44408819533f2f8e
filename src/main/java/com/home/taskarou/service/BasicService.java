/*
 * Runs the shared service logic that shows gesture trigger overlays, keeps a foreground
 * notification, and watches for touches through invisible system overlays. Subclasses call
 * setVariables first, because it creates the handler, prefs and window manager that every other
 * method reads, and it registers the display listener. Each display change recomputes mOrientation
 * and, after a 500 ms debounce, rebuilds the triggers. createViewAndListener adds a zero-size
 * outside-touch watcher and arms a timer; if the screen is locked when the timer fires, the
 * triggers are torn down and a second overlay waits for a touch to restore them. Static fields
 * carry visibility, orientation and timing state that other classes read.
 */
package com.home.taskarou.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import be.mirenia.hidebar.Device;

import com.velraria.apps.quicksettings.utils.DataConManager;
import com.home.taskarou.common.Common;
import com.home.taskarou.trigger.CornerTrigger;
import com.home.taskarou.trigger.HorizontalTrigger;
import com.lornevia.aiogestures.R;
import com.lornevia.aiogestures.AppContext;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract, so a subclass supplies onBind and the start logic; until setVariables has run, prefs,
 * wm and mHandler are null and most methods here would throw.
 */
public abstract class BasicService extends Service {

    protected SharedPreferences prefs;
    private WindowManager wm;
    protected SharedPreferences.Editor editor;
    protected Handler mHandler;
    protected CornerTrigger mCTrigger;
    protected HorizontalTrigger mHTrigger;
    protected DataConManager mDataConManager;
    private View mViewAlert, mViewError;
    /**
     * isTaskRunning stops createViewAndListener from arming a second timer. shouldUpdate records
     * that the locked-screen path destroyed views, so removeViewsAndRestore knows it must rebuild
     * them.
     */
    private boolean isTaskRunning, shouldUpdate;
    private Device dev;
    private static final String TAG = "BasicService";

    /**
     * mOrientation is written by orientationChanged in degrees (0, 90, 180 or 270) and is static,
     * so it is shared by every instance and readable from outside.
     */
    protected static int currentOrientation;
    protected static int mOrientation;

    /**
     * Read by the notification, trigger and restore paths; when false, updateTrigger returns false
     * and the notification shows the restore text.
     */
    protected static boolean triggerVisible = true;
    protected static boolean from_pause_service = false;
    protected static long recentPressedTime = 0;

    protected static boolean serviceRunning;
    protected static long homePressedTime = 0;

    /**
     * Broadcast actions; putInForeground uses PAUSE_SERVICE or TOGGLE_VIEWS as the target of a tap
     * on the notification.
     */
    protected String DESTROY_VIEWS = "com.lornevia.aiogestures.DESTROY_VIEWS";
    protected String CREATE_VIEWS = "com.lornevia.aiogestures.CREATE_VIEWS";
    protected String TOGGLE_VIEWS = "com.lornevia.aiogestures.MINIMIZE_TRIGGERS";
    protected String PAUSE_SERVICE = "com.lornevia.aiogestures.PAUSE_SERVICE";

    public BasicService() {
    }

    public static boolean isFrom_pause_service() {
        return from_pause_service;
    }

    public static boolean isTriggerVisible() {
        return triggerVisible;
    }

    public static long getRecentPressedTime() {
        return recentPressedTime;
    }

    /**
     * The display listener compares this with uptimeMillis and skips the trigger rebuild for
     * display changes within 1000 ms after it.
     */
    public static void setScreenOnTime(long screenOnTime) {
        BasicService.screenOnTime = screenOnTime;
    }

    /**
     * A 0x0 window with FLAG_WATCH_OUTSIDE_TOUCH gets ACTION_OUTSIDE for touches anywhere else,
     * and FLAG_NOT_FOCUSABLE keeps it from taking input, so mErrorListener can see user activity
     * without blocking it.
     */
    private WindowManager.LayoutParams getErrorLP() {
        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
        mParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.height = 0;
        mParams.width = 0;
        mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        return mParams;
    }

    /**
     * Same settings as getErrorLP but with the system alert window type; the view that uses it
     * ends the locked-screen state on its first touch.
     */
    private WindowManager.LayoutParams getAlertLP() {
        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
        mParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.height = 0;
        mParams.width = 0;
        mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        return mParams;
    }

    /**
     * Order matters: wm and prefs must be assigned before orientationChanged, which reads both. A
     * null handler makes display callbacks arrive on the calling thread's looper.
     */
    protected void setVariables() {
        mHandler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        dev = Device.getInstance();
        dev.initialize(this);
        mDataConManager = new DataConManager(this);
        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        displayManager.registerDisplayListener(mDisplayListener, null);
        orientationChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the single listener registered in setVariables so it does not outlive the
        // service.
        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        displayManager.unregisterDisplayListener(mDisplayListener);
    }

    // Regardless of what the user selected, always calculate the current
    // orientation.
    protected void orientationChanged() {
        Display d = wm.getDefaultDisplay();
        int rotation = d.getRotation();
        // A rotation outside the four constants leaves mOrientation at its previous value.
        switch (rotation) {
            case Surface.ROTATION_0:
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

        // auto_rotation defaults to true and then forces 0, so ROTATION_90 yields 90 only when
        // that preference is off.
        if (prefs.getBoolean("auto_rotation", true))
            mOrientation = 0;
    }

    /**
     * Starts TemporaryService, then moves this service to the foreground 1000 ms later on a Timer
     * thread. Each call creates a new Timer.
     */
    protected void fakeNotification() {
        startService(new Intent(this, TemporaryService.class));

        Timer timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        putInForeground(true);
                    }
                },
                1000
        );
    }

    protected void updateNotification() {
        if (triggerVisible)
            fakeNotification();
        else
            putInForeground(true);
    }

    /**
     * Re-reads prefs and creates only the triggers that are missing; existing ones are not
     * rebuilt. The corner trigger is added only when basic_ui is on, which is its default.
     */
    protected void updateViews() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("stylus_startPref", false) || prefs.getBoolean("touch_startPref", false)) {
            if (mHTrigger == null) {
                mHTrigger = new HorizontalTrigger(this);
                mHTrigger.updateViews();
            }
            if (mCTrigger == null && prefs.getBoolean("basic_ui", true)) {
                mCTrigger = new CornerTrigger(this);
                mCTrigger.updateViews();
            }
        }
    }

    /**
     * triggerVisible is read when the timer fires, 500 ms later, so a change made during that
     * delay decides the branch.
     */
    protected void manageRestoreNotifications() {
        Timer timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (!triggerVisible)
                            putInForeground(true);
                        else
                            fakeNotification();
                    }
                },
                500
        );
    }

    /**
     * Keeps the trigger objects and redraws their views for the new orientation. The corner
     * trigger is destroyed even when basic_ui is off, but it is redrawn only when basic_ui is on.
     */
    protected void recreateTrigger() {
        if ((prefs.getBoolean("stylus_startPref", false) || prefs.getBoolean("touch_startPref", false)) && triggerVisible) {
            if (mHTrigger != null) {
                mHTrigger.destroyViews();
                mHTrigger.updateViews();
            }
            if (mCTrigger != null) {
                mCTrigger.destroyViews();
                if (prefs.getBoolean("basic_ui", true))
                    mCTrigger.updateViews();
            }
        }
    }

    /**
     * Nulling the fields makes updateViews and initializeTriggers create fresh instances later.
     */
    protected void removeTriggers() {
        if (mHTrigger != null) {
            mHTrigger.destroyViews();
            mHTrigger = null;
        }
        if (mCTrigger != null) {
            mCTrigger.destroyViews();
            mCTrigger = null;
        }
    }

    @SuppressWarnings({"deprecation", "ResourceAsColor"})
    @SuppressLint("NewApi")
    protected void putInForeground(boolean foregroundFlag) {
        if (foregroundFlag) {
            Intent mIntent;
            if (from_pause_service)
                mIntent = new Intent(PAUSE_SERVICE);
            else
                mIntent = new Intent(TOGGLE_VIEWS);

            PendingIntent pIntent = PendingIntent.getBroadcast(
                    this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT
            );

            Notification.Builder notificationBuilder = new Notification.Builder(
                    this)
                    .setContentTitle(getString(R.string.app_name))
                    .setShowWhen(false)
                    .setContentIntent(pIntent);

            // The toast and the restore text appear only while the triggers are hidden.
            if (!triggerVisible) {
                AppContext.makeToast(getString(com.lornevia.aiogestures.R.string.service_stopped));
                notificationBuilder.setContentText(getString(com.lornevia.aiogestures.R.string.tap_to_restore_the_service));
            }

            notificationBuilder.setSmallIcon(com.lornevia.aiogestures.R.drawable.ic_stat_note_arrow_left_normal);
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);

            startForeground(777, notificationBuilder.build());
        } else {
            stopForeground(true);
        }
    }

    /**
     * Starts only when triggers or status bar gestures are active and no timer is pending.
     * removeCallbacks before postDelayed keeps exactly one pending run, with its delay taken from
     * Common.getTimeout.
     */
    protected void createViewAndListener() {
        if ((updateTrigger() || updateStatusBar()) && !isTaskRunning) {
            isTaskRunning = true;
            addErrorView();
            mHandler.removeCallbacks(fiveSecondsRunnable);
            mHandler.postDelayed(fiveSecondsRunnable, Common.getTimeout(getBaseContext()));
        }
    }

    /**
     * Cancels the timer and drops both overlays. Views are rebuilt only when the locked-screen
     * path set shouldUpdate, and status bar views come back through NotificationService only while
     * the accessibility service is enabled.
     */
    protected void removeViewsAndRestore() {
        isTaskRunning = false;
        mHandler.removeCallbacks(fiveSecondsRunnable);
        removeErrorView();
        removeAlertView();
        if (shouldUpdate) {
            shouldUpdate = false;
            if (updateTrigger()) {
                if (mHTrigger != null)
                    mHTrigger.updateViews();
                if (mCTrigger != null && prefs.getBoolean("basic_ui", true))
                    mCTrigger.updateViews();
            }
            if (updateStatusBar() && Common.isAccessibilityServiceEnabled())
                startService(new Intent(getBaseContext(), NotificationService.class).setAction("create_views"));
        }
    }

    protected void removeAlertView() {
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

    protected Runnable rotationRunnable = new Runnable() {
        @Override
        public void run() {
            recreateTrigger();
        }
    };

    private DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {

        }

        @Override
        public void onDisplayChanged(int displayId) {
            orientationChanged();
            // Recreate the triggers shortly after the rotation, unless the screen just turned on
            if ((SystemClock.uptimeMillis() - screenOnTime) > 1000) {
                // Debounce: each change cancels the pending rebuild, so changes at t=0 and t=300
                // ms lead to a single recreateTrigger at t=800 ms.
                mHandler.removeCallbacks(rotationRunnable);
                mHandler.postDelayed(rotationRunnable, 500);
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {

        }
    };

    protected static long screenOnTime;

    /**
     * && binds tighter than ||, so softBackOverlay alone makes this true even when
     * status_startPref is off.
     */
    boolean updateStatusBar() {
        return prefs.getBoolean("status_startPref", false) && (prefs.getBoolean("double_tap", false) || Common.singleTapForLollipop(this) || prefs.getBoolean("long_press_top", false) || prefs.getBoolean("navbar_double_tap", false)) || Common.softBackOverlay(this);
    }

    private boolean updateTrigger() {
        return triggerVisible && (prefs.getBoolean("touch_startPref", false) || prefs.getBoolean("stylus_startPref", false));
    }

    /**
     * Adds the view only once; a second call while it is attached does nothing.
     */
    private void addErrorView() {
        if (mViewError == null) {
            mViewError = new View(getBaseContext());
            mViewError.setOnTouchListener(mErrorListener);
            wm.addView(mViewError, getErrorLP());
        }
    }

    private void addAlertView() {
        if (mViewAlert == null) {
            mViewAlert = new View(getBaseContext());
            mViewAlert.setOnTouchListener(mAlertListener);
            wm.addView(mViewAlert, getAlertLP());
        }
    }

    /**
     * Fires after Common.getTimeout. With the screen unlocked it restores everything. With it
     * locked, it sets shouldUpdate, removes the watcher, destroys the trigger views but keeps the
     * objects for a later updateViews, asks NotificationService to destroy its views, and adds the
     * alert view that waits for a touch.
     */
    private Runnable fiveSecondsRunnable = new Runnable() {
        @Override
        public void run() {
            isTaskRunning = false;
            if (!Common.isScreenLocked(getBaseContext()))
                removeViewsAndRestore();
            else {
                shouldUpdate = true;
                removeErrorView();
                if (updateTrigger()) {
                    if (mCTrigger != null)
                        mCTrigger.destroyViews();
                    if (mHTrigger != null)
                        mHTrigger.destroyViews();
                }
                if (updateStatusBar() && Common.isAccessibilityServiceEnabled())
                    startService(new Intent(getBaseContext(), NotificationService.class).setAction("destroy_views"));
                if (updateTrigger() || updateStatusBar())
                    addAlertView();
            }
        }
    };

    /**
     * removeTriggers nulls both fields first, so each call here builds new trigger instances
     * rather than reusing the old ones.
     */
    protected void initializeTriggers() {
        if (prefs.getBoolean("stylus_startPref", false) || prefs.getBoolean("touch_startPref", false)) {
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

    /**
     * Any touch on the alert view restores the triggers. Returning false leaves the event
     * unconsumed.
     */
    private View.OnTouchListener mAlertListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            removeViewsAndRestore();
            return false;
        }
    };

    /**
     * While the screen is locked and the timer is pending, each touch restarts the timer, pushing
     * the teardown back by a full timeout; touches while unlocked do not extend it.
     */
    private View.OnTouchListener mErrorListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (Common.isScreenLocked(getBaseContext()) && isTaskRunning) {
                mHandler.removeCallbacks(fiveSecondsRunnable);
                mHandler.postDelayed(fiveSecondsRunnable, Common.getTimeout(v.getContext()));
            }
            return false;
        }
    };
}
