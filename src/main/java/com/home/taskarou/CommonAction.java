/*
 * Maps gesture actions to Android system operations such as going home or back, opening recents,
 * notifications and quick settings, locking the screen, volume, ringer, brightness, torch,
 * airplane mode, immersive mode, app launching, task switching and killing the foreground app.
 * Most public actions try up to three routes in turn: the accessibility service when
 * `Common.isAccessibilityServiceEnabled()` is true, then a root shell through `RootContext`, then
 * a public intent or a dialog. The root route is also used for activity starts whenever
 * `homePressed()` reports a root shell and a home press in the last five seconds. All state is
 * static: reflection handles for recents are cached, and `mCamera`, `flashEnabled` and
 * `realFlashlight` are shared between `switchFlash` and `hasFlashlight`.
 */
package com.home.taskarou;

import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;
import static android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.SeekBar;

import be.mirenia.hidebar.ToggleSystembarReceiver;

import com.home.taskarou.powermenu.BlurActivity;
import com.home.taskarou.receiver.AdminReceiver;
import com.home.taskarou.service.ImmersiveService;
import com.home.taskarou.service.NotificationEvents;
import com.home.taskarou.service.QuickSettingsService;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.util.Utils;
import com.lornevia.activities.BlankActivity;
import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;
import com.pribelio.supercleanmaster.widget.circleprogress.BoostDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class CommonAction {
    private static final String TAG = CommonAction.class.getName();
    /**
     * Set together with `statusBarStubObject` by `initRecents`; stays null if the reflection
     * lookup failed, so each `recentsRefelction` call retries it.
     */
    private static Method recentAppsMethod;
    private static Object statusBarStubObject;
    /**
     * Single camera handle shared by `switchFlash` and `hasFlashlight`; it is non-null while the
     * torch is on and released back to null when it is turned off or after a probe.
     */
    private static Camera mCamera;
    /**
     * Torch state as last set by `switchFlash`; it is written inside the `CommonAction.class` lock
     * on the worker thread.
     */
    public static boolean flashEnabled = false;
    /**
     * Cached on the first non-root `screenOff` call together with `componentName`, then reused on
     * later calls.
     */
    private static DevicePolicyManager policyManager;
    private static ComponentName componentName;
    /**
     * Tri-state cache for `hasFlashlight`: 0 means not yet checked, 1 means a flash was found, and
     * -1 means none, after which the check is never repeated.
     */
    private static int realFlashlight = 0;
    /**
     * Built once by `reservedList` and never rebuilt, so the keyboard package added on the first
     * call stays in the list even if the keyboard changes later.
     */
    private static List<String> reservedPackages;

    /**
     * Calls the hidden `expandNotificationsPanel` method on the "statusbar" service by reflection;
     * any failure, including a missing method, is only printed and the panel stays closed.
     */
    private static void invokeNotification(Context context) {
        try {
            Object sbservice = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method showsb = statusbarManager.getMethod("expandNotificationsPanel");
            showsb.invoke(sbservice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reflection route as `invokeNotification`, but it calls `expandSettingsPanel` to open
     * the quick settings panel.
     */
    private static void invokeQuickSettings(Context context) {
        try {
            Object sbservice = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method showsb = statusbarManager.getMethod("expandSettingsPanel");
            showsb.invoke(sbservice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only starts `QuickSettingsService`; whatever the toggle does happens inside that service.
     */
    public static void customToggle(Context context) {
        context.startService(new Intent(context, QuickSettingsService.class));
    }

    /**
     * True only when a root shell is running and `TaskarouService` recorded a home press less than
     * 5000 ms ago, for example 1200 ms ago gives true and 6000 ms ago gives false. Callers use it
     * to send activity starts through a root `am start` command during that window instead of
     * `startActivity`.
     */
    public static boolean homePressed() {
        boolean root = RootContext.isRootShellRunning();
        // Uses uptime, the same clock as the stored press time, so time spent in deep sleep is not
        // counted in the 5000 ms.
        boolean recentPressed = SystemClock.uptimeMillis() - TaskarouService.getHomePressedTime() < 5000;
        return root && recentPressed;
    }

    /**
     * The `pkg` argument is not read here; the accessibility service route is preferred and
     * reflection is only the fallback.
     */
    public static void showNotification(Context context, int pkg) {
        if (Common.isAccessibilityServiceEnabled()) {
            Utils.openNotifications(context);
            return;
        } else {
            invokeNotification(context);
        }
    }

    /**
     * Every branch does the same thing once: the accessibility route returns early, otherwise the
     * panel is expanded by reflection. On API 21 the reflection call is also repeated after 100
     * ms.
     */
    public static void showQuickSettings(Context context, int pkg) {
        if (Build.VERSION.SDK_INT >= 22) {
            if (Common.isAccessibilityServiceEnabled()) {
                Utils.openQuickSettings(context);
                return;
            } else {
                invokeQuickSettings(context);
            }
        } else if (Build.VERSION.SDK_INT == 21) {
            if (Common.isAccessibilityServiceEnabled()) {
                Utils.openQuickSettings(context);
                return;
            } else {
                invokeQuickSettings(context);
            }
            // Reached on API 21 only when the accessibility service is off, because the enabled
            // branch returned above. The second attempt runs on a `Timer` thread, not the main
            // thread, and this timer is never cancelled.
            Timer timerComment = new Timer();
            timerComment.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (Common.isAccessibilityServiceEnabled()) {
                        Utils.openQuickSettings(context);
                        return;
                    } else {
                        invokeQuickSettings(context);
                    }
                }

            }, 100L);
        } else {
            if (Common.isAccessibilityServiceEnabled()) {
                Utils.openQuickSettings(context);
                return;
            } else {
                invokeQuickSettings(context);
            }
        }
    }

    /**
     * Uses the accessibility service if it is enabled, otherwise the reflected status bar call
     * and, failing that, a root key event.
     */
    public static void recentAppsDetection(Context context) {
        if (Common.isAccessibilityServiceEnabled())
            Utils.launchRecentApps(context);
        else recentsRefelction(context);
    }

    /**
     * Any exception lands in the catch, including a `NullPointerException` when `initRecents`
     * could not fill `recentAppsMethod`; the app switch key is then injected only if a root shell
     * is running, otherwise nothing happens.
     */
    private static void recentsRefelction(Context context) {
        try {
            // The lookup is done lazily once and reused, because both fields are static.
            if (recentAppsMethod == null) {
                initRecents();
            }
            recentAppsMethod.invoke(statusBarStubObject);
        } catch (Exception e) {
            // Without root there is no further fallback, so on failure the request is silently
            // dropped.
            if (RootContext.isRootShellRunning()) {
                RootContext.keycodeCommand(context, KeyEvent.KEYCODE_APP_SWITCH);
            }
        }
    }

    /**
     * Gets the raw "statusbar" binder from the hidden `ServiceManager`, wraps it in a status bar
     * service proxy through `asInterface`, and keeps the proxy and its `toggleRecentApps` method
     * for `recentsRefelction`. Errors are only logged, leaving both fields as they were.
     */
    private static void initRecents() {
        try {
            Class serviceManagerClazz = Class.forName("android.os.ServiceManager");
            java.lang.reflect.Method getService = serviceManagerClazz.getMethod("getService", String.class);
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerClazz, "statusbar");
            Class<?> statusBarClazz = Class.forName("com.android.internal.statusbar.IStatusBarService");
            // Takes the first public nested class of the interface and treats it as the stub; this
            // relies on the order `getClasses()` returns on the running platform.
            Class<?> statusBarStubClazz = statusBarClazz.getClasses()[0];
            Method asInterface = statusBarStubClazz.getMethod("asInterface", IBinder.class);
            // `asInterface` is static, so it is invoked with a null receiver.
            statusBarStubObject = asInterface.invoke(null, retbinder);
            recentAppsMethod = statusBarStubClazz.getMethod("toggleRecentApps");
        } catch (Exception e) {
            Log.e(TAG, "No Luck", e);
        }
    }

    /**
     * Starts the launcher through a `CATEGORY_HOME` intent; only if that throws does it fall back
     * to the accessibility home action or, without it, a root `KEYCODE_HOME` event.
     */
    public static void goHome(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final Intent myIntent = new Intent(Intent.ACTION_MAIN);
        Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, (Uri) null);
        mHomeIntent.addCategory(Intent.CATEGORY_HOME);
        mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // With "show_animation" on (the default) the system transition is used; when it is
            // off, a custom animation with resource id 0 for enter and exit is passed instead.
            if (sp.getBoolean("show_animation", true)) {
                context.startActivity(mHomeIntent);
            } else {
                final ActivityOptions opts = ActivityOptions.makeCustomAnimation(context, 0, 0);
                context.startActivity(mHomeIntent, opts.toBundle());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Note that `keycodeCommand` is called here without checking
            // `RootContext.isRootShellRunning()`, unlike most other fallbacks in this class.
            if (Common.isAccessibilityServiceEnabled()) {
                Utils.execHomeButton(context);
                return;
            } else {
                RootContext.keycodeCommand(context, KeyEvent.KEYCODE_HOME);
            }
        }
    }

    /**
     * Opens the system settings screen in a new task; if that start throws, it launches the
     * settings package through its launcher intent via `runApplication`.
     */
    public static void launchSystemSetting(Context mContext) {
        Intent settingIntent = new Intent(Settings.ACTION_SETTINGS);
        settingIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(settingIntent);
        } catch (Exception e) {
            e.printStackTrace();
            // Passes the launcher component in "package/class" form when the package has a launch
            // intent, otherwise just the bare package name.
            Intent launch = mContext.getPackageManager().getLaunchIntentForPackage("com.android.settings");
            runApplication(launch != null && launch.getComponent() != null
                    ? launch.getComponent().flattenToString() : "com.android.settings", mContext);
        }
    }

    /**
     * With root, the sleep command runs on a new thread so the shell call does not block the
     * caller. Without root, it locks through device admin when `AdminReceiver` is an active admin,
     * and otherwise starts `BlankActivity` with the "acquireLock" action.
     */
    public static void screenOff(final Context context) {
        if (RootContext.isRootShellRunning()) {
            Thread syncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    RootContext.sleepCommand(context);
                }
            });
            syncThread.start();
        } else {
            // Service and component are cached in static fields on first use and reused by later
            // calls.
            if (policyManager == null) {
                policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            }
            if (componentName == null) {
                componentName = new ComponentName(context, AdminReceiver.class);
            }
            // Fetches the device policy service again instead of using the cached `policyManager`;
            // both refer to the same system service.
            if (policyManager.isAdminActive(componentName)) {
                ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
            } else {
                // `FLAG_ACTIVITY_NEW_TASK` is needed because `context` may not be an activity.
                context.startActivity(new Intent(context, BlankActivity.class)
                        .setAction("acquireLock")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Order of attempts: the accessibility back action, then a root `KEYCODE_BACK`, and when
     * neither is available the dialog that sends the user to accessibility settings.
     */
    public static void performBack(Context mContext) {
        if (Common.isAccessibilityServiceEnabled()) {
            Utils.execBackButton(mContext);
            return;
        }
        if (RootContext.isRootShellRunning()) RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_BACK);
        else serviceDialog(mContext);
    }

    /**
     * Shows a non-cancelable-by-outside-touch alert whose positive button opens the accessibility
     * settings screen in a new task. It is package-private so other classes in the package can
     * show the same prompt.
     */
    static void serviceDialog(Context mContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 5);
        builder.setTitle(R.string.service_not_enabled_hint);
        builder.setMessage(R.string.the_service_needs_to_be_enabled_in_settings_accessibility_);
        final Context finalContext = mContext;
        builder.setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                settingsIntent.addFlags(FLAG_ACTIVITY_NEW_TASK);
                finalContext.startActivity(settingsIntent);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        // `TYPE_SYSTEM_ALERT` lets the dialog appear from a service or application context that
        // has no activity window; on Android this window type requires the overlay permission.
        dialog.getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * `paramInt` is an `AudioManager` adjust direction. Under root, lower and raise are sent as
     * volume key events and `ADJUST_SAME` only shows the volume panel; any other value is ignored.
     * Without root, the direction goes to `adjustSuggestedStreamVolume` on the default stream with
     * the UI and sound flags.
     */
    public static void changeVolume(Context mContext, int paramInt) {
        AudioManager localAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (RootContext.isRootShellRunning()) {
            // Only the three direction constants are handled; values such as mute or toggle-mute
            // fall through the switch with no effect under root.
            switch (paramInt) {
                case AudioManager.ADJUST_LOWER:
                    RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_VOLUME_DOWN);
                    break;
                case AudioManager.ADJUST_SAME:
                    localAudioManager.adjustVolume(paramInt, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                    break;
                case AudioManager.ADJUST_RAISE:
                    RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_VOLUME_UP);
                    break;
            }
        } else {
            AudioManager am = localAudioManager;
            int direction = paramInt;
            int flag = AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND;
            // `USE_DEFAULT_STREAM_TYPE` lets the system pick the stream that is currently active,
            // for example music while audio is playing.
            am.adjustSuggestedStreamVolume(direction, AudioManager.USE_DEFAULT_STREAM_TYPE, flag);
        }
    }

    /**
     * Switches to normal ringer mode when `Common.isMute` reports mute, otherwise to vibrate. When
     * `toast` is true, `changeVolume` with `ADJUST_SAME` shows the volume panel so the new mode is
     * visible without changing the level.
     */
    public static void toggleMute(Context mContext, boolean toast) {
        AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Both branches make the same `changeVolume` call; only the ringer mode set before it
        // differs.
        if (Common.isMute(mContext)) {
            audioMgr.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            if (toast) changeVolume(mContext, AudioManager.ADJUST_SAME);
        } else {
            audioMgr.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            if (toast) changeVolume(mContext, AudioManager.ADJUST_SAME);
        }
    }

    /**
     * Starts voice web search, through the root shell during the five seconds after a home press;
     * if no activity handles the intent it falls back to `longSearch`.
     */
    public static void voiceSearch(Context context) {
        if (homePressed()) RootContext.commandCapture(context, "am start -a android.speech.action.WEB_SEARCH");
        else {
            Intent i = new Intent(RecognizerIntent.ACTION_WEB_SEARCH).addFlags(FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(i);
            } catch (Exception e) {
                longSearch(context);
            }
        }
    }

    /**
     * Same pattern as `voiceSearch` but with the plain `ACTION_WEB_SEARCH` intent; it also falls
     * back to `longSearch` on failure.
     */
    public static void textSearch(Context context) {
        if (homePressed()) RootContext.commandCapture(context, "am start -a android.intent.action.WEB_SEARCH");
        else {
            Intent i = new Intent(Intent.ACTION_WEB_SEARCH).addFlags(FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(i);
            } catch (Exception e) {
                longSearch(context);
            }
        }
    }

    /**
     * Last fallback of the search actions: starts `ACTION_SEARCH_LONG_PRESS`, and if that throws
     * it shows a "not found" toast and stops.
     */
    public static void longSearch(Context context) {
        if (homePressed()) RootContext.commandCapture(context, "am start -a android.intent.action.SEARCH_LONG_PRESS");
        else {
            Intent localIntent = new Intent(Intent.ACTION_SEARCH_LONG_PRESS);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.addFlags(FLAG_ACTIVITY_NEW_TASK);
            localIntent.addFlags(FLAG_ACTIVITY_SINGLE_TOP);
            try {
                context.startActivity(localIntent);
            } catch (Exception e1) {
                AppContext.makeToast(context.getString(R.string.google_search_not_found));
                e1.printStackTrace();
            }
        }
    }

    /**
     * Chooses the bar-hiding method from preferences in a fixed order: "immersive_toggle", then
     * "built_in_toggle", then "systemui_statusbar", and `toggleImmersive` when none is set. The
     * first true flag wins, so "immersive_toggle" and the default case behave the same.
     */
    public static void hideBarDetection(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp.getBoolean("immersive_toggle", false)) {
            toggleImmersive(context);
        } else if (sp.getBoolean("built_in_toggle", false)) {
            toggleExpandedDesktop(context);
        } else if (sp.getBoolean("systemui_statusbar", false)) {
            // The status bar route is only taken with root; without it this choice does nothing
            // and no other method is tried.
            if (RootContext.isRootShellRunning()) {
                Intent sToggleIntent = new Intent(context, ToggleSystembarReceiver.class);
                context.sendBroadcast(sToggleIntent);
            }
        } else {
            toggleImmersive(context);
        }


    }

    /**
     * Toggles immersive mode. On API 21+ with `Common.hasPermission`, it flips the global
     * "policy_control" setting through `enableForAll`. Otherwise it starts or stops
     * `ImmersiveService`, depending on whether the service reports itself running. Each path shows
     * a toast unless "show_toast" is off.
     */
    private static void toggleImmersive(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A non-empty "policy_control" counts as hidden, so this call restores the bars and an
        // empty value hides them.
        if (Build.VERSION.SDK_INT >= 21 && Common.hasPermission(context)) {
            if (getExpandedDesktopState(context.getContentResolver())) {
                if (sp.getBoolean("show_toast", true))
                    AppContext.makeToast(context.getString(R.string.restoring_system_bar_));
                enableForAll(context, false);
            } else {
                if (sp.getBoolean("show_toast", true))
                    AppContext.makeToast(context.getString(R.string.hiding_system_bar_));
                enableForAll(context, true);
            }
        } else {
            // Below API 21, or without the permission, the current state comes only from the
            // service flag, not from any setting.
            if (ImmersiveService.isServiceRunning()) {
                if (sp.getBoolean("show_toast", true))
                    AppContext.makeToast(context.getString(R.string.restoring_system_bar_));
                context.stopService(new Intent(context, ImmersiveService.class));
            } else {
                if (sp.getBoolean("show_toast", true))
                    AppContext.makeToast(context.getString(R.string.hiding_system_bar_));
                context.startService(new Intent(context, ImmersiveService.class)
                        .setAction("force_immersive"));
            }
        }
    }

    /**
     * True when the global "policy_control" setting holds any non-empty text, so any value, not
     * just one written by `enableForAll`, counts as the expanded state. A missing setting returns
     * false.
     */
    @SuppressLint("NewApi")
    public static boolean getExpandedDesktopState(ContentResolver cr) {
        String value = Settings.Global.getString(cr,
                "policy_control");
        return (value != null && !value.isEmpty() && !value.equals(""));
    }

    /**
     * Writes "policy_control" from preferences when `enable` is true and an empty string when
     * false. Example: with "immersive_statusbar" on and a blacklist of `a.b` and `c.d`, the value
     * is "immersive.navigation=*,-a.b,-c.d". Writing global settings needs the secure settings
     * permission that `toggleImmersive` checks first.
     */
    @SuppressLint("NewApi")
    public static void enableForAll(Context context, boolean enable) {
        String mValue;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Each blacklisted package is appended after ",-", the prefix that excludes it from the
        // wildcard rule.
        String seperator = ",-";
        boolean immersiveStatusbar = sp.getBoolean("immersive_statusbar", true);
        if (immersiveStatusbar)
            mValue = "immersive.navigation=*";
        else mValue = "immersive.full=*";
        // The blacklist is only applied when "enable_immersive_blacklist" is on, and a missing
        // string set leaves the bare wildcard rule.
        if (sp.getBoolean("enable_immersive_blacklist", false)) {
            final Set<String> mSet = sp.getStringSet("immersive_blacklist_lollipop", null);
            if (mSet != null) {
                for (String element : mSet) {
                    mValue = mValue + seperator + element;
                }
            }
        }
        // Disabling writes an empty string rather than deleting the key, which
        // `getExpandedDesktopState` then reads as the normal state.
        if (enable)
            Settings.Global.putString(context.getContentResolver(), "policy_control", mValue);
        else
            Settings.Global.putString(context.getContentResolver(), "policy_control", "");
        // The service is stopped in both directions so the setting and the service never both hide
        // the bars.
        context.stopService(new Intent(context, ImmersiveService.class));
    }

    /**
     * Only acts below API 21; on newer versions the call does nothing. It reads the current
     * values, shows a toast, then flips the value 100 ms later on a `Timer` thread. A value of -1
     * means the setting is missing.
     */
    private static void toggleExpandedDesktop(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The three values are read once here and captured as finals, so the delayed task uses
        // these snapshots, not values read at run time.
        if (Build.VERSION.SDK_INT < 21) {
            final int expandedDesktopState = Settings.System.getInt(context.getContentResolver(), "expanded_desktop_state", -1);
            final int immersiveMode = Settings.System.getInt(context.getContentResolver(), "immersive_mode", -1);
            final int lastActiveState = Settings.System.getInt(context.getContentResolver(), "immersive_last_active_state", -1);
            if (expandedDesktopState == 1 || immersiveMode == 1 || immersiveMode == 2 || immersiveMode == 3) {
                if (sp.getBoolean("show_toast", true))
                    AppContext.makeToast(context.getString(R.string.restoring_system_bar_));
            } else if (expandedDesktopState == 0 || immersiveMode == 0) {
                if (sp.getBoolean("show_toast", true))
                    AppContext.makeToast(context.getString(R.string.hiding_system_bar_));
            }
            // "immersive_mode" is checked before "expanded_desktop_state": an immersive value of
            // 1, 2 or 3 is set to 0; a 0 is set back to the last active state, or 1 if none is
            // stored; only when immersive mode is missing (-1) is the expanded desktop flag
            // flipped between 0 and 1.
            Timer timerComment = new Timer();
            timerComment.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Example: immersive 0 and last active state 3 write 3; immersive 0 and no
                    // last state (-1) write 1.
                    if (immersiveMode == 1 || immersiveMode == 2 || immersiveMode == 3) {
                        Settings.System.putInt(context.getContentResolver(),
                                "immersive_mode", 0);
                    } else if (immersiveMode == 0) {
                        if (lastActiveState != -1) {
                            Settings.System.putInt(context.getContentResolver(),
                                    "immersive_mode", lastActiveState);
                        } else {
                            Settings.System.putInt(context.getContentResolver(),
                                    "immersive_mode", 1);
                        }
                    } else if (expandedDesktopState == 1) {
                        Settings.System.putInt(context.getContentResolver(),
                                "expanded_desktop_state", 0);
                    } else if (expandedDesktopState == 0) {
                        Settings.System.putInt(context.getContentResolver(),
                                "expanded_desktop_state", 1);
                    }
                }
            }, 100L);
        }
    }

    /**
     * Finds the foreground package and then, in order: on the launcher it shows the blur activity
     * or a `BoostDialog`; for a reserved package it only goes home; for anything else it goes home
     * and kills the package.
     */
    public static void killApp(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = null;
        // On API 21+ the package comes from `NotificationEvents`, which needs the accessibility
        // service, and the action is refused while `ImmersiveService` runs. With no current
        // package it only goes home and `packageName` stays null, so nothing below runs.
        if (Build.VERSION.SDK_INT >= 21) {
            if (!Common.isAccessibilityServiceEnabled()) {
                serviceDialog(context);
                return;
            }
            if (ImmersiveService.isServiceRunning()) {
                AppContext.makeToast(context.getString(R.string.this_action_does_not_work_while_immersive_mode_is_enabled_));
                return;
            }
            // `getCurrentPackage()` is called twice; the null check applies to the first result.
            CharSequence name = NotificationEvents.getCurrentPackage();
            if (name != null) {
                packageName = NotificationEvents.getCurrentPackage().toString();
            } else {
                goHome(context);
            }
        } else {
            // Below API 21 the top activity of the most recent running task gives the package.
            packageName = ((ActivityManager.RunningTaskInfo) am.getRunningTasks(1).get(0)).topActivity.getPackageName();
        }
        // Must run before the `contains` check below so `reservedPackages` is not null.
        reservedList(context);
        if (packageName != null) {
            // When the launcher is in front there is no app to kill, so the RAM boost screen is
            // shown instead; "blur_effect" chooses the blur activity over the dialog.
            if (packageName.equals(Common.getLauncherName(context))) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                if (sp.getBoolean("blur_effect", false)) {
                    if (homePressed()) {
                        RootContext.commandCapture(context, "am start -n com.lornevia.aiogestures/com.home.taskarou.powermenu.BlurActivity -a killApp");
                    } else {
                        context.startActivity(new Intent(context, BlurActivity.class)
                                .setAction("killApp").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                } else {
                    new BoostDialog(context);
                }
            } else if (reservedPackages.contains(packageName)) {
                // Reserved packages, such as this app, the keyboard and core system processes, are
                // never killed; the user is only taken home.
                goHome(context);
            } else {
                // Going home first sends the target app to the background, which
                // `killBackgroundProcesses` in `KillTask` requires.
                goHome(context);
                killAppToast(context, packageName);
            }
        }

    }

    /**
     * Kills `packageName` after an optional toast: with root by `am force-stop`, otherwise by
     * running `KillTask` in the background.
     */
    private static void killAppToast(Context context, String packageName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp.getBoolean("show_toast", true))
            AppContext.makeToast(context.getString(R.string.kill_app));
        // Force-stop also ends services and alarms of the package, while the non-root path can
        // only ask for background processes to be killed.
        if (RootContext.isRootShellRunning()) {
            RootContext.commandCapture(context, "am force-stop " + packageName);
        } else {
            // `KillTask` needs no progress UI; it runs on the `AsyncTask` executor and holds
            // `context` until it finishes.
            new KillTask(context, packageName).execute();
        }
    }

    /**
     * Builds a three-line RAM summary. Values are whole megabytes by integer division, and
     * percentages are truncated. Example: totalMem 4096 MB and availMem 1024 MB give free 1024 MB
     * (25%), used 3072 MB (75%) and total 4096 MB. `totalMem` needs API 16.
     */
    @SuppressLint("NewApi")
    private static String getMemory(Context mContext) {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(mContext.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        // Dividing by 1024 twice converts bytes to MiB, dropping any remainder.
        String availMem = Long.toString(memoryInfo.availMem / 1024 / 1024) + " MB";
        String usedMem = Long.toString((memoryInfo.totalMem - memoryInfo.availMem) / 1024 / 1024) + " MB";
        String totalRAM = Long.toString(memoryInfo.totalMem / 1024 / 1024) + " MB";
        // Multiplying by 100 before dividing keeps the percentage as a whole number instead of
        // rounding to 0.
        String availMemPercent = Long.toString(100 * memoryInfo.availMem / memoryInfo.totalMem);
        String usedMemPercent = Long.toString(100 - 100 * memoryInfo.availMem / memoryInfo.totalMem);

        String freeMessage = mContext.getString(R.string.bullets) + " " + mContext.getString(R.string.free) + ": " + availMem + " (" + availMemPercent + "%)\n";
        String usedMessage = mContext.getString(R.string.bullets) + " " + mContext.getString(R.string.used) + ": " + usedMem + " (" + usedMemPercent + "%)\n";
        String totalMessage = mContext.getString(R.string.bullets) + " " + mContext.getString(R.string.total) + ": " + totalRAM;
        return freeMessage + usedMessage + totalMessage;
    }

    /**
     * The default input method setting is stored as a flattened component such as "pkg/.Service";
     * this returns its package part, or an empty string when the setting is missing.
     */
    public static String keyboardName(Context context) {
        String currentKeyboard = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // An empty name is still added to `reservedPackages`, where no real package name matches
        // it.
        String name = "";
        if (currentKeyboard != null)
            name = ComponentName.unflattenFromString(currentKeyboard).getPackageName();
        return name;
    }

    /**
     * Fills `reservedPackages` on first use only: this app, the current keyboard, and core system
     * and telephony processes that `killApp` must not kill.
     */
    private static void reservedList(Context context) {
        // The list is not synchronized; it is built on whichever thread calls `killApp` first.
        if (reservedPackages == null) {
            reservedPackages = new ArrayList<>();
            reservedPackages.add(context.getPackageName());
            reservedPackages.add(keyboardName(context));
            reservedPackages.add("system");
            reservedPackages.add("android");
            reservedPackages.add("com.android.wallpaper");
            reservedPackages.add("com.google.process.gapps");
            reservedPackages.add("android.process.acore");
            reservedPackages.add("android.process.media");
            reservedPackages.add("com.android.phone");
            reservedPackages.add("com.android.providers.telephony");
            reservedPackages.add("com.android.systemui");
        }
    }

    /**
     * Stores the flattened component under "parsed_application" and then starts it: during the
     * five seconds after a home press it is started through a root `am start` of `BlankActivity`
     * with action "parseApp", otherwise directly through `runApplication`.
     */
    public static void parseApplication(String newIntent, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // `commit()` writes synchronously, so the value is saved before the root command starts
        // the activity.
        sp.edit().putString("parsed_application", newIntent).commit();
        if (homePressed()) {
            RootContext.commandCapture(context,
                    "am start -n com.lornevia.aiogestures/com.lornevia.activities.BlankActivity -a parseApp");
        } else {
            runApplication(newIntent, context);
        }
    }

    /**
     * `newIntent` is a flattened component in "package/class" form. The app is started like a
     * launcher tap in a new task, without animation when "show_animation" is off, and any failure
     * shows an "activity not found" toast.
     */
    public static void runApplication(String newIntent, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Intent i = new Intent(Intent.ACTION_MAIN);
        // `unflattenFromString` returns null for text without a "/", which leaves the intent
        // without a component.
        i.setComponent(ComponentName.unflattenFromString(newIntent));
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // `FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY` marks the start as coming from recents, the same
        // as resuming an existing task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        if (!sp.getBoolean("show_animation", true))
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            context.startActivity(i);
        } catch (Exception e) {
            AppContext.makeToast(context.getString(R.string.actvity_not_found));
            e.printStackTrace();
        }

    }

    /**
     * Same two routes as `parseApplication`, but stores the value under "parsed_shortcut" and uses
     * the "parseShortcut" action.
     */
    public static void parseShortcut(String intent, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("parsed_shortcut", intent).commit();
        if (homePressed()) {
            RootContext.commandCapture(context,
                    "am start -n com.lornevia.aiogestures/com.lornevia.activities.BlankActivity -a parseShortcut");
        } else {
            runShortcut(intent, context);
        }
    }

    /**
     * Parses a stored shortcut intent URI and starts it in a new task; any parse or start error
     * shows the "activity not found" toast.
     */
    public static void runShortcut(String intent, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Every "short_" in the string is removed, not just a leading one, before parsing with
            // flags 0.
            Intent i = Intent.parseUri(intent.replace("short_", ""), 0);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            if (!sp.getBoolean("show_animation", true)) i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(i);
        } catch (Exception e) {
            AppContext.makeToast(context.getString(R.string.actvity_not_found));
        }
    }

    /**
     * Switches to the previous app, only below API 21; on newer versions the call does nothing.
     */
    public static void altTab(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            if (homePressed()) {
                RootContext.commandCapture(context,
                        "am start -n com.lornevia.aiogestures/com.lornevia.activities.BlankActivity -a altTab");
            } else prepareAltTab(context);
        }
    }

    /**
     * Asks for up to five recent tasks, skipping unavailable ones, and needs at least three: index
     * 0 is the current task, 1 the previous one, and 2 a spare used when 1 is the launcher or
     * cannot be moved.
     */
    public static void prepareAltTab(Context mContext) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // On these API levels `getRecentTasks` can return tasks of other apps, which the switch
        // depends on.
        List<ActivityManager.RecentTaskInfo> recentTasks = am.
                getRecentTasks(5, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
        if (recentTasks != null && recentTasks.size() >= 3)
            runAltTab(mContext, am, recentTasks);
    }

    /**
     * Returns without action when the previous task is null or has id -1, which marks a task that
     * is not running.
     */
    private static void runAltTab(Context mContext, ActivityManager am, List<ActivityManager.RecentTaskInfo> recentTasks) {
        ActivityManager.RecentTaskInfo previousTask = recentTasks.get(1);
        ActivityManager.RecentTaskInfo previousTask2 = recentTasks.get(2);
        if (previousTask != null && previousTask.id != -1) {
            Intent baseIntent = previousTask.baseIntent;
            ResolveInfo app = mContext.getPackageManager().resolveActivity(baseIntent, 0);
            // When the previous task resolves to the launcher, the one before it is brought
            // forward instead, so the switch lands on an app, not the home screen.
            if (app != null && app.activityInfo.packageName.equals(Common.getLauncherName(mContext))
                    && (previousTask2 != null && previousTask2.id != -1)) {
                altTabAnim(am, previousTask2, mContext);
            } else {
                // If moving the previous task throws, the spare task is tried once; an exception
                // from that second move is not caught.
                try {
                    altTabAnim(am, previousTask, mContext);
                } catch (Exception e) {
                    altTabAnim(am, previousTask2, mContext);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Moves the task to the front with the default animation, or with a zero-resource custom
     * animation when "show_animation" is off. The bundle is built in both cases but used only in
     * the second.
     */
    @SuppressLint("NewApi")
    private static void altTabAnim(ActivityManager am, ActivityManager.RecentTaskInfo recentTasks, Context mContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        Bundle opts = ActivityOptions.makeCustomAnimation(mContext, 0, 0).toBundle();
        if (sp.getBoolean("show_animation", true))
            am.moveTaskToFront(recentTasks.id, 0);
        else
            am.moveTaskToFront(recentTasks.id, 0, opts);
    }

    /**
     * Sends the media key given in `method`. For next and previous it checks again after 300 ms
     * and sends play if no music is active, so skipping from a paused player also starts playback.
     */
    public static void controlMusic(final Context mContext, final int method) {
        final AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The first key is sent before the switch, so every keycode is sent, not just next and
        // previous.
        sendTrack(mContext, method, am);
        switch (method) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                Timer timerComment = new Timer();
                timerComment.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Each delayed check runs on its own `Timer` thread.
                        if (!am.isMusicActive()) {
                            sendTrack(mContext, KeyEvent.KEYCODE_MEDIA_PLAY, am);
                        }
                    }
                }, 300L);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                Timer timerComment1 = new Timer();
                timerComment1.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!am.isMusicActive()) {
                            sendTrack(mContext, KeyEvent.KEYCODE_MEDIA_PLAY, am);
                        }
                    }
                }, 300L);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches a matching press and release of `keycode` to the current media session through
     * `AudioManager`, with both timestamps set to now and a repeat count of 0.
     */
    @SuppressLint("NewApi")
    private static void sendTrack(Context mContext, int keycode, AudioManager am) {
        long eventtime = SystemClock.uptimeMillis();
        // Action 0 is `KeyEvent.ACTION_DOWN`.
        KeyEvent keyDown = new KeyEvent(eventtime, eventtime, 0, keycode, 0);
        // Copies the press with action 1, `KeyEvent.ACTION_UP`, keeping the same key and times.
        KeyEvent keyUp = KeyEvent.changeAction(keyDown, 1);
        am.dispatchMediaKeyEvent(keyDown);
        am.dispatchMediaKeyEvent(keyUp);
    }

    /**
     * Root writes the inverted airplane mode directly; without root the user is sent to the
     * settings screen to change it.
     */
    public static void toggleAirplane(Context mContext) {
        final boolean airplaneOn;
        airplaneOn = Common.isAirplaneTurnedOn(mContext);
        if (RootContext.isRootShellRunning()) {
            setAirplaneWithRoot(mContext, !airplaneOn);
        } else goToAirplaneSetting(mContext);
    }

    /**
     * Writes the global setting as 1 or 0 and then broadcasts the airplane mode change so that
     * radios react to the new value.
     */
    private static void setAirplaneWithRoot(Context context, boolean enable) {
        RootContext.commandCapture(context, "settings put global airplane_mode_on " + (enable ? 1 : 0));
        RootContext.commandCapture(context, "am broadcast -a android.intent.action.AIRPLANE_MODE");
    }

    /**
     * Opens airplane settings, falls back to wireless settings when that screen is missing, and
     * shows a "cannot start" toast when both are missing.
     */
    public static void goToAirplaneSetting(Context mContext) {
        Intent mIntent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(mIntent);
        } catch (ActivityNotFoundException e) {
            // Only `ActivityNotFoundException` is caught; other start errors still propagate.
            Intent mIntent1 = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            mIntent1.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            mIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mContext.startActivity(mIntent1);
            } catch (ActivityNotFoundException e1) {
                AppContext.makeToast(mContext.getString(R.string.cannot_start_action));
            }
        }
    }

    /**
     * `toast` chooses the direction: true raises brightness and false lowers it. Auto mode is
     * turned off first. With root a brightness key is injected; otherwise the stored level moves
     * by 20 steps on the 0 to 255 scale.
     */
    public static void changeBrightness(Context mContext, boolean toast) {
        // Mode 0 is manual, needed because a written level has no visible effect while auto
        // brightness is on.
        Settings.System.putInt(mContext.getContentResolver(),
                "screen_brightness_mode", 0);
        if (RootContext.isRootShellRunning()) {
            if (toast)
                RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_BRIGHTNESS_UP);
            else RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_BRIGHTNESS_DOWN);
        } else {
            // 100 is used as the starting level when the setting is missing.
            int value = Settings.System.getInt(mContext.getContentResolver(), "screen_brightness", 100);
            int set;
            float bv;
            if (toast) {
                set = value + 20;
            } else {
                set = value - 20;
            }
            // `bv` is a 0 to 10 scale that `refreshBrightnessWindow` divides by 10 again; for
            // example 100 plus 20 gives set 120 and bv 1200/255 ≈ 4.71, sent as ≈ 0.471.
            bv = set * 10f / 255;
            // Steps that would leave the range 10 to 255 are ignored entirely, so from 240 a raise
            // does nothing instead of clamping to 255.
            if (set >= 10 && set <= 255) {
                Settings.System.putInt(mContext.getContentResolver(), "screen_brightness", set);
                refreshBrightnessWindow(mContext, bv);
                try {
                    mContext.startActivity(new Intent("android.intent.action.SHOW_BRIGHTNESS_DIALOG").addFlags(FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Starts `BlankActivity` with the "changeBrightness" action and a 0 to 1 window brightness in
     * "brightnessValue"; `bv` is expected on a 0 to 10 scale.
     */
    public static void refreshBrightnessWindow(Context mContext, float bv) {
        final Intent intent = new Intent(mContext, BlankActivity.class);
        intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("changeBrightness");
        // Example: bv 4.71 becomes 0.471, roughly level 120 of 255.
        intent.putExtra("brightnessValue", bv / 10);
        mContext.startActivity(intent);
    }

    /**
     * Mode 1 is automatic; a missing setting reads as -1 and counts as manual.
     */
    private static boolean isAutoBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "screen_brightness_mode", -1) == 1;
    }

    /**
     * True when the sensor service reports a default light sensor.
     */
    public static boolean hasLightSensor(Context mContext) {
        boolean is_sensor_available;
        SensorManager mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null) {
            is_sensor_available = true;
        } else {
            is_sensor_available = false;
        }
        return is_sensor_available;
    }

    /**
     * Opens the system brightness dialog and records the device model under "has_brightess_dialog"
     * on success or "no_brightess_dialog" on failure, where the custom slider is shown instead.
     * Both keys are written through one editor and saved once at the end.
     */
    public static void brightnessDialog(Context mContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        try {
            mContext.startActivity(new Intent("android.intent.action.SHOW_BRIGHTNESS_DIALOG").addFlags(FLAG_ACTIVITY_NEW_TASK));
            // `Build.MODEL` is checked so a null model is never stored.
            if (Build.MODEL != null) {
                editor.putString("has_brightess_dialog", Build.MODEL);
            }
        } catch (Exception e) {
            if (Build.MODEL != null) {
                editor.putString("no_brightess_dialog", Build.MODEL);
            }
            customBrightnessSlider(mContext);
            e.printStackTrace();
        }
        // `apply()` saves asynchronously, and only the key for the route taken was added.
        editor.apply();
    }

    /**
     * Shows a top-aligned undimmed overlay with an auto-brightness checkbox and a slider. The
     * slider has steps of 25: moving it writes the system level at once, and releasing it also
     * sends the window brightness to `BlankActivity`.
     */
    public static void customBrightnessSlider(final Context mContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 4);
        View mView = LayoutInflater.from(mContext).inflate(R.layout.quick_settings_brightness_dialog, null, false);
        final CheckBox mButton = (CheckBox) mView.findViewById(R.id.autoBright);
        SeekBar mSeekBar = (SeekBar) mView.findViewById(R.id.brightness_slider);
        // The checkbox reflects the current mode only when the dialog opens; it changes afterwards
        // only through its own click handler.
        if (isAutoBrightness(mContext)) {
            mButton.setChecked(true);
        } else mButton.setChecked(false);
        int value = Settings.System.getInt(mContext.getContentResolver(), "screen_brightness", 100);
        // Integer division maps the level to a slider step, for example 100 gives step 4 and 255
        // gives step 10.
        int v = value / 25;
        mSeekBar.setProgress(v);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The window value is step/10, so step 4 sends 0.4 while the stored level is 4 ×
                // 25 = 100, about 0.39 of 255.
                int newValue = seekBar.getProgress();
                float bv = (float) (newValue / 10.0);
                final Intent intent = new Intent(mContext, BlankActivity.class);
                intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("changeBrightness");
                intent.putExtra("brightnessValue", bv);
                mContext.startActivity(intent);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every progress change, including the `setProgress` call above, which
                // rewrites the level as a multiple of 25 when the listener is already attached.
                Settings.System.putInt(mContext.getContentResolver(), "screen_brightness", (progress * 25));
            }
        });
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the real setting rather than the checkbox state, so the box is set to
                // match whatever mode was just written.
                if (isAutoBrightness(mContext)) {
                    Settings.System.putInt(mContext.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    mButton.setChecked(false);
                } else {
                    Settings.System.putInt(mContext.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    mButton.setChecked(true);
                }

            }
        });
        builder.setView(mView);
        AlertDialog dialog = builder.create();
        // An overlay window type is used so the dialog can show without an activity, just as in
        // `serviceDialog`.
        dialog.getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(true);
        // Any key event, including the down event of a volume or back key, dismisses the dialog;
        // returning false lets the key still be handled normally.
        dialog.setOnKeyListener(new AlertDialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                dialog.dismiss();
                return false;
            }
        });
        // Attributes are changed before `show()`, so the dialog opens near the top centre.
        dialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }

    /**
     * Toggles the torch on a new thread, serialised on `CommonAction.class` so two quick calls
     * cannot open or release the camera at the same time. Turning on keeps `mCamera` open with
     * torch mode and a running preview; turning off stops the preview, releases the camera and
     * nulls it.
     */
    public static void switchFlash(final Context context) {
        Thread syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // `flashEnabled` is read inside the lock, so each call flips the state left by the
                // previous one.
                synchronized (CommonAction.class) {
                if (!flashEnabled) {
                    // An open failure, for example when another app holds the camera, leaves the
                    // torch off and returns without error.
                    if (mCamera == null) {
                        try {
                            mCamera = Camera.open();
                        } catch (Exception e) {
                            flashEnabled = false;
                            return;
                        }
                    }
                    if (mCamera != null) {
                        Parameters p = mCamera.getParameters();
                        p.setFlashMode(Parameters.FLASH_MODE_TORCH);
                        mCamera.setParameters(p);
                        mCamera.startPreview();
                        flashEnabled = true;
                    }
                } else {
                    // turn off
                    if (mCamera != null) {
                        // Release is required so other apps and the next call to `Camera.open()`
                        // can get the camera.
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                    }
                    flashEnabled = false;
                }
                }
            }
        });
        syncThread.start();
    }

    /**
     * Checks the flash once and caches the answer in `realFlashlight`: the system feature flag
     * must be present and an opened camera must report a flash mode. Later calls return the cached
     * result without touching the camera.
     */
    public static boolean hasFlashlight(Context context) {
        boolean flashlight = false;
        // A cached -1 skips all work and returns false.
        if (realFlashlight != -1) {
            if (realFlashlight == 1) {
                flashlight = true;
            } else {
                // Devices that do not declare `FEATURE_CAMERA_FLASH` are marked -1 without opening
                // the camera.
                boolean hasFlash = context.getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
                if (!hasFlash) {
                    realFlashlight = -1;
                } else {
                    // An already open `mCamera` is reused for the probe.
                    if (mCamera == null) {
                        try {
                            mCamera = Camera.open();
                        } catch (Exception e) {
                            flashlight = false;
                            realFlashlight = -1;
                            return flashlight;
                        }
                    }
                    if (mCamera != null) {
                        Parameters parameters = mCamera.getParameters();
                        // A null flash mode means the camera has no controllable flash, so the
                        // device is marked as having none and the camera is released.
                        if (parameters.getFlashMode() == null) {
                            realFlashlight = -1;
                            mCamera.release();
                            mCamera = null;
                            return flashlight;
                        }
                    }
                    // The probe camera is released on success too, so the check leaves no camera
                    // open afterwards.
                    if (mCamera != null) {
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                    }
                    // From here on every call returns true without probing again.
                    realFlashlight = 1;
                    flashlight = true;
                }
            }
        }
        return flashlight;
    }

    /**
     * Background kill used when no root shell is available: it repeatedly asks the system to kill
     * the background processes of one package.
     */
    private static class KillTask extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

        private Context context;
        private String packageName;
        private SharedPreferences sp;
        private int availMem;
        private ActivityManager am;

        /**
         * Private, so only `killAppToast` creates it, after the target app has been sent home.
         */
        private KillTask(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        // can use UI thread here
        @Override
        protected void onPreExecute() {
            // Services are obtained here, before `doInBackground` runs, so the worker thread only
            // reads the already set fields.
            sp = PreferenceManager.getDefaultSharedPreferences(context);
            am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            super.onPreExecute();
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Void doInBackground(Void... params) {
            // Five attempts one second apart, about five seconds in all, catch processes that
            // restart shortly after the first kill.
            for (int i = 5; i > 0; i--) {
                am.killBackgroundProcesses(packageName);
                Common.sleepThread(1000);
            }
            return null;
        }

        @Override
        public void onCancel(DialogInterface arg0) {
        }
    }

}
