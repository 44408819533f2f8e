package com.torriTra.home.taskarou.service;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import be.mirenia.hidebar.Device;

import com.google.android.marvin.talkback.CursorController;
import com.melnykov.fab.R;
import com.torriTra.home.taskarou.Common;
import com.torriTra.home.taskarou.ConstantValues;
import com.torriTra.home.taskarou.trigger.ActionRunnable;
import com.lornevia.aiogestures.TemporaryStorage;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Class entry point and back end of the service.
 * <p/>
 * The whole accessibility / root loading is here
 */

@SuppressLint("NewApi")
public class NotificationService extends NotificationEvents {

    public static final String ACTION_STATUSBAR_OPEN = "com.lge.statusbar.expanded";

    /**
     * Only needPhysicalKeys sets this to true, and only on API 18 and above. noPhysicalKeys sets
     * it back to false.
     */
    public static boolean isNeedKeys() {
        return needKeys;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ConstantValues.ACTION_BACK.equals(action))
                performGlobalAction(GLOBAL_ACTION_BACK);
            else if (ConstantValues.ACTION_HOME.equals(action))
                performGlobalAction(GLOBAL_ACTION_HOME);
            else if (ConstantValues.ACTION_RECENTS.equals(action))
                performGlobalAction(GLOBAL_ACTION_RECENTS);
            else if (ConstantValues.ACTION_OPEN_NOTIFICATIONS.equals(action))
                performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
            else if (ConstantValues.ACTION_QUICK_SETTINGS.equals(action))
                performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
            else if (ConstantValues.ACTION_POWER_MENU.equals(action))
                performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
            else if (action.equals("need_key"))
                //to make accessibility ask for physical keys
                needPhysicalKeys();
            else if (action.endsWith("create_views"))
                createViews();
            else if (action.endsWith("destroy_views"))
                destroyViews();
            else if (action.equals("update_dot")) {
                // Preferences are re-read before the dot is rebuilt, so createViews sees the new
                // values. updateVariables also calls registerIntentFilter again.
                updateVariables();
                createViews();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_STATUS_BAR_EXPANDED = "com.android.systemui.statusbar.EXPANDED";

    // True while the current down event is an auto-repeat of a key already held.
    private boolean keyRepeating;

    private void updateVariables() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        window_state = prefs.getBoolean("status_startPref", false);

        // This is true when any preference, under any key, has this value.
        status_bar = prefs.getAll().containsValue("isApp_NOTIFICATIONPANEL");

        // This stays null when the preference has never been saved.
        popupSet = prefs.getStringSet("popup_blacklist", null);

        appName = getString(R.string.app_name);

        // This must follow the prefs assignment above, because every override flag is read from
        // it.
        whetherToOverrideKey();

        registerIntentFilter();

        // Defaults to an empty set, so overrideCustomKeys can call contains without a null check
        // when nothing is stored.
        custom_key_set = prefs.getStringSet("custom_key_set", new HashSet<String>());


    }

    /**
     * Set up which keys to override and which to ignore.
     */

    private void whetherToOverrideKey() {
        // A key is overridden only when a SINGLE intent is stored for it and its show_ flag is on.
        // Without a nav bar, home, recents and back default to on. With a nav bar, volume up and
        // down default to on. The other keys default to off.
        boolean hasNavBar = Common.hasNavigationBar(this);


        boolean longHome = prefs.getString("HOME_SINGLE_intent", null) != null;
        boolean hideHome = prefs.getBoolean("show_home", !hasNavBar);
        overrideHome = longHome && hideHome;

        boolean longRecents = prefs.getString("RECENTS_SINGLE_intent", null) != null;
        boolean hideRecents = prefs.getBoolean("show_recents", !hasNavBar);
        overrideRecents = longRecents && hideRecents;

        boolean longMenu = prefs.getString("MENU_SINGLE_intent", null) != null;
        boolean hideMenu = prefs.getBoolean("show_menu", false);
        overrideMenu = longMenu && hideMenu;

        boolean longBack = prefs.getString("BACK_SINGLE_intent", null) != null;
        boolean hideBack = prefs.getBoolean("show_back", !hasNavBar);
        overrideBack = longBack && hideBack;

        boolean longUp = prefs.getString("UP_SINGLE_intent", null) != null;
        boolean hideUp = prefs.getBoolean("show_up", hasNavBar);
        overrideUp = longUp && hideUp;

        boolean longDown = prefs.getString("DOWN_SINGLE_intent", null) != null;
        boolean hideDown = prefs.getBoolean("show_down", hasNavBar);
        overrideDown = longDown && hideDown;

        boolean longCam = prefs.getString("CAMERA_SINGLE_intent", null) != null;
        boolean hideCam = prefs.getBoolean("show_camera", false);
        overrideCamera = longCam && hideCam;

        boolean longFocus = prefs.getString("FOCUS_SINGLE_intent", null) != null;
        boolean hideFocus = prefs.getBoolean("show_focus", false);
        overrideFocus = longFocus && hideFocus;

        boolean longSearch = prefs.getString("SEARCH_SINGLE_intent", null) != null;
        boolean hideSearch = prefs.getBoolean("show_search", false);
        overrideSearch = longSearch && hideSearch;

        boolean longCall = prefs.getString("CALL_SINGLE_intent", null) != null;
        boolean hideCall = prefs.getBoolean("show_call", false);
        overrideCall = longCall && hideCall;

        // This depends only on the two show flags, not on whether any intents are stored.
        focusPlusCamera = prefs.getBoolean("show_camera", false)
                && prefs.getBoolean("show_focus", false);
    }

    /**
     * Pass values to the method where we execute set buttons.
     *
     * @param event the keyevent passed
     * @return whether to consume the keypress or let the normal action take place
     */

    protected boolean onKeyEvent(KeyEvent event) {
        // With hard keys turned off, every event goes to the default handling.
        if (!prefs.getBoolean("hard_startPref", false)) {
            return super.onKeyEvent(event);
        }
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                // The down time is recorded for every key, overridden or not, on the first down
                // only. The up branch measures against it.
                keyRepeating = event.getRepeatCount() > 0;
                if (!keyRepeating)
                    downTime = event.getEventTime();
                // When camera goes down during a focus+camera setup, any pending long press is
                // dropped. Focus releases are also muted until camera comes back up.
                if (focusPlusCamera && keyCode == KeyEvent.KEYCODE_CAMERA && !keyRepeating) {
                    cameraPressed = true;
                    mHandler.removeCallbacks(actionRunnable);
                }

                // The first match wins. A consumed down only schedules the long action; the short
                // action is decided on key up.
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
                } else if (overrideCustomKeys(keyCode))
                    return true;

                break;
            case KeyEvent.ACTION_UP:
                long currentTime = event.getEventTime();
                // A release under 400 ms counts as a short press. For example, a release at 300 ms
                // removes the runnable before its 400 ms delay ends, then posts the short action.
                if (currentTime - downTime < 400L) {
                    isLongPress = false;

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
                    } else if (keyCode == KeyEvent.KEYCODE_CAMERA && overrideCamera) {
                        forShortPress("CAMERA_SINGLE");
                    } else if (keyCode == KeyEvent.KEYCODE_FOCUS && overrideFocus) {
                        // Releasing focus while camera is held does not fire the focus short
                        // action.
                        if (!cameraPressed)

                            forShortPress("FOCUS_SINGLE");
                    } else if (keyCode == KeyEvent.KEYCODE_SEARCH && overrideSearch) {
                        forShortPress("SEARCH_SINGLE");
                    } else if (keyCode == KeyEvent.KEYCODE_CALL && overrideCall) {
                        forShortPress("CALL_SINGLE");
                    } else if (overrideCustomKeys(keyCode))
                        forShortPress(keyCode+"_SINGLE");

                }
                // Releasing the camera key turns focus short presses back on.
                if (focusPlusCamera && keyCode == KeyEvent.KEYCODE_CAMERA)
                    cameraPressed = false;

                // The up event of an overridden key is consumed whatever the press length,
                // matching the consumed down. A release at 400 ms or later runs no short action
                // but is still swallowed.
                if (keyCode == KeyEvent.KEYCODE_HOME && overrideHome
                        || keyCode == KeyEvent.KEYCODE_APP_SWITCH && overrideRecents
                        || keyCode == KeyEvent.KEYCODE_MENU && overrideMenu
                        || keyCode == KeyEvent.KEYCODE_BACK && overrideBack
                        || keyCode == KeyEvent.KEYCODE_VOLUME_UP && overrideUp
                        || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && overrideDown
                        || keyCode == KeyEvent.KEYCODE_CAMERA && overrideCamera
                        || keyCode == KeyEvent.KEYCODE_FOCUS && overrideFocus
                        || keyCode == KeyEvent.KEYCODE_SEARCH && overrideSearch
                        || keyCode == KeyEvent.KEYCODE_CALL && overrideCall
                        || overrideCustomKeys(keyCode))
                    return true;
                break;
        }
        // Other actions and keys that are not overridden fall through to the default handling.
        return super.onKeyEvent(event);
    }

    /**
     * The key code must be in the set as a decimal string and must also have a stored SINGLE
     * intent.
     */
    private boolean overrideCustomKeys(int keyCode) {
        return custom_key_set.contains(Integer.toString(keyCode))
                && prefs.getString(keyCode+"_SINGLE" + "_intent", null) != null;
    }

    /**
     * To deal with long presses of keys, we launch our runnable after the key
     * has been held for 400 ms.
     * If the key is released within 400 ms, the key up handling cancels the runnable
     * and runs the short press action instead.
     *
     * @param key the type of key/container this is
     */

    private void forLongPress(String key) {
        // One shared runnable is reused, so a new press overwrites the data of any pending one.
        // The third argument is 1 here and 0 for short presses.
        // Auto-repeated downs of a held key do not schedule the long action again.
        if (keyRepeating)
            return;
        isLongPress = true;
        location = key;
        actionRunnable.setData(location, false,1);
        mHandler.postDelayed(actionRunnable, 400L);
    }

    /**
     * Set the relevant place for where we have clicked, and send it to the runnable.
     * Launch our runnable immediately
     *
     * @param key the type of container/key this is
     */

    private void forShortPress(String key) {
        location = key;
        actionRunnable.setData(location, false,0);
        // The action is posted rather than run inline, so it runs after onKeyEvent returns.
        mHandler.post(actionRunnable);
    }

    /**
     * We activate the service, by calling super method and also
     * check if we require physical keys or not
     */

    protected void onServiceConnected() {
        // This must come first. needPhysicalKeys writes through editor, and the runnables below
        // use mHandler.
        setVariables();
        // enable_key_once is a one-time request. needPhysicalKeys clears it.
        boolean physicalKeysNeeded = prefs.getBoolean("hard_startPref", false)
                || prefs.getBoolean("enable_key_once", false);

        //no physical keys needed

        if (!physicalKeysNeeded)
            noPhysicalKeys();

            //physical keys needed
        else
            needPhysicalKeys();

        updateVariables();
        mCursorController = new CursorController(this);
        device = Device.getInstance();
        // onKeyEvent cancels this runnable, so it must exist before key events are requested to be
        // filtered.
        actionRunnable = new ActionRunnable(this);

        //after 60 seconds, run our startServiceRunnable, which starts the root service
        //if it isn't running yet
        mHandler.removeCallbacks(startServiceRunnable);
        // Removing first means a reconnect never leaves two startups queued. 60000 ms is 60
        // seconds.
        mHandler.postDelayed(startServiceRunnable,(long)60000);
        addBackArray();
        com.torriTra.home.taskarou.Common.setAccessibilityEnabled(true);
    }
    private void addBackArray() {
        // The array is loaded once and kept for later connections.
        if (mPair == null)
            mPair = Arrays.asList(getResources()
                    .getStringArray(com.lornevia.aiogestures.R.array.backTranslationArray));
    }
    // we launch our root service if it isn't running yet
    private Runnable startServiceRunnable = new Runnable() {

        @Override
        public void run() {

            // The service is started with the acquireRoot action only when it is not already
            // running.
            if (!TaskarouService.isServiceRunning()) {
                Intent startServiceIntent = new Intent(getBaseContext(), TaskarouService.class);
                startServiceIntent.setAction("acquireRoot");
                startService(startServiceIntent);
            }
        }
    };

    /**
     * We need configure serviceinfo so that we don't get keys to listen to
     */
    private void noPhysicalKeys() {
        //we don't need to listen for the physical keys
        needKeys = false;

        // This replaces the whole service info. Without FLAG_REQUEST_FILTER_KEY_EVENTS, onKeyEvent
        // is not called.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                | AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.DEFAULT;
        this.setServiceInfo(info);

    }

    /**
     * we want physical keys as well
     */

    private void needPhysicalKeys() {
        //reset the one-time request for key events
        editor.putBoolean("enable_key_once", false).commit();

        AccessibilityServiceInfo info;
        // Key event filtering exists from API 18. Below that, the service info and needKeys are
        // left as they are, but the one-time request is still cleared.
        if (Build.VERSION.SDK_INT >= 18) {
            needKeys = true;
            info = new AccessibilityServiceInfo();
            if (Build.VERSION.SDK_INT >= 21)
                info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                        | AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
                        | AccessibilityEvent.TYPE_VIEW_LONG_CLICKED;
            else
                info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                        | AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

            // FLAG_RETRIEVE_INTERACTIVE_WINDOWS exists from API 21.
            if (Build.VERSION.SDK_INT >= 21)
                info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
                        | AccessibilityServiceInfo.DEFAULT
                        | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;

            else
                info.flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
                        | AccessibilityServiceInfo.DEFAULT;
            this.setServiceInfo(info);
        }
    }
    /**
     * Sets up our vibrator and shared preferences
     */

    private void setVariables() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        // Turn off the tap options on Lollipop and above
        if (Build.VERSION.SDK_INT >= 21) {
            // Each commit writes synchronously, so the values are stored before the service starts
            // handling events.
            editor.putBoolean("single_tap", false).commit();
            editor.putBoolean("single_tap_right", false).commit();
        }

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // This handler is bound to the thread running onServiceConnected. All key actions and edge
        // updates run on that thread.
        mHandler = new Handler();

        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        notTouchabe();

        canBeTouched();
    }

    /**
     * Nothing to interrupt since we are not giving any feedback.
     */
    public void onInterrupt() {
    }

    /**
     * stop service, remove listener for if screen is on,
     * remove the handler callbacks
     */


    public void onDestroy() {
        super.onDestroy();
        com.torriTra.home.taskarou.Common.setAccessibilityEnabled(false);
        destroyViews();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, for example when the service is destroyed before it connects.
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // mHandler stays null if onServiceConnected never ran.
        if (mHandler != null)
            try {
                mHandler.removeCallbacks(startServiceRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        ((TemporaryStorage) getApplicationContext()).accessGranted(false);
    }


    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                Intent startServiceIntent = new Intent(context, TaskarouService.class);
                //start the service if it isn't running
                if (!TaskarouService.isServiceRunning()) {
                    startService(startServiceIntent);
                }
            } else if (action.equals(ACTION_STATUS_BAR_EXPANDED)) {
                // the status bar is opened, update the edges
                if (mHandler != null) {
                    // Removing before posting collapses repeated status bar broadcasts into a
                    // single pending edge update.
                    mHandler.removeCallbacks(udpateEdgesRunnable);
                    mHandler.post(udpateEdgesRunnable);
                }
            } else if (action.equals(ACTION_STATUSBAR_OPEN)) {
                // the status bar is opened, update the edges
                if (mHandler != null) {
                    mHandler.removeCallbacks(udpateEdgesRunnable);
                    mHandler.post(udpateEdgesRunnable);
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                //nothing right now
            }
        }
    };

    private void registerIntentFilter() {
        //listen for screen on and status bar expansion
        IntentFilter screenFilter = new IntentFilter();
        // SCREEN_ON is only delivered to receivers registered at runtime, which is why the filter
        // is built here.
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);

        screenFilter.addAction(ACTION_STATUS_BAR_EXPANDED);
        screenFilter.addAction(ACTION_STATUSBAR_OPEN);


        registerReceiver(mReceiver, screenFilter);
    }

    /**
     * Removes the dot view
     */
    private void destroyViews() {
        // Calling this with no view does nothing. Clearing the field lets createViews add a new
        // dot.
        if (mViewError != null) {
            wm.removeView(mViewError);
            mViewError = null;
        }
    }

    /**
     * Creates the dot view
     */

    private void createViews() {
        // Removing first keeps at most one dot view in the window manager.
        destroyViews();

        boolean dot_right = prefs.getBoolean("double_tap_right", false);
        boolean dot_top = prefs.getBoolean("double_tap", false);

        //if start is true and either side is enabled
        boolean canBeMade = (dot_top || dot_right) && prefs.getBoolean("status_startPref", false);

        if (canBeMade && mViewError == null) {

            mViewError = new View(this);
            mViewError.setOnTouchListener(mErrorListener);
            wm.addView(mViewError, dotNotTouchable);
        }
    }
}
