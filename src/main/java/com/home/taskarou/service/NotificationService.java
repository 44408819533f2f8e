/*
 * Runs as an accessibility service that turns hardware key presses into configured short-press and
 * long-press actions, and that adds or removes overlay windows used to detect taps and gestures.
 * onServiceConnected must run first: it loads preferences, the handler and the window and activity
 * managers, chooses whether key events are filtered, builds the overlays and creates the shared
 * actionRunnable. Later, onStartCommand acts on command intents, and onKeyEvent passes each key
 * through several gates before it schedules an action on mHandler. Most state (prefs, override
 * flags, overlay views, layout params, current and previous package) is inherited and shared
 * between these paths.
 */
package com.home.taskarou.service;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.home.taskarou.common.Common;
import com.home.taskarou.ConstantValues;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.trigger.ActionRunnable;
import com.lornevia.aiogestures.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Every field used here but not declared here (prefs, editor, mHandler, wm, am, the override
 * flags, the overlay views and actionRunnable) is inherited from NotificationEvents.
 */
@SuppressLint("NewApi")
public class NotificationService extends NotificationEvents {
    private static final String TAG = "NotificationService";

    /**
     * Reports the static needKeys flag, which needPhysicalKeys sets to true and noPhysicalKeys
     * sets to false each time they replace the service info.
     */
    public static boolean isNeedKeys() {
        return needKeys;
    }

    /**
     * Uptime in milliseconds taken when onServiceConnected last ran.
     */
    private static long serviceConnectedTime;
    /**
     * While true, a short press of the focus key runs no action.
     */
    protected boolean cameraPressed;
    /**
     * Set on every key down that gets past the gates in onKeyEvent and cleared on the up. If a
     * pause starts while a key is held, the next event is consumed once so the system never gets
     * an up whose down it did not see.
     */
    private boolean downRecord;
    // True while the current down event is an auto-repeat of a key already held.
    private boolean keyRepeating;

    /**
     * While paused, onKeyEvent passes keys to the system, apart from the one event that closes a
     * press begun before the pause.
     */
    public static void setPauseService(boolean pauseService) {
        NotificationService.pauseService = pauseService;
    }


    /**
     * A null intent is skipped. The global-action constants are checked first, then the string
     * commands; the two checks are independent, and both run for each intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ConstantValues.ACTION_BACK.equals(action)) {
                performGlobalAction(GLOBAL_ACTION_BACK);
            } else if (ConstantValues.ACTION_HOME.equals(action)) {
                performGlobalAction(GLOBAL_ACTION_HOME);
            } else if (ConstantValues.ACTION_RECENTS.equals(action)) {
                performGlobalAction(GLOBAL_ACTION_RECENTS);
            } else if (ConstantValues.ACTION_OPEN_NOTIFICATIONS.equals(action)) {
                performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
            } else if (ConstantValues.ACTION_QUICK_SETTINGS.equals(action)) {
                performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
            } else if (ConstantValues.ACTION_POWER_MENU.equals(action)) {
                performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
            } else if (ConstantValues.ACTION_SPLIT_SCREEN.equals(action)) {
                performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
            }

            // A switch on a null String throws, so this check is required even though the equals
            // calls above accept null.
            if (action != null) {
                switch (action) {
                    case "need_key":
                        needPhysicalKeys();
                        break;
                    case "no_key":
                        noPhysicalKeys();
                        break;
                    case "create_views":
                        createViews();
                        break;
                    case "destroy_views":
                        destroyViews();
                        break;
                    case "touch_thread":
                        touchThread();
                        break;
                    case "update_dot":
                        // "update_dot" reloads preferences and override flags before it rebuilds
                        // the overlays, so the new views use the new settings.
                        updateVariables();
                        createViews();
                        break;
                }
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reloads the default preferences, recomputes every override flag, registers the screen-on
     * receiver again and reads the custom key codes, stored as decimal strings. A missing set
     * becomes empty.
     */
    private void updateVariables() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        whetherToOverrideKey();
        registerIntentFilter();
        custom_key_set = prefs.getStringSet("custom_key_set", new HashSet<>());
    }

    /**
     * A key is overridden only when a single-press intent is stored for it and its show_ flag is
     * on. The show_ defaults depend on the navigation bar. For home, recents, menu and back the
     * flag defaults to on only when there is no bar. For volume and brightness it defaults to on
     * only when there is one. For camera, focus, search and call it defaults to off. Example: on a
     * device with a bar, HOME_SINGLE_intent set and no show_home stored, the default is !true, so
     * overrideHome is false.
     */
    private void whetherToOverrideKey() {
        boolean navBar = Common.hasNavigationBar(this);

        overrideHome = prefs.getString("HOME_SINGLE_intent", null) != null &&
                prefs.getBoolean("show_home", !navBar);
        overrideRecents = prefs.getString("RECENTS_SINGLE_intent", null) != null &&
                prefs.getBoolean("show_recents", !navBar);
        overrideMenu = prefs.getString("MENU_SINGLE_intent", null) != null &&
                prefs.getBoolean("show_menu", !navBar);
        overrideBack = prefs.getString("BACK_SINGLE_intent", null) != null &&
                prefs.getBoolean("show_back", !navBar);


        overrideUp = prefs.getString("UP_SINGLE_intent", null) != null &&
                prefs.getBoolean("show_up", navBar);
        overrideDown = prefs.getString("DOWN_SINGLE_intent", null) != null &&
                prefs.getBoolean("show_down", navBar);

        overrideBrightUp = prefs.getString("BRIGHT_UP_SINGLE_intent", null) != null &&
                prefs.getBoolean("show_bright_up", navBar);
        overrideBrightDown = prefs.getString("BRIGHT_DOWN_SINGLE_intent", null) != null &&
                prefs.getBoolean("show_bright_down", navBar);

        overrideCamera = prefs.getString("CAMERA_SINGLE_intent", null) != null &&
                prefs.getBoolean("show_camera", false);
        overrideFocus = prefs.getString("FOCUS_SINGLE_intent", null) != null &&
                prefs.getBoolean("show_focus", false);
        overrideSearch = prefs.getString("SEARCH_SINGLE_intent", null) != null &&
                prefs.getBoolean("show_search", false);
        overrideCall = prefs.getString("CALL_SINGLE_intent", null) != null &&
                prefs.getBoolean("show_call", false);
    }


    /**
     * Returning true consumes the event. Calling super hands it back to the system unchanged.
     */
    @SuppressLint("NewApi")
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // While the screen is pinned, every key goes to the system. API 23 and later read the lock
        // task state; older releases use the older boolean call.
        if (Build.VERSION.SDK_INT >= 23) {
            if (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED) {
                return super.onKeyEvent(event);
            }
        } else {
            if (am.isInLockTaskMode()) {
                return super.onKeyEvent(event);
            }

        }
        // hard_startPref is the master switch; while it is off, keys go through untouched.
        if (!prefs.getBoolean("hard_startPref", false)) {
            return super.onKeyEvent(event);
        }

        // A paused service consumes exactly one event after a recorded down, and clears downRecord
        // so the following events pass through.
        if (pauseService) {
            if (!downRecord)
                return super.onKeyEvent(event);
            else {
                downRecord = false;
                return true;
            }
        } else if (!TaskarouService.isServiceRunning()) {
            return super.onKeyEvent(event);
        }


        // When the foreground package is in the camera package list and any camera or volume
        // override is on, these three keys go straight to the system. A null current package or an
        // empty list never matches.
        if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            List<String> mList = Common.getCameraPagkageList(this);
            boolean inList = (currentPackage != null && !mList.isEmpty() && mList.contains(currentPackage));
            if (inList && (overrideCamera || overrideUp || overrideDown)) {
                return super.onKeyEvent(event);
            }
        }


        switch (action) {
            case KeyEvent.ACTION_DOWN:
                // Auto-repeats of a held key keep the first down time and post no long action.
                keyRepeating = event.getRepeatCount() > 0;
                if (!keyRepeating)
                    keyDownTime = event.getEventTime();
                // Recorded after the camera check, so keys left to a camera app never set it.
                downRecord = true;

                // The first matching key wins. A custom code that equals an overridden built-in
                // key is therefore handled by the built-in branch. Each overridden down is
                // consumed, and its long action is scheduled.
                if (keyCode == KeyEvent.KEYCODE_HOME && overrideHome) {
                    forLongPress("HOME_LONG");
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_APP_SWITCH && overrideRecents) {
                    forLongPress("RECENTS_LONG");
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_MENU && overrideMenu) {
                    forLongPress("MENU_LONG");
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_BACK && overrideBack) {
                    forLongPress("BACK_LONG");
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && overrideUp) {
                    forLongPress("UP_LONG");
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && overrideDown) {
                    forLongPress("DOWN_LONG");
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_UP && overrideBrightUp) {
                    forLongPress("BRIGHT_UP_LONG");
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_DOWN && overrideBrightDown) {
                    forLongPress("BRIGHT_DOWN_LONG");
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_CAMERA && overrideCamera) {
                    forLongPress("CAMERA_LONG");
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_FOCUS && overrideFocus) {
                    forLongPress("FOCUS_LONG");
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_SEARCH && overrideSearch) {
                    forLongPress("SEARCH_LONG");
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_CALL && overrideCall) {
                    forLongPress("CALL_LONG");
                    return true;
                } else if (overrideCustomKeys(keyCode)) {
                    return true;
                }
                break;

            // Example with the default 400 ms threshold: a down at 1000 and an up at 1250 give 250
            // < 400, so the pending long action is removed and the short action is posted. An up
            // at 1500 gives 500, so no short action runs; the long action was posted with the same
            // 400 ms delay and may already have run.
            case KeyEvent.ACTION_UP:
                downRecord = false;
                if ((event.getEventTime() - keyDownTime) < prefs.getInt("long_press_for_button",
                        400)) {
                    // This removes the delayed long-press post, so a quick tap never runs both
                    // actions.
                    mHandler.removeCallbacks(actionRunnable);


                    if (keyCode == KeyEvent.KEYCODE_HOME && overrideHome) {
                        forShortPress("HOME_SINGLE");

                    } else if (keyCode == KeyEvent.KEYCODE_APP_SWITCH && overrideRecents) {
                        forShortPress("RECENTS_SINGLE");

                    } else if (keyCode == KeyEvent.KEYCODE_MENU && overrideMenu) {
                        forShortPress("MENU_SINGLE");

                    } else if (keyCode == KeyEvent.KEYCODE_BACK && overrideBack) {
                        forShortPress("BACK_SINGLE");

                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && overrideUp) {
                        forShortPress("UP_SINGLE");

                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && overrideDown) {
                        forShortPress("DOWN_SINGLE");

                    } else if (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_UP &&
                            overrideBrightUp) {
                        forShortPress("BRIGHT_UP_SINGLE");

                    } else if (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_DOWN &&
                            overrideBrightDown) {
                        forShortPress("BRIGHT_DOWN_SINGLE");

                    } else if (keyCode == KeyEvent.KEYCODE_CAMERA &&
                            overrideCamera) {
                        forShortPress("CAMERA_SINGLE");

                    } else if (keyCode == KeyEvent.KEYCODE_FOCUS && overrideFocus) {
                        if (!cameraPressed) {
                            forShortPress("FOCUS_SINGLE");
                        }

                    } else if (keyCode == KeyEvent.KEYCODE_SEARCH && overrideSearch) {
                        forShortPress("SEARCH_SINGLE");

                    } else if (keyCode == KeyEvent.KEYCODE_CALL && overrideCall) {
                        forShortPress("CALL_SINGLE");

                    } else if (overrideCustomKeys(keyCode)) {
                        // For custom keys the location is the numeric code, so code 100 yields
                        // "100_SINGLE". This matches the "100_SINGLE_intent" key that
                        // overrideCustomKeys checks.
                        forShortPress(keyCode + "_SINGLE");
                    }
                }

                // The matching down was consumed, so the up is consumed as well, whether the press
                // was short or long, and the system gets neither half of the press.
                if ((keyCode == KeyEvent.KEYCODE_HOME && overrideHome) ||
                        (keyCode == KeyEvent.KEYCODE_APP_SWITCH && overrideRecents) ||
                        (keyCode == KeyEvent.KEYCODE_MENU && overrideMenu) ||
                        (keyCode == KeyEvent.KEYCODE_BACK && overrideBack) ||
                        (keyCode == KeyEvent.KEYCODE_VOLUME_UP && overrideUp) ||
                        (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && overrideDown) ||
                        (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_UP && overrideBrightUp) ||
                        (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_DOWN && overrideBrightDown) ||
                        (keyCode == KeyEvent.KEYCODE_CAMERA && overrideCamera) ||
                        (keyCode == KeyEvent.KEYCODE_FOCUS && overrideFocus) ||
                        (keyCode == KeyEvent.KEYCODE_SEARCH && overrideSearch) ||
                        (keyCode == KeyEvent.KEYCODE_CALL && overrideCall) ||
                        overrideCustomKeys(keyCode)) {
                    return true;
                }
                break;

        }
        return super.onKeyEvent(event);

    }

    /**
     * True only when the key code, as a decimal string, is in custom_key_set and a
     * "<code>_SINGLE_intent" preference exists. Example: code 100 needs "100" in the set and
     * "100_SINGLE_intent" stored.
     */
    private boolean overrideCustomKeys(int keyCode) {
        return custom_key_set.
                contains(Integer.toString(keyCode)) && prefs.getString(keyCode + "_SINGLE_intent", null) != null;
    }

    /**
     * Auto-repeat downs return early, so holding a key posts one delayed action instead of one per
     * repeat. The action runs after long_press_for_button ms (default 400) unless the up removes
     * it first. It passes 1 as the last argument, where forShortPress passes 0.
     */
    private void forLongPress(String location) {
        if (keyRepeating)
            return;
        this.location = location;
        actionRunnable.setData(this.location, false, 1);
        mHandler.postDelayed(actionRunnable, prefs.getInt("long_press_for_button",
                400));
    }

    /**
     * Posts at once with no delay. Both press helpers share one actionRunnable, so each setData
     * replaces the data a pending post will use.
     */
    private void forShortPress(String location) {
        this.location = location;
        actionRunnable.setData(this.location, false, 0);
        mHandler.post(actionRunnable);
    }


    /**
     * setVariables runs first because every later step reads prefs, mHandler or wm. Key filtering
     * is asked for when hard_startPref or the one-shot enable_key_once is set. needPhysicalKeys
     * clears enable_key_once, so without hard_startPref the next connection drops key filtering.
     */
    @Override
    protected void onServiceConnected() {
        Common.hasOverlayPermission(this);

        setVariables();


        if (prefs.getBoolean("hard_startPref", false)
                || prefs.getBoolean("enable_key_once", false)) {
            needPhysicalKeys();

        } else {
            noPhysicalKeys();
        }


        updateVariables();
        createViews();
        // Created after createViews. The overlay touch listeners read actionRunnable only when a
        // touch arrives, not when they are attached.
        actionRunnable = new ActionRunnable(this);

        //runnable to check the service after 60 sec
        mHandler.removeCallbacks(startServiceRunnable);
        // The old post is removed first so a reconnect leaves only one pending check.
        mHandler.postDelayed(startServiceRunnable, 60000);

        addSoftKeysArray();

        Common.setAccessibilityEnabled(true);
        // Both package fields start out as this app's own package name until window events update
        // them.
        currentPackage = "com.lornevia.aiogestures";
        previousPackage = "com.lornevia.aiogestures";
        serviceConnectedTime = SystemClock.uptimeMillis();

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

    }

    //adding default softkey labels list
    private void addSoftKeysArray() {
        List<String> homeTranslationArray = Arrays.asList(getResources()
                .getStringArray(R.array.homeTranslationArray));
        defaultHomeText = new HashSet<>(homeTranslationArray);
        List<String> backTranslationArray = Arrays.asList(getResources()
                .getStringArray(R.array.backTranslationArray));
        defaultBackText = new HashSet<>(backTranslationArray);
        List<String> overviewTranslationArray = Arrays.asList(getResources()
                .getStringArray(R.array.overviewTranslationArray));
        defaultOverviewText = new HashSet<>(overviewTranslationArray);
    }

    //setting service info if physical keys are not required
    private void noPhysicalKeys() {
        needKeys = false;
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.eventTypes |= AccessibilityEvent.TYPE_VIEW_CLICKED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.DEFAULT |
                AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS |
                AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS |
                AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        if (Build.VERSION.SDK_INT >= 22) info.eventTypes |= AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        setServiceInfo(info);
    }

    //setting service info if physical keys are required
    private void needPhysicalKeys() {
        if (editor == null) editor = prefs.edit();
        editor.putBoolean("enable_key_once", false).commit();
        needKeys = true;
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.DEFAULT |
                AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS |
                AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS |
                AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS |
                AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        info.eventTypes |= AccessibilityEvent.TYPE_VIEW_CLICKED;
        info.eventTypes |= AccessibilityEvent.TYPE_VIEW_LONG_CLICKED;
        info.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        if (Build.VERSION.SDK_INT >= 22) info.eventTypes |= AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        setServiceInfo(info);

    }


    //setting basic variables
    private void setVariables() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        mHandler = new Handler();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        backBlockParam();
        notTouchable();
        canBeTouched();

    }


    @Override
    public void onInterrupt() {
    }


    /**
     * Unregistering throws IllegalArgumentException if the receiver was never registered, for
     * example when the service never connected. That exception is caught. mHandler is null in the
     * same case, hence the check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Common.setAccessibilityEnabled(false);
        destroyViews();
        // unregister receiver
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (mHandler != null)
            try {
                mHandler.removeCallbacks(startServiceRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    //runnable to start the service if it's not running, or to request root if the root shell is down
    private Runnable startServiceRunnable = new Runnable() {
        @Override
        public void run() {
            if (!TaskarouService.isServiceRunning()) {
                Intent startIntent = new Intent(getBaseContext(), TaskarouService.class);
                startService(startIntent);
            } else if (!RootContext.isRootShellRunning()) {
                Intent startIntent = new Intent(getBaseContext(), TaskarouService.class);
                startIntent.setAction("acquireRoot");
                startService(startIntent);
            }
        }
    };

    //method to register broadcast receiver ACTION_SCREEN_ON to handle various cases
    private void registerIntentFilter() {
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mReceiver, filter);
    }

    //receiver to handle screen on
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When shouldRemoveBackBlock is set, screen-on switches the error overlay back to the
            // non-touchable layout and clears the flag. It then starts TaskarouService if it has
            // stopped and marks the previous package as unknown.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (shouldRemoveBackBlock) {
                    if (mViewError != null) {
                        wm.updateViewLayout(mViewError, dotNotTouchable);
                    }
                    shouldRemoveBackBlock = false;
                }
                Intent tasarouIntent = new Intent(context, TaskarouService.class);
                if (!TaskarouService.isServiceRunning()) {
                    startService(tasarouIntent);
                }
                previousPackage = "unknown";
            }
        }
    };

    /**
     * Each view is removed from the window manager and set to null, so the add methods build fresh
     * views. The null checks let this run any number of times.
     */
    private void destroyViews() {
        if (mViewError != null) {
            wm.removeView(mViewError);
            mViewError = null;
        }
        if (mNavBarView != null) {
            wm.removeView(mNavBarView);
            mNavBarView = null;
        }
        if (accessibilityView != null) {
            wm.removeView(accessibilityView);
            accessibilityView = null;
        }
        if (mViewAlert != null) {
            wm.removeView(mViewAlert);
            mViewAlert = null;
        }
        if (mViewAlertLandscape != null) {
            wm.removeView(mViewAlertLandscape);
            mViewAlertLandscape = null;
        }
    }

    /**
     * Recreates the overlay views that the enabled gesture preferences need
     */
    private void createViews() {
        if (wm == null) {
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        // Without overlay permission, existing overlays are removed and no new ones are added.
        if (!Common.hasOverlayPermission(this)) {
            destroyViews();
            return;
        }

        // Every overlay is torn down before the preferences are read, so the result depends only
        // on the current settings.
        destroyViews();

        boolean statusPref = prefs.getBoolean("status_startPref", false);
        boolean doubleTap = prefs.getBoolean("double_tap", false);
        boolean longPressTop =
                Common.singleTapForLollipop(this) || prefs.getBoolean("long_press_top", false);
        // The home overlay needs API 23 (M) or later; navbar double tap needs API 22
        // (LOLLIPOP_MR1).
        boolean hideAfterHome = prefs.getBoolean("hide_after_home", false) && Build
                .VERSION.SDK_INT >= Build.VERSION_CODES.M;
        boolean lockscreenTap = prefs.getBoolean("lockscreen_tap", false);
        boolean navbarDoubleTap = prefs.getBoolean("navbar_double_tap", false)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
        // At most one branch runs, and addErrorView also returns early when the view exists, so
        // there is never more than one error overlay.
        if (statusPref && doubleTap) {
            addErrorView();
        } else if (statusPref && longPressTop) {
            addErrorView();
        } else if (statusPref && lockscreenTap) {
            addErrorView();
        } else if (statusPref && navbarDoubleTap) {
            addErrorView();
        } else if (Common.softBackOverlay(this)) {
            addErrorView();
        }

        if (hideAfterHome) {
            addHideAfterHomeView();
        }

        // The navbar double-tap gesture needs both alert strips and the full navbar view.
        if (statusPref && navbarDoubleTap &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            addAlertView();
            addImmersiveSwipeView();
        }
    }

    /**
     * If the view already exists it is removed and added again with fresh params, and the touch
     * listener is not rebuilt. Each touch is consumed.
     */
    private void addImmersiveSwipeView() {
        if (wm == null) {
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        Log.d(TAG, Integer.toString(Common.getNavbarHeight(this)));
        if (accessibilityView != null) {
            wm.removeView(accessibilityView);
            wm.addView(accessibilityView, getNavbarUntouchable());
            return;

        }
        accessibilityView = new View(this);
        accessibilityView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, Integer.toString(event.getAction()));
                // An up fires NAVBAR_DOUBLE_TAP only when more than 400 ms have passed since the
                // alert strip was last tapped. Example: tap at 5000 and up at 5300 gives 300, so
                // nothing runs; up at 5600 gives 600, so the action fires.
                if (event.getAction() == MotionEvent.ACTION_UP && (SystemClock.uptimeMillis() -
                        alertTappedTime > 400)) {
                    actionRunnable.setData("NAVBAR_DOUBLE_TAP", true, 0);
                    mHandler.post(actionRunnable);
                }
                return true;
            }
        });
        if (accessibilityView.getWindowToken() != null) {
            wm.removeView(accessibilityView);
        }
        wm.addView(accessibilityView, getNavbarUntouchable());
    }

    /**
     * A zero-width, full-height, non-touchable strip at the top, used for portrait.
     */
    private WindowManager.LayoutParams getHeightParam() {

        WindowManager.LayoutParams parameterInfo = new WindowManager.LayoutParams();

        //the width when this view is invisible
        parameterInfo.width = 0;
        //the height of this view
        parameterInfo.height = WindowManager.LayoutParams.MATCH_PARENT;

        parameterInfo.gravity = Gravity.TOP;

        parameterInfo.format = PixelFormat.TRANSLUCENT;

        // This makes the window overlay on top of all
        parameterInfo.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        parameterInfo.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        return parameterInfo;
    }

    /**
     * A full-width, zero-height, non-touchable strip at the top, used for landscape.
     */
    private WindowManager.LayoutParams getWidthParam() {

        WindowManager.LayoutParams parameterInfo = new WindowManager.LayoutParams();

        //the width of this view
        parameterInfo.width = WindowManager.LayoutParams.MATCH_PARENT;
        //the height when this view is invisible
        parameterInfo.height = 0;

        parameterInfo.gravity = Gravity.TOP;

        parameterInfo.format = PixelFormat.TRANSLUCENT;

        // This makes the window overlay on top of all
        parameterInfo.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        parameterInfo.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        return parameterInfo;
    }


    /**
     * Only the portrait view records tap times for the navbar double-tap check; the landscape view
     * has no listener. Each view is added only if it is null.
     */
    private void addAlertView() {
        //FYI: we need 2 views in case the device is in landscape mode
        if (mViewAlert == null) {
            mViewAlert = new View(this);
            mViewAlert.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the touch unconsumed, so it still reaches anything
                    // below the strip.
                    alertTappedTime = SystemClock.uptimeMillis(); //saving screen tap time
                    Log.d(TAG, Long.toString(alertTappedTime));
                    return false;
                }
            });
            if (wm == null) {
                wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            }

            //HEIGHT PARAM, for hiding the alert to have an effect in portrait mode
            wm.addView(mViewAlert, getHeightParam());
        }
        if (mViewAlertLandscape == null) {
            mViewAlertLandscape = new View(this);
            if (wm == null) {
                wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            }

            //Width PARAM, for hiding the alert to have an effect in landscape mode
            wm.addView(mViewAlertLandscape, getWidthParam());
        }
    }

    /**
     * Added at most once. dotNotTouchable is built on demand if setVariables has not filled it
     * yet.
     */
    private void addErrorView() {
        if (mViewError == null) {
            mViewError = new View(this);
            mViewError.setOnTouchListener(mErrorListener);
            mViewError.setOnKeyListener(backKeyListener);
            if (dotNotTouchable == null) {
                notTouchable();
            }
            if (wm == null) {
                wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            }
            wm.addView(mViewError, dotNotTouchable);
        }
    }

    /**
     * The first ACTION_DOWN sets homeViewTouched and switches the view to a fresh not-focusable
     * layout. Later downs change nothing until homeViewTouched is cleared. Touches are never
     * consumed.
     */
    private void addHideAfterHomeView() {
        if (mNavBarView == null) {
            mNavBarView = new View(this);
            mNavBarView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Log.d(TAG, "addHideAfterHomeView");
                        if (!homeViewTouched) {
                            homeViewTouched = true;
                            if (mNavBarView != null) {
                                wm.updateViewLayout(mNavBarView, getNotFocusableLayout());
                            }
                        }
                    }

                    return false;
                }
            });

            if (wm == null) {
                wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            }

            wm.addView(mNavBarView, getNotFocusableLayout());
        }
    }
}
