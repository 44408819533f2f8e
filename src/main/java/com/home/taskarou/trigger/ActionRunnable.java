/*
 * Performs one configured gesture action each time run() is called. setData chooses the preference
 * location and vibration mode, and it must be called before run(), which dereferences location.
 * run() ignores calls closer than 100 ms together. It resolves the location to an action string,
 * either by rewriting an "isShortcut_" prefix to "isApp_" or by reading "<location>_intent" from
 * preferences. It optionally vibrates, then dispatches "isApp_" names through a switch to
 * CommonAction, RootContext and broadcasts, or hands "short_" strings to parseShortcut. Two static
 * timestamps record when home and panel or volume actions last ran, and are shared by every
 * instance.
 */
package com.home.taskarou.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import be.mirenia.hidebar.ToggleSystembarReceiver;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.service.NotificationService;
import com.torriTra.home.taskarou.util.Utils;
import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;

@SuppressWarnings("squid:MethodCyclomaticComplexity")
public class ActionRunnable implements Runnable {
    private int doVibrate;
    private long previousActionTime;
    private boolean mShowToast;

    private Context mContext;
    private SharedPreferences prefs;
    private Vibrator vibrator;
    private String location;
    private String intent;
    private String newIntent;

    private static long pulledTime;
    private static long homePressedTime;

    /**
     * Looks up the default shared preferences and the vibrator service once; every later run() on
     * this instance reuses them.
     */
    public ActionRunnable(Context context) {
        mContext = context;
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        }
        if (vibrator == null) {
            this.vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /**
     * Uptime in milliseconds of the most recent HOME action from any instance; 0 until one has
     * run.
     */
    public static long getHomePressedTime() {
        return homePressedTime;
    }

    /**
     * Uptime in milliseconds of the most recent notification panel, quick settings, volume or mute
     * action from any instance; 0 until one has run.
     */
    public static long getPulledTime() {
        return pulledTime;
    }

    /**
     * Two-argument form always enables toasts; the three-argument form lets the caller suppress
     * them for this action.
     */
    public void setData(final String location, final int doVibrate) {
        this.location = location;
        this.mShowToast = true;
        this.doVibrate = doVibrate;
    }

    public void setData(final String location, final boolean mShowToast, final int doVibrate) {
        this.location = location;
        this.mShowToast = mShowToast;
        this.doVibrate = doVibrate;
    }

    @Override
    public void run() {
        // Debounce per instance: the timestamp is updated only when an action is accepted.
        // Example: accepted at 5000, a call at 5050 (difference 50) is ignored and one at 5100
        // (difference 100) runs.
        if (SystemClock.uptimeMillis() - previousActionTime >= 100) {
            previousActionTime = SystemClock.uptimeMillis();
            // Shortcut locations carry the action in their own name, so preferences are not read.
            // Example: "isShortcut_HOME" becomes "isApp_HOME".
            if (location.startsWith("isShortcut_")) {
                intent = location.replace("isShortcut_", "isApp_");
            } else {
                // Null when nothing is configured for this location, in which case run() does
                // nothing further.
                intent = prefs.getString(location + "_intent", null);
            }

            if (intent != null) {
                // doVibrate 0 never vibrates, 1 vibrates for every action except NOACTION, and any
                // other value vibrates even for NOACTION. Both cases need vibrate_feedback
                // (default true), and vibrate_strength (default 20) is the duration in
                // milliseconds.
                if (doVibrate != 0) {
                    if (doVibrate == 1) {
                        if (!intent.equals("isApp_NOACTION") && prefs.getBoolean("vibrate_feedback", true)) {
                            vibrator.vibrate(prefs.getInt("vibrate_strength", 20));
                        }
                    } else if (prefs.getBoolean("vibrate_feedback", true)) {
                        vibrator.vibrate(prefs.getInt("vibrate_strength", 20));
                    }
                }

                if (intent.startsWith("isApp_")) {
                    // Strips the prefix to get the action name, e.g. "isApp_KILL" becomes "KILL";
                    // names that match no case fall to the default branch.
                    newIntent = intent.replace("isApp_", "");
                    switch (newIntent) {
                        case "KILL":
                            // KILL is skipped silently while the screen is locked.
                            if (!Common.isScreenLocked(mContext)) {
                                CommonAction.killApp(mContext);
                            }
                            break;
                        case "HIDE":
                            CommonAction.hideBarDetection(mContext);
                            break;
                        case "HOME":
                            // The timestamp is recorded before the home action so
                            // getHomePressedTime reflects this press.
                            homePressedTime = SystemClock.uptimeMillis();
                            displayToast(mContext.getString(R.string.home));
                            CommonAction.goHome(mContext);
                            // Sent after going home so that open system dialogs and panels are
                            // asked to close as well.
                            mContext.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                            break;
                        case "SCREEN":
                            // Screen-off and the optional sound run on a new thread, so run()
                            // returns without waiting. A screen_off_sound of 0 (the default) plays
                            // nothing.
                            Thread screenSound = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    CommonAction.screenOff(mContext);

                                    int screenOffSound = prefs.getInt("screen_off_sound", 0);
                                    if (screenOffSound != 0) {
                                        playSound(screenOffSound);
                                    }
                                }
                            });
                            screenSound.start();
                            break;
                        case "SETTINGS":
                            CommonAction.launchSystemSetting(mContext);
                            break;
                        case "RECENT":
                            displayToast(mContext.getString(R.string.recent_app));
                            CommonAction.recentAppsDetection(mContext);
                            break;
                        case "VOICE":
                            displayToast(mContext.getString(R.string.voice_search));
                            CommonAction.voiceSearch(mContext);
                            break;
                        case "TEXTSEARCH":
                            displayToast(mContext.getString(R.string.text_search));
                            CommonAction.textSearch(mContext);
                            break;
                        case "NOTIFICATIONPANEL":
                            // Panel, quick settings, volume and mute actions all stamp pulledTime
                            // before acting, which getPulledTime exposes.
                            pulledTime = SystemClock.uptimeMillis();
                            displayToast(mContext.getString(R.string.notification_panel));
                            CommonAction.showNotification(mContext);
                            break;
                        case "QUICKSETTINGS":
                            pulledTime = SystemClock.uptimeMillis();
                            displayToast(mContext.getString(R.string.quick_settings));
                            CommonAction.showQuickSettings(mContext);
                            break;
                        case "BRIGHTUP":
                            CommonAction.changeBrightness(mContext, true);
                            break;
                        case "BRIGHTDOWN":
                            CommonAction.changeBrightness(mContext, false);
                            break;
                        case "BRIGHTSLIDER":
                            CommonAction.brightnessDialog(mContext);
                            break;
                        case "NOACTION":
                            break;
                        case "ALTTAB":
                            displayToast(mContext.getString(R.string.alt_tab));
                            CommonAction.altTab(mContext);
                            break;
                        case "VOLUMEUP":
                            pulledTime = SystemClock.uptimeMillis();
                            CommonAction.changeVolume(mContext, 1);
                            break;
                        case "VOLUMEDOWN":
                            pulledTime = SystemClock.uptimeMillis();
                            CommonAction.changeVolume(mContext, -1);
                            break;
                        case "SAMEVOLUME":
                            pulledTime = SystemClock.uptimeMillis();
                            CommonAction.changeVolume(mContext, 0);
                            break;
                        case "BACK":
                            displayToast(mContext.getString(R.string.back));
                            CommonAction.performBack(mContext);
                            break;
                        case "MENU":
                            // MENU, SEARCH, NOWONTAP and CAMERA need a running root shell. Their
                            // failure toast goes straight to AppContext.makeToast, so it appears
                            // even when show_toast or mShowToast is off.
                            if (RootContext.isRootShellRunning()) {
                                displayToast(mContext.getString(R.string.menu));
                                RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_MENU);
                            } else {
                                AppContext.makeToast(mContext.getString(R.string.failed_to_acquire_root_access));
                            }
                            break;
                        case "SEARCH":
                            if (RootContext.isRootShellRunning()) {
                                displayToast(mContext.getString(R.string.search));
                                RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_SEARCH);
                            } else {
                                AppContext.makeToast(mContext.getString(R.string.failed_to_acquire_root_access));
                            }
                            break;
                        case "SPLIT":
                            // Runs only while the accessibility service is enabled; otherwise
                            // nothing happens and no toast is shown.
                            if (Common.isAccessibilityServiceEnabled()) {
                                Utils.openSplitScreen(mContext);
                            }
                            break;
                        case "SEARCHLONG":
                            displayToast(mContext.getString(R.string.search_key_long_press));
                            CommonAction.longSearch(mContext);
                            break;
                        case "MUTE":
                            pulledTime = SystemClock.uptimeMillis();
                            CommonAction.toggleMute(mContext, true);
                            break;
                        case "INPUT":
                            // The input method picker is opened from a separate thread rather than
                            // the caller's.
                            Thread inputPicker = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
                                }
                            });
                            inputPicker.start();
                            break;
                        case "PGDOWN":
                            if (Common.isAccessibilityServiceEnabled()) {
                                // Page down is delegated to NotificationService through the
                                // "page_down" action, and only while accessibility is enabled.
                                mContext.startService(new Intent(mContext, NotificationService.class).setAction("page_down"));
                            }
                            break;
                        case "SCROLL":
                            RootContext.backToTop(mContext);
                            break;
                        case "NOWONTAP":
                            if (RootContext.isRootShellRunning()) {
                                displayToast(mContext.getString(R.string.now_on_tap));
                                CommonAction.nowOnTap(mContext);
                            } else {
                                AppContext.makeToast(mContext.getString(R.string.failed_to_acquire_root_access));
                            }
                            break;
                        case "SOFTKEYS":
                            if (RootContext.isRootShellRunning()) {
                                // Explicit broadcast to ToggleSystembarReceiver, sent only when a
                                // root shell is running; otherwise the action is silently skipped.
                                Intent toggleSystemBar = new Intent(mContext, ToggleSystembarReceiver.class);
                                mContext.sendBroadcast(toggleSystemBar);
                            }
                            break;
                        case "NEXTTRACK":
                            CommonAction.controlMusic(mContext, KeyEvent.KEYCODE_MEDIA_NEXT);
                            break;
                        case "PREVIOUSTRACK":
                            CommonAction.controlMusic(mContext, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                            break;
                        case "PLAYPAUSE":
                            CommonAction.controlMusic(mContext, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                            break;
                        case "POWER":
                            RootContext.powerLongPress(mContext);
                            break;
                        case "CUSTOMTOGGLES":
                            CommonAction.customToggle(mContext);
                            break;
                        case "SCREENSHOT":
                            RootContext.screenCapture(mContext);
                            break;
                        case "CAMERA":
                            if (RootContext.isRootShellRunning()) {
                                RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_CAMERA);
                            } else {
                                AppContext.makeToast(mContext.getString(R.string.failed_to_acquire_root_access));
                            }
                            break;
                        case "PAUSE":
                            // Broadcast with a fixed action string; any receiver registered for it
                            // decides what pausing means.
                            Intent pauseIntent = new Intent("com.lornevia.aiogestures.PAUSE_SERVICE");
                            mContext.sendBroadcast(pauseIntent);
                            break;
                        default:
                            // Any unrecognised name is treated as an application for
                            // parseApplication. The toast text is the preference stored under the
                            // bare location key, not "<location>_intent", and may be null.
                            displayToast(prefs.getString(location, null));
                            CommonAction.parseApplication(newIntent, mContext);
                            break;
                    }
                } else if (intent.startsWith("short_")) {
                    // Unlike "isApp_", the "short_" prefix is kept when the string is passed on. A
                    // string with neither prefix still triggers the vibration above but no action.
                    displayToast(prefs.getString(location, null));
                    CommonAction.parseShortcut(intent, mContext);
                }
            }
        }
    }

    /**
     * A toast needs both the global show_toast preference (default true) and the per-call flag set
     * through setData.
     */
    private void displayToast(String message) {
        if (prefs.getBoolean("show_toast", true) && mShowToast) {
            AppContext.makeToast(message);
        }
    }

    /**
     * Values 1 to 5 choose one of the bundled lock sounds; any other value plays nothing.
     */
    private void playSound(final int screenOffSound) {
        switch (screenOffSound) {
            case 1:
                startAndRelease(MediaPlayer.create(mContext, R.raw.crystal_lock));
                break;
            case 2:
                startAndRelease(MediaPlayer.create(mContext, R.raw.lens_flare_lock));
                break;
            case 3:
                startAndRelease(MediaPlayer.create(mContext, R.raw.whitehole_lock));
                break;
            case 4:
                startAndRelease(MediaPlayer.create(mContext, R.raw.lock40));
                break;
            case 5:
                startAndRelease(MediaPlayer.create(mContext, R.raw.lock44));
                break;
        }
    }

    /** Starts the clip and releases its player once it has played. */
    public static void startAndRelease(MediaPlayer player) {
        // The listener receives the same player, so each clip's player is released exactly when
        // that clip finishes.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
