/*
 * Turns gesture-triggered actions into system effects: navigation keys, the notification and
 * quick-settings shades, search, immersive mode, killing and switching apps, media keys, airplane
 * mode, brightness, the flashlight, screen lock and synthetic drags. Most actions try one path and
 * fall back in a fixed order: an accessibility service (through Common and Utils), a root shell
 * (through RootContext), then plain intents, settings screens, a dialog or a toast. Static state
 * ties some calls together: the camera handle and torch flag are shared by both torch paths and
 * the flash probe, and the reserved package list and device-policy handles are filled on first
 * use. Many paths read user choices such as show_animation and show_toast from the default
 * SharedPreferences.
 */
package com.home.taskarou.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import be.mirenia.hidebar.ToggleSystembarReceiver;

import com.home.taskarou.receiver.AdminReceiver;
import com.home.taskarou.service.ImmersiveService;
import com.home.taskarou.service.NotificationEvents;
import com.home.taskarou.service.QuickPullDownService;
import com.home.taskarou.service.QuickSettingsService;
import com.home.taskarou.service.TaskarouService;
import com.torriTra.home.taskarou.util.Utils;
import com.lornevia.activities.BlankActivity;
import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;

import org.zennolor.notifyme.ActionPanelView;

import wei.mark.standout.StandOutWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Holds only static members, so every caller shares the same camera, torch flag, reserved list and
 * policy handles.
 */
public class CommonAction {

    private final static String TAG = "CommonAction";
    /**
     * Tracks whether this class last turned the torch on; both torch paths read and flip it, so a
     * torch change made outside this class is not seen.
     */
    public static boolean flashEnabled;
    /**
     * Flash probe cache: 0 until hasFlashlight runs, 1 once a flash was found, -1 once a probe
     * failed; after it is 1 or -1 no further probe runs.
     */
    private static int realFlashlight;
    /**
     * Filled once by reservedList and kept for the process lifetime; killApp never force-stops a
     * package in it.
     */
    private static List<String> reservedPackages;
    /**
     * Legacy camera opened for the pre-23 torch and for the flash probe; toggleTorch keeps it open
     * while the torch is lit, and hasFlashlight releases it after probing.
     */
    private static Camera mCamera;
    /**
     * Filled lazily by screenOff together with componentName and reused on later calls.
     */
    private static DevicePolicyManager policyManager;
    private static ComponentName componentName;

    /**
     * Works as an on/off switch: each call flips whether QuickSettingsService runs, based on
     * Common's running-service check.
     */
    public static void customToggle(Context context) {
        if (Common.isMyServiceRunning(context, QuickSettingsService.class))
            context.stopService(new Intent(context, QuickSettingsService.class));
        else
            context.startService(new Intent(context, QuickSettingsService.class));
    }

    /**
     * True only when a root shell is up and the home press TaskarouService recorded is under 5000
     * ms old; e.g. a press at uptime 10000 and a call at 13000 gives 3000, so true. Callers then
     * launch through an "am start" shell command instead of startActivity.
     */
    private static boolean homePressed() {
        boolean rootShellRunning = RootContext.isRootShellRunning();
        boolean pressedRecently = SystemClock.uptimeMillis() - TaskarouService.getHomePressedTime() < 5000;
        return rootShellRunning && pressedRecently;
    }


    /**
     * Opens the shade through the accessibility service right away, then starts
     * QuickPullDownService 500 ms later on a Timer thread, so the service start always follows the
     * pull.
     */
    public static void showNotification(final Context context) {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                context.startService(new Intent(context, QuickPullDownService.class));
            }
        }, 500);
        if (Common.isAccessibilityServiceEnabled())
            Utils.openNotifications(context);
    }

    public static void showQuickSettings(final Context context) {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                context.startService(new Intent(context, QuickPullDownService.class));
            }
        }, 500);

        // From API 22 one accessibility request is sent; below that the same request is sent again
        // 100 ms later on a Timer thread.
        if (Build.VERSION.SDK_INT >= 22) {
            if (Common.isAccessibilityServiceEnabled())
                Utils.openQuickSettings(context);
        } else {
            if (Common.isAccessibilityServiceEnabled())
                Utils.openQuickSettings(context);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (Common.isAccessibilityServiceEnabled())
                        Utils.openQuickSettings(context);
                }
            }, 100);
        }
    }

    /**
     * Does nothing when the accessibility service is off.
     */
    public static void recentAppsDetection(Context context) {
        if (Common.isAccessibilityServiceEnabled())
            Utils.launchRecentApps(context);
    }

    /**
     * Launches the home screen by intent; if that throws, presses Home through the accessibility
     * service or, failing that, as a root key event. System dialogs are closed at the end on every
     * path.
     */
    public static void goHome(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        //Set Home Intent
        Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
        mHomeIntent.addCategory(Intent.CATEGORY_HOME);
        mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            // With show_animation off, a custom animation with resource ids 0 and 0 starts home
            // with no transition.
            if (prefs.getBoolean("show_animation", true)) {
                context.startActivity(mHomeIntent);
            } else {
                ActivityOptions opts = ActivityOptions.makeCustomAnimation(context, 0, 0);
                context.startActivity(mHomeIntent, opts.toBundle());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (Common.isAccessibilityServiceEnabled())
                Utils.execHomeButton(context);
            else
                RootContext.keycodeCommand(context, KeyEvent.KEYCODE_HOME);
        }
        Intent closeMenu = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeMenu);
    }

    /**
     * Starts the system settings screen; if that throws, it looks up the settings package's launch
     * component and hands its flattened name to runApplication, or the bare package name when no
     * component is found.
     */
    public static void launchSystemSetting(Context context) {
        Intent settingIntent = new Intent(Settings.ACTION_SETTINGS);
        settingIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(settingIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.android.settings");
            runApplication(launch != null && launch.getComponent() != null
                    ? launch.getComponent().flattenToString() : "com.android.settings", context);
        }
    }

    /**
     * Has effect only below API 20. The gesture name, when given, is saved as action_location,
     * then every open panel window is closed and a new one is shown.
     */
    public static void showActionPanel(Context mContext, String aGesture) {
        if (Build.VERSION.SDK_INT < 20) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            if (aGesture != null) {
                editor.putString("action_location", aGesture).commit();
            }
            // The current uptime, cast to int, becomes the window id, so each show uses a fresh
            // id.
            int currentTime = (int) SystemClock.uptimeMillis();
            StandOutWindow.closeAll(mContext, ActionPanelView.class);
            StandOutWindow.show(mContext, ActionPanelView.class, currentTime);
        }
    }

    /**
     * Locks the screen: with root the sleep command runs on a new thread so the caller is not
     * blocked; otherwise the device-admin lock is used.
     */
    public static void screenOff(final Context context) {
        if (RootContext.isRootShellRunning()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RootContext.sleepCommand(context);
                }
            }).start();
        } else {
            if (policyManager == null)
                policyManager = (DevicePolicyManager) context.getSystemService(
                        Context.DEVICE_POLICY_SERVICE);
            if (componentName == null)
                componentName = new ComponentName(context, AdminReceiver.class);
            // Without an active admin, BlankActivity is started with action acquireLock instead of
            // locking.
            boolean active = policyManager.isAdminActive(componentName);
            if (active)
                ((DevicePolicyManager) context.getSystemService(
                        Context.DEVICE_POLICY_SERVICE))
                        .lockNow();
            else
                context.startActivity(new Intent(context, BlankActivity.class)
                        .setAction("acquireLock")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Tries the accessibility back press first, then a root key event, and only then shows the
     * dialog asking the user to enable the service.
     */
    public static void performBack(Context context) {
        if (Common.isAccessibilityServiceEnabled())
            Utils.execBackButton(context);
        else if (RootContext.isRootShellRunning())
            RootContext.keycodeCommand(context, KeyEvent.KEYCODE_BACK);
        else
            serviceDialog(context);
    }

    /**
     * Builds a dialog whose View button opens accessibility settings in a new task; Cancel just
     * dismisses it.
     */
    static void serviceDialog(final Context mContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.service_not_enabled_hint);
        builder.setMessage(R.string.the_service_needs_to_be_enabled_in_settings_accessibility_);
        builder.setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent settingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(settingsIntent);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        // Gives the dialog a system-alert window type so it can be shown from a service or other
        // non-activity context.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Only the buttons close the dialog; touches outside it are ignored.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * upordown takes -1, 0 or 1, matching AudioManager's lower, same and raise constants. Under
     * root, -1 and 1 become volume key events and any other value except 0 does nothing.
     */
    public static void changeVolume(final Context context, int upordown) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (RootContext.isRootShellRunning()) {
            switch (upordown) {
                case -1:
                    RootContext.keycodeCommand(context, KeyEvent.KEYCODE_VOLUME_DOWN);
                    break;
                case 1:
                    RootContext.keycodeCommand(context, KeyEvent.KEYCODE_VOLUME_UP);
                    break;
                case 0:
                    // upordown is 0 here, so the volume stays the same and only the volume panel
                    // and sound feedback appear.
                    am.adjustVolume(upordown, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                    break;
            }
        } else
            am.adjustSuggestedStreamVolume(upordown, AudioManager.USE_DEFAULT_STREAM_TYPE,
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * Flips between normal ringer and vibrate using Common's mute check; withUI calls changeVolume
     * with 0 to show the panel without changing the level.
     */
    public static void toggleMute(Context mContext, boolean withUI) {
        AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (Common.isMute(mContext)) {
            audioMgr.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            if (withUI)
                changeVolume(mContext, 0);
        } else {
            audioMgr.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            if (withUI)
                changeVolume(mContext, 0);
        }
    }

    /**
     * On a recent home press under root the web-search action is sent through the shell; otherwise
     * it is started as an intent, and if no activity takes it longSearch is tried instead.
     */
    public static void voiceSearch(Context context) {
        if (homePressed())
            RootContext.commandCapture(context, "am start -a android.speech.action.WEB_SEARCH");
        else {
            Intent voiceSearch = new Intent("android.speech.action.WEB_SEARCH")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(voiceSearch);
            } catch (Exception e) {
                longSearch(context);
            }
        }
    }

    /**
     * Relies on the root key path alone; there is no fallback.
     */
    public static void nowOnTap(Context context) {
        RootContext.keycodeCommand(context, KeyEvent.KEYCODE_ASSIST);
    }

    /**
     * Follows the same order as voiceSearch but sends the text web-search action, again falling
     * back to longSearch.
     */
    public static void textSearch(Context context) {
        if (homePressed())
            RootContext.commandCapture(context, "am start -a android.intent.action.WEB_SEARCH");
        else {
            Intent voiceSearch = new Intent("android.intent.action.WEB_SEARCH")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(voiceSearch);
            } catch (Exception e) {
                longSearch(context);
            }
        }
    }

    /**
     * Last step of the search chain: on failure it shows a not-found toast and stops, with no
     * further fallback.
     */
    public static void longSearch(Context context) {
        if (homePressed())
            RootContext.commandCapture(context, "am start -a android.intent.action.SEARCH_LONG_PRESS");
        else {
            Intent localIntent = new Intent("android.intent.action.SEARCH_LONG_PRESS");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Single-top reuses an instance already at the top of its task rather than stacking a
            // new one.
            localIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                context.startActivity(localIntent);
            } catch (Exception e1) {
                AppContext.makeToast(context.getString(R.string.google_search_not_found));
                e1.printStackTrace();
            }
        }
    }

    /**
     * Chooses how to hide the bars: immersive_toggle wins; otherwise systemui_statusbar sends a
     * toggle broadcast, but only with root, so without root that setting does nothing; with
     * neither set, immersive mode is toggled.
     */
    public static void hideBarDetection(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("immersive_toggle", false))
            toggleImmersive(context);
        else if (prefs.getBoolean("systemui_statusbar", false)) {
            if (RootContext.isRootShellRunning()) {
                Intent sToggleIntent = new Intent(context, ToggleSystembarReceiver.class);
                context.sendBroadcast(sToggleIntent);
            }
        } else
            toggleImmersive(context);
    }

    /**
     * Always records first_immersive first. With Common's permission it toggles the policy_control
     * global setting from its current state; without it, it starts or stops ImmersiveService
     * instead.
     */
    private static void toggleImmersive(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("first_immersive", true).commit();
        if (Common.hasPermission(context)) {
            if (getExpandedDesktopState(context.getContentResolver())) {
                if (prefs.getBoolean("show_toast", true))
                    AppContext.makeToast(context.getString(R.string.stopping_immersive_mode));
                enableForAll(context, false);
            } else {
                if (prefs.getBoolean("show_toast", true))
                    AppContext.makeToast(context.getString(R.string.enabling_immersive_mode));
                enableForAll(context, true);
            }
        } else {
            if (ImmersiveService.isServiceRunning()) {
                if (prefs.getBoolean("show_toast", true))
                    AppContext.makeToast(context.getString(R.string.stopping_immersive_mode));
                context.stopService(new Intent(context, ImmersiveService.class));
            } else {
                if (prefs.getBoolean("show_toast", true))
                    AppContext.makeToast(context.getString(R.string.enabling_immersive_mode));
                // The force_immersive action tells the service how it was started.
                context.startService(new Intent(context, ImmersiveService.class)
                        .setAction("force_immersive"));
            }
        }
    }

    /**
     * Treats any non-empty policy_control value as immersive being on; null or empty means off.
     */
    @SuppressLint("NewApi")
    public static boolean getExpandedDesktopState(ContentResolver cr){
        String value = Settings.Global.getString(cr, "policy_control");
        if (value == null || value.isEmpty() || value.equals("")) return false;
        return true;
    }

    @SuppressLint("NewApi")
    public static void enableForAll(Context context, boolean enable) {
        if (Common.hasPermission(context)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // immersive_statusbar on hides only the navigation bar; off hides both bars, for all
            // apps.
            String mValue = prefs.getBoolean("immersive_statusbar", true)
                    ? "immersive.navigation=*" : "immersive.full=*";
            String seperator = ",-";
            // Each blacklisted package is appended as an exclusion, e.g. with entries a.b and c.d
            // the value becomes immersive.navigation=*,-a.b,-c.d, in the set's iteration order.
            if (prefs.getBoolean("enable_immersive_blacklist", false)) {
                Set<String> mSet = prefs.getStringSet("immersive_blacklist_lollipop", null);
                if (mSet != null)
                    for (String element : mSet)
                        mValue = mValue + seperator + element;
            }
            // Disabling writes an empty string, which getExpandedDesktopState reads as off.
            if (enable)
                Settings.Global.putString(context.getContentResolver(), "policy_control", mValue);
            else
                Settings.Global.putString(context.getContentResolver(), "policy_control", "");
            context.stopService(new Intent(context, ImmersiveService.class));
        }
    }

    /**
     * Needs the accessibility service (otherwise shows the enable dialog) and refuses while
     * ImmersiveService runs. The foreground package comes from NotificationEvents; with none known
     * it only goes home.
     */
    public static void killApp(final Context context) {
        final ActivityManager systemService = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = null;
        if (!Common.isAccessibilityServiceEnabled()) {
            serviceDialog(context);
        } else {
            if (ImmersiveService.isServiceRunning()) {
                AppContext.makeToast(context.getString(R.string.this_action_does_not_work_while_immersive_mode_is_enabled_));
            } else {
                CharSequence name = NotificationEvents.getCurrentPackage();
                if (name != null) {
                    packageName = NotificationEvents.getCurrentPackage().toString();
                } else goHome(context);
                // The reserved list must exist before the contains check below.
                reservedList(context);
                if (packageName != null) {
                    if (packageName.equals(Common.getLauncherName(context))) {
                        // Below API 24, the launcher opens the boost dialog; on 24 and up it goes
                        // Home. Either way the launcher is not killed.
                        if (Build.VERSION.SDK_INT < 24) {
                            context.startService(new Intent(context, TaskarouService.class)
                                    .setAction("boostDialog"));
                        } else goHome(context);
                        return;
                    } else if (reservedPackages.contains(packageName)) {
                        goHome(context);
                        return;
                    } else goHome(context);
                    killAppToast(context, packageName);
                }
            }
        }
    }

    /**
     * Shows the kill toast when show_toast is on, then force-stops through root, or else runs
     * KillTask.
     */
    private static void killAppToast(final Context context, final String packageName) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_toast", true))
            AppContext.makeToast(context.getString(R.string.kill_app));
        if (RootContext.isRootShellRunning())
            RootContext.commandCapture(context, "am force-stop " + packageName);
        else
            new KillTask(context, packageName).execute();
    }

    /**
     * Background kill with no UI; the cancel callback is empty.
     */
    private static class KillTask extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

        private Context context;
        private String packageName;
        private ActivityManager am;

        private KillTask(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        @Override
        protected void onPreExecute() {
            // The ActivityManager is fetched here, before doInBackground runs, because
            // doInBackground uses it.
            am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
            super.onPreExecute();
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Counts i from 5 down to 1, so five kill requests go out one second apart, about five
            // seconds in all.
            for (int i = 5; i > 0; i--) {
                am.killBackgroundProcesses(packageName);
                Common.sleepThread(1000);
            }
            return null;
        }

    }

    /**
     * Reads the default input method id, such as pkg/.ImeService, and returns its package part;
     * with no default set it returns an empty string.
     */
    private static String keyboardName(Context context) {
        String currentKeyboard = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        String name = "";
        if (currentKeyboard != null) {
            name = ComponentName.unflattenFromString(currentKeyboard).getPackageName();
        }
        return name;
    }

    /**
     * Returns the package of every input method the manager lists, in list order; a package with
     * several input methods appears more than once.
     */
    public static List<String> getEnabledKeyboard(Context context) {
        InputMethodManager imeManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethods = imeManager.getInputMethodList();
        String packageName;
        List<String> mList = new ArrayList<>();
        for (int i = 0; i < inputMethods.size(); i++) {
            packageName = inputMethods.get(i).getPackageName();
            mList.add(packageName);
        }
        return mList;
    }

    /**
     * Built once, on the first kill; the keyboard package is read at that moment, so a later
     * keyboard change is not added.
     */
    private static void reservedList(Context context) {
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
     * Saves the component string as parsed_application before either path. The root command starts
     * BlankActivity with only the parseApp action and no extras.
     */
    public static void parseApplication(String newIntent, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("parsed_application", newIntent).commit();
        if (homePressed())
            RootContext.commandCapture(context, "am start -n com.lornevia.aiogestures/com" +
                    ".lornevia.activities.BlankActivity -a parseApp");
        else
            runApplication(newIntent, context);
    }

    /**
     * newIntent is a flattened component name, e.g. pkg/.MainActivity, which becomes an explicit
     * launcher intent; if startActivity throws, a not-found toast is shown.
     */
    public static void runApplication(String newIntent, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setComponent(ComponentName.unflattenFromString(newIntent));
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Marks the launch as coming from history, as a task switch would.
        i.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        if (!prefs.getBoolean("show_animation", true))
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            context.startActivity(i);
        } catch (Exception e) {
            AppContext.makeToast(context.getString(R.string.application_not_found));
            e.printStackTrace();
        }
    }

    /**
     * Saves the shortcut URI as parsed_shortcut, then either lets BlankActivity handle the
     * parseShortcut action through root or runs the shortcut directly.
     */
    public static void parseShortcut(String intent, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("parsed_shortcut", intent).commit();
        if (homePressed())
            RootContext.commandCapture(context, "am start -n com.lornevia.aiogestures/com" +
                    ".lornevia.activities.BlankActivity -a parseShortcut");
        else
            runShortcut(intent, context);
    }

    public static void runShortcut(String intent, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Every short_ marker in the string is removed before the rest is parsed as an intent
            // URI; a parse error falls to the toast.
            Intent i = Intent.parseUri(intent.replace("short_", ""), 0);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            if (!prefs.getBoolean("show_animation", true))
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(i);
        } catch (Exception e) {

            AppContext.makeToast(context.getString(R.string.application_not_found));
        }
    }


    /**
     * From API 24 it sends recents twice 300 ms apart, like a double press of the recents key.
     * Below that it uses the root BlankActivity route after a recent home press, or the
     * recent-task list otherwise.
     */
    public static  void altTab(final Context context) {

        if (Build.VERSION.SDK_INT >= 24) {
            recentAppsDetection(context);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    recentAppsDetection(context);
                }
            }, 300);
        } else {
            if (homePressed())
                RootContext.commandCapture(context, "am start -n com.lornevia.aiogestures/com" +
                        ".lornevia.activities.BlankActivity -a altTab");
            else
                prepareAltTab( context);
        }



    }

    public static void prepareAltTab(Context mContext) {
        final ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for up to five recent tasks and skips ones that are unavailable.
        List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(5, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
        if (recentTasks != null)
            if (recentTasks.size() >= 3) {
                runAltTab(mContext, am, recentTasks);
            }
    }

    @TargetApi(21)
            public static String getTopRunningPkgNameAboveAndroidL2(Context context, long time_ms) {
        String topPackageName = null;
        long time = System.currentTimeMillis();

        UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> usageStatsList = usage.queryUsageStats(
                UsageStatsManager.INTERVAL_BEST,
                time - time_ms,
                time);
        if (usageStatsList != null && usageStatsList.size() > 0) {
            SortedMap<Long, UsageStats> runningTask = new TreeMap<>();
            for(UsageStats usageStats: usageStatsList) {
                // Stats with the same last-used time share a key, so the later one in the list
                // replaces the earlier.
                runningTask.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (runningTask.isEmpty()) {
                topPackageName = null;
            } else {
                // lastKey is the greatest, newest timestamp in the sorted map.
                topPackageName = runningTask.get(runningTask.lastKey()).getPackageName();
                Log.i("test", "##當前頂端應用包名:"+topPackageName);
            }
        }
        return topPackageName;
    }

    /**
     * Index 0 is the current task and index 1 the one before it. When index 1 is the launcher,
     * index 2 is brought up instead so the switch skips the home screen; if moving index 1 throws,
     * index 2 is tried.
     */
    private static void runAltTab(Context mContext, ActivityManager am, List<ActivityManager.RecentTaskInfo> recentTasks) {
        ActivityManager.RecentTaskInfo previousTask = recentTasks.get(1); // Usually this gets the previous top task.
        ActivityManager.RecentTaskInfo previousTask2 = recentTasks.get(2);
        // An id of -1 means the task is not running, so it cannot be moved to the front.
        if (previousTask != null && previousTask.id != -1) {
            Intent baseIntent = previousTask.baseIntent;
            ResolveInfo app = mContext.getPackageManager().resolveActivity(baseIntent, 0);
            if (app != null && app.activityInfo.packageName.equals(Common.getLauncherName(mContext))
                    && previousTask2 != null && previousTask2.id != -1) {
                altTabAnim(am, previousTask2, mContext);
            } else {
                try {
                    altTabAnim(am, previousTask, mContext);
                } catch (Exception e) {
                    altTabAnim(am, previousTask2, mContext);
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private static void altTabAnim(ActivityManager am, ActivityManager.RecentTaskInfo task, Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Bundle noAnim = ActivityOptions.makeCustomAnimation(mContext, 0, 0).toBundle();
        if (prefs.getBoolean("show_animation", true))
            am.moveTaskToFront(task.id, 0);
        else
            am.moveTaskToFront(task.id, 0, noAnim);
    }

    /**
     * Sends the media key; for next or previous it checks again after 300 ms and sends play if
     * nothing is playing, so skipping a track also resumes playback.
     */
    public static void controlMusic(Context mContext, int method) {
        final AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        sendTrack(method, am);
        switch (method) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!am.isMusicActive())
                            sendTrack(KeyEvent.KEYCODE_MEDIA_PLAY, am);
                    }
                }, 300);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!am.isMusicActive())
                            sendTrack(KeyEvent.KEYCODE_MEDIA_PLAY, am);
                    }
                }, 300);
                break;
        }
    }

    @SuppressLint("NewApi")
    private static void sendTrack(int keycode, AudioManager am) {
        long eventTime = SystemClock.uptimeMillis();
        KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keycode, 0);
        KeyEvent upEvent = KeyEvent.changeAction(downEvent, KeyEvent.ACTION_UP);
        am.dispatchMediaKeyEvent(downEvent);
        am.dispatchMediaKeyEvent(upEvent);
    }

    /**
     * Reads the current airplane state and, with root, writes the opposite; without root it only
     * opens the settings screen for the user.
     */
    public static void toggleAirplane(Context mContext) {
        boolean airplaneOn = Common.isAirplaneTurnedOn(mContext);
        if (RootContext.isRootShellRunning())
            setAirplaneWithRoot(mContext, !airplaneOn);
        else goToAirplaneSetting(mContext);
    }

    private static void setAirplaneWithRoot(Context context, boolean enable) {
        // true becomes 1 and false 0 in the global setting; the broadcast after it announces the
        // change.
        RootContext.commandCapture(context, "settings put global airplane_mode_on " + (enable ? 1 : 0));
        RootContext.commandCapture(context, "am broadcast -a android.intent.action.AIRPLANE_MODE");
    }

    /**
     * Tries airplane-mode settings, then wireless settings, then a toast, each step only when the
     * one before finds no activity.
     */
    public static void goToAirplaneSetting(Context mContext) {
        Intent mIntent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(mIntent);
        } catch (ActivityNotFoundException e2) {
            Intent mIntent1 = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            mIntent1.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            mIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mContext.startActivity(mIntent1);
            } catch (ActivityNotFoundException e3) {
                AppContext.makeToast(mContext.getString(R.string.cannot_start_action));
            }
        }
    }

    /**
     * Always switches brightness mode to manual first (mode 0). With root it sends brightness
     * keys; otherwise it changes the stored value by 20.
     */
    public static void changeBrightness(Context mContext, boolean increase) {
        Settings.System.putInt(mContext.getContentResolver(), "screen_brightness_mode", 0);
        if (RootContext.isRootShellRunning()) {
            if (increase)
                RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_BRIGHTNESS_UP);
            else RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_BRIGHTNESS_DOWN);
        } else {
            int value = Settings.System.getInt(mContext.getContentResolver(), "screen_brightness", 100);
            // The result must stay within 10..255 or nothing changes; e.g. 100 raised gives 120,
            // while 250 raised gives 270 and is ignored.
            int i = increase ? value + 20 : value - 20;
            // Scaled by 10 and divided back in refreshBrightnessWindow, so 120 becomes about 4.706
            // here and about 0.471 there, the 0..1 fraction of full brightness.
            float floatValue = i * 10f / ((float) 255);
            if (i >= 10 && i <= 255) {
                Settings.System.putInt(mContext.getContentResolver(), "screen_brightness", i);
                refreshBrightnessWindow(mContext, floatValue);
                try {
                    mContext.startActivity(new Intent("android.intent.action.SHOW_BRIGHTNESS_DIALOG")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts BlankActivity with action changeBrightness and the 0..1 brightness fraction in
     * brightnessValue.
     */
    public static void refreshBrightnessWindow(Context mContext, float floatValue) {
        Intent intent = new Intent(mContext, BlankActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("changeBrightness");
        intent.putExtra("brightnessValue", floatValue / 10f);
        mContext.startActivity(intent);
    }

    public static boolean isAutoBrightness(Context context) {
        // Mode 1 means automatic; a missing setting reads as -1 and counts as not automatic.
        return Settings.System.getInt(context.getContentResolver(), "screen_brightness_mode", -1) == 1;
    }

    public static boolean hasLightSensor(Context mContext) {
        return ((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE))
                .getDefaultSensor(Sensor.TYPE_LIGHT) != null;
    }

    /**
     * Records the device model under has_brightness_dialog or no_brightness_dialog depending on
     * whether the system dialog opens, and falls back to TaskarouService's brightnessSlider
     * action; the single apply at the end saves whichever key was set.
     */
    public static void brightnessDialog(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            mContext.startActivity(new Intent("android.intent.action.SHOW_BRIGHTNESS_DIALOG").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            if (Build.MODEL != null)
                editor.putString("has_brightness_dialog", Build.MODEL);
        } catch (Exception e) {
            if (Build.MODEL != null)
                editor.putString("no_brightness_dialog", Build.MODEL);
            mContext.startService(new Intent(mContext, TaskarouService.class).setAction("brightnessSlider"));
            e.printStackTrace();
        }
        editor.apply();
    }

    @TargetApi(23)
    private static void toggleTorchFor23(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIdList = manager.getCameraIdList();
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraIdList[0]);
            if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                manager.setTorchMode(cameraIdList[0], !flashEnabled);
                flashEnabled = !flashEnabled;
            } else {
                characteristics = manager.getCameraCharacteristics(cameraIdList[1]);
                if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                    manager.setTorchMode(cameraIdList[1], !flashEnabled);
                    flashEnabled = !flashEnabled;
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

    }

    /**
     * Chooses the camera2 torch from API 23 and the legacy camera below it; both flip the shared
     * flashEnabled.
     */
    public static void switchFlash(Context context) {
        if (Build.VERSION.SDK_INT >= 23) toggleTorchFor23(context);
        else toggleTorch();
    }

    /**
     * Turning off stops and releases the held camera. Turning on opens the camera if needed, sets
     * torch mode and starts a preview, and the flag becomes true only once the preview has
     * started.
     */
    private static void toggleTorch() {
        if (flashEnabled) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            flashEnabled = false;
        } else {
            if (mCamera == null) {
                try {
                    mCamera = Camera.open();
                    // A preview needs a target surface, so a texture with id 0 is used; nothing is
                    // drawn to it.
                    mCamera.setPreviewTexture(new SurfaceTexture(0));
                } catch (Exception e) {
                    flashEnabled = false;
                    return;
                }
            }
            if (mCamera != null) {
                Camera.Parameters params = mCamera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(params);
                try {
                    mCamera.startPreview();
                } catch (Exception e) {
                    flashEnabled = false;
                    return;
                }
                flashEnabled = true;
            }
        }
    }

    /**
     * Returns the cached answer after one probe: 1 gives true and -1 gives false without touching
     * the camera. While the cache is 0 it checks the flash feature, opens the camera if none is
     * held, and counts a null flash mode as no flash.
     */
    public static boolean hasFlashlight(final Context context) {
        if (realFlashlight != -1) {
            if (realFlashlight == 1) return true;
            boolean hasFlashFeature = context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            boolean isFlashAvailable = true;
            if (!hasFlashFeature) {
                isFlashAvailable = false;
                realFlashlight = -1;
            } else {
                if (mCamera == null) {
                    try {
                        mCamera = Camera.open();
                    } catch (Exception e) {
                        isFlashAvailable = false;
                    }
                }
                if (mCamera != null) {
                    Camera.Parameters parameters = mCamera.getParameters();
                    if (parameters.getFlashMode() == null)
                        isFlashAvailable = false;
                }
                // The probe always releases the shared camera and clears the field, so toggleTorch
                // must open it again.
                if (mCamera != null) {
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
                if (!isFlashAvailable)
                    realFlashlight = -1;
                else
                    realFlashlight = 1;
            }
            return isFlashAvailable;
        }
        return false;
    }

    /**
     * Sends a down event, stepCount evenly spaced moves and an up event with one shared down time.
     * E.g. from (0,0) to (100,200) in 4 steps moves to (25,50), (50,100), (75,150), (100,200),
     * then lifts at (100,200). Instrumentation's sync send may not be called on the main thread.
     */
    public static void drag(float fromX, float toX, float fromY, float toY, int stepCount) {
        Instrumentation inst = new Instrumentation();
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();
        float y = fromY;
        float x = fromX;
        float yStep = (toY - fromY) / stepCount;
        float xStep = (toX - fromX) / stepCount;
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, fromX, fromY, 0);
        try {
            inst.sendPointerSync(event);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < stepCount; ++i) {
            y += yStep;
            x += xStep;
            eventTime = SystemClock.uptimeMillis();
            event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, x, y, 0);
            try {
                inst.sendPointerSync(event);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        eventTime = SystemClock.uptimeMillis();
        event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, toX, toY, 0);
        try {
            inst.sendPointerSync(event);
            event.recycle();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses its own policy manager and component, not the cached fields, and removes the admin only
     * if it is active.
     */
    public static void removeDeviceAdmin(Context context) {
        DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(context, AdminReceiver.class);
        boolean active = policyManager.isAdminActive(componentName);
        if (active)
            policyManager.removeActiveAdmin(componentName);
    }


}
