/*
 * Static helpers for the gesture app: permission checks, display and device queries, feature flags
 * read from default shared preferences, readable names for key codes, and intents that open the
 * store, the uninstaller or the app's own screens. Some process-wide state lives in static fields.
 * hasBar caches the navigation-bar answer for the life of the process. accessibilityEnabled is
 * written by checkAccessibility or its setter and read on a Timer thread by
 * updateNotificationService. hasSecurePermission remembers a successful secure-settings write. The
 * nested AppCache holds launcher activities in a map that is swapped atomically, and the overlay
 * and write-settings checks also remove device admin when they fail.
 */
package com.home.taskarou.common;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import be.mirenia.hidebar.Device;

import com.home.taskarou.service.ImmersiveService;
import com.home.taskarou.service.NotificationService;
import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.MainActivity;
import com.lornevia.aiogestures.R;
import com.lornevia.aiogestures.SplashScreen;

import de.fennolio.android.preference.sample.TabletActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

public class Common {
    /**
     * Full class name used as the log tag; AppCache logs its query failure under it.
     */
    private static final String TAG = Common.class.getName();

    /**
     * Tri-state cache: -1 not yet computed, 0 no bar, 1 bar present. Only hasNavigationBar writes
     * it and it is never reset, so the first result holds until the process ends.
     */
    private static int hasBar = -1;
    /**
     * Written only through setRootAvailable and read through isRootAvailable; nothing in this
     * class derives it.
     */
    private static boolean rootAvailable;
    /**
     * Volatile because the TimerTask in updateNotificationService reads it on the timer's own
     * thread, while checkAccessibility and the setter write it from the caller's thread.
     */
    private static volatile boolean accessibilityEnabled;
    private static boolean shouldDismissDialog;
    /**
     * Becomes true once hasPermission has written policy_control back without a SecurityException,
     * and later calls then skip the probe.
     */
    private static boolean hasSecurePermission;
    /**
     * Lazily filled from the first context passed to isScreenLocked and reused after that.
     */
    private static KeyguardManager keyguardManager;

    /**
     * Loads the target app's Resources and draws the activity's icon resource; getIconResource
     * falls back to the application icon when the activity sets none. If the resources can't be
     * loaded or the id is 0, the package manager's default activity icon is returned.
     */
    static Drawable getFullResIcon(Context context, ActivityInfo activityInfo, PackageManager packageManager) {
        Resources resources = null;
        try {
            // NameNotFoundException is swallowed on purpose: resources stays null, which sends the
            // flow to the default icon below.
            resources = packageManager.getResourcesForApplication(activityInfo.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (resources != null) {
            int iconId = activityInfo.getIconResource();
            if (iconId != 0) {
                return getFullResIcon(resources, iconId, packageManager);
            }
        }
        return packageManager.getDefaultActivityIcon();
    }

    @SuppressLint("NewApi")
    private static Drawable getFullResIcon(Resources resources, int resourceId, PackageManager packageManager) {
        Drawable iconDrawable;
        try {
            iconDrawable = resources.getDrawable(resourceId);
        } catch (Resources.NotFoundException e) {
            iconDrawable = packageManager.getDefaultActivityIcon();
        }
        return iconDrawable;
    }

    /**
     * Below API 23 overlays need no runtime grant, so the result is true. On 23+ a missing grant
     * also removes this app as device admin before returning false, so calling this check has a
     * side effect.
     */
    public static boolean hasOverlayPermission(Context context) {
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {
            CommonAction.removeDeviceAdmin(context);
            permissionGranted = false;
        }
        return permissionGranted;
    }

    /**
     * Same pattern as hasOverlayPermission, for the WRITE_SETTINGS grant: below API 23 true,
     * otherwise a missing grant removes device admin and returns false.
     */
    public static boolean hasWritePermission(Context context) {
        final boolean permissionGranted;
        if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(context)) {
            CommonAction.removeDeviceAdmin(context);
            permissionGranted = false;
        } else
            permissionGranted = true;
        return permissionGranted;
    }

    @SuppressLint("NewApi")
    public static boolean isScreenLocked(Context context) {
        if (keyguardManager == null)
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }

    /**
     * Returns false on every device whose Build.MANUFACTURER, lower-cased, is not the one name
     * checked. On a matching device, any one of four stored boolean flags being true is enough.
     */
    public static boolean hasSpen(Context mContext) {
        boolean bSpen = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (Build.MANUFACTURER.toLowerCase(Locale.US).equals("samsung")) {
            if (prefs.getBoolean("spen_available", false)) {
                bSpen = true;
            } else if (prefs.getBoolean("stylus_startPref", false)) {
                bSpen = true;
            } else if (prefs.getBoolean("spen_style", false)) {
                bSpen = true;
            } else if (prefs.getBoolean("has_hover", false)) {
                bSpen = true;
            }
        }
        return bSpen;
    }

    /**
     * Resolves the activity that answers the HOME intent. If nothing resolves, or the package name
     * is null, it returns a single space rather than null.
     */
    public static String getLauncherName(Context context) {
        String packageName;
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final PackageManager pm = context.getPackageManager();
        final ResolveInfo res = pm.resolveActivity(intent, 0);
        if (res == null || res.activityInfo == null) {
            packageName = " ";
        } else
            packageName = (res.activityInfo.packageName == null) ? " " : res.activityInfo.packageName;

        return packageName;
    }

    /**
     * From API 21 the answer is always true and the stored flag is ignored; below that only the
     * power_menu_available preference decides.
     */
    public static boolean powerMenuAvailable(Context mContext) {
        boolean isAvailable = false;
        if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("power_menu_available", false)) {
            isAvailable = true;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Thread.sleep throws on a negative time, so negative values are turned into 1 ms. An
     * interruption ends the sleep early and is only printed.
     */
    public static void sleepThread(int time) {
        try {
            Thread.sleep(((time < 0) ? 1 : time));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefixes the manifest versionName with "v"; for example a versionName of 2.1 yields "v2.1".
     */
    public static String getAppVersion(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String version = pInfo.versionName;
        return "v" + version;
    }

    /**
     * Reads a boolean resource, so the answer follows the resource qualifiers of the current
     * configuration.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Three conditions must all hold to report a bar. The status bar dimen must be positive. The
     * system bar plus navigation bar dimens must be positive. The real display must also be larger
     * than the usable area in at least one dimension. The outcome is cached in hasBar.
     */
    public static boolean hasNavigationBar(Context activity) {
        boolean result = false;
        if (hasBar == 0) {
            // already known to have no navigation bar
        } else if (hasBar == 1) {
            result = true;
        } else {
            // Set to 0 before measuring, so a negative result is cached as well; only the success
            // branch below upgrades it to 1.
            hasBar = 0;
            int navigation_id = 0;
            int system_id = 0;
            int status_id = 0;

            try {
                // getIdentifier returns 0 when the platform has no such dimen.
                // getDimensionPixelSize(0) then throws NotFoundException, which is caught and
                // leaves that height at 0.
                navigation_id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                status_id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                system_id = activity.getResources().getIdentifier("system_bar_height", "dimen", "android");
            } catch (Exception e) {
                e.printStackTrace();
            }

            int navigationBarHeight = 0;
            int systemBarHeight = 0;
            int statusBarHeight = 0;

            try {
                navigationBarHeight = activity.getResources().getDimensionPixelSize(navigation_id);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            try {
                systemBarHeight = activity.getResources().getDimensionPixelSize(system_id);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            try {
                statusBarHeight = activity.getResources().getDimensionPixelSize(status_id);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            // Sums the reserved height and width. Example: real 1080x2340 with usable 1080x2214
            // gives 126 + 0 = 126, which is greater than 0. A bar at the side in landscape counts
            // through the width term.
            int navigationBarGap = getNavigationBarHeight(activity) + getNavigationBarWidth(activity);
            if (statusBarHeight > 0 && systemBarHeight + navigationBarHeight > 0 && navigationBarGap > 0) {
                hasBar = 1;
                result = true;
            }
        }
        return result;
    }

    @SuppressLint("NewApi")
    private static int getNavigationBarHeight(Context context) {
        WindowManager wm = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int real_height = size.y;
        int navbar_height = real_height - Common.getScreenHeight(context);
        return navbar_height;
    }

    @SuppressLint("NewApi")
    private static int getNavigationBarWidth(Context context) {
        WindowManager wm = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int real_width = size.x;
        int navbar_width = real_width - Common.getScreenWidth(context);
        return navbar_width;
    }

    /**
     * Each of the three System settings defaults to -1 when absent, so a device without these keys
     * gets false. Any recognised value makes it true: for example immersive_mode = 2 gives true,
     * while expanded_desktop_state = 5 alone gives false.
     */
    public static boolean hasExpandedDesktop(Context mContext) {
        int expandedDesktopState = Settings.System.getInt(mContext.getContentResolver(), "expanded_desktop_state", -1);
        int immersiveMode = Settings.System.getInt(mContext.getContentResolver(), "immersive_mode", -1);
        int expandedDesktopStyle = Settings.System.getInt(mContext.getContentResolver(), "expanded_desktop_style", -1);
        return (expandedDesktopState == 0) || (expandedDesktopState == 1) || (immersiveMode == 0) || (immersiveMode == 1) || (immersiveMode == 2) || (immersiveMode == 3) || (expandedDesktopStyle == 0) || (expandedDesktopStyle == 1) || (expandedDesktopStyle == 2);
    }

    /**
     * Builds the system request that asks the user to activate the given component as a device
     * admin, with the fixed explanation text "Other".
     */
    public static Intent devicePolicyIntent(final ComponentName mComponentName) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Other");
        return intent;
    }

    /**
     * One-shot Timer that fires after 500 ms on the timer's background thread. The accessibility
     * flag is read when the task runs, not when it is scheduled. cancel() sits in finally so the
     * timer thread ends even if startService throws.
     */
    public static void updateNotificationService(final Context context) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (isAccessibilityServiceEnabled()) {
                        Intent intent = new Intent(context, NotificationService.class).setAction("update_dot");
                        context.startService(intent);
                    }
                } finally {
                    timer.cancel();
                }
            }
        }, 500);
    }

    /**
     * Looks up the Play Store package; any exception, not only NameNotFoundException, counts as
     * not installed.
     */
    public static boolean hasGooglePlay(Context context) {
        boolean isInstalled;
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            isInstalled = true;
        } catch (Exception e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * Same lookup pattern as hasGooglePlay, for the quick search box package.
     */
    public static boolean hasGoogleSearch(Context context) {
        boolean isInstalled;
        try {
            context.getPackageManager().getPackageInfo("com.google.android.googlequicksearchbox", 0);
            isInstalled = true;
        } catch (Exception e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * True when any of the four *_startPref flags is set. On API 23+ both the write-settings and
     * overlay grants are also required. The && short-circuits, so the overlay check, and its
     * device-admin removal, runs only when write permission is held.
     */
    public static boolean serviceEnabled(Context context) {
        boolean running = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasWritePermission(context) && hasOverlayPermission(context)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs.getBoolean("touch_startPref", false) ||
                        prefs.getBoolean("stylus_startPref", false) ||
                        prefs.getBoolean("status_startPref", false) ||
                        prefs.getBoolean("hard_startPref", false))
                    running = true;
            }
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean("touch_startPref", false) ||
                    prefs.getBoolean("stylus_startPref", false) ||
                    prefs.getBoolean("status_startPref", false) ||
                    prefs.getBoolean("hard_startPref", false))
                running = true;
        }

        return running;
    }

    /**
     * Returns the last value stored by checkAccessibility or setAccessibilityEnabled, with no
     * system query of its own.
     */
    public static boolean isAccessibilityServiceEnabled() {
        return accessibilityEnabled;
    }

    public static void setAccessibilityEnabled(boolean accessibilityEnabled) {
        Common.accessibilityEnabled = accessibilityEnabled;
    }

    /**
     * Has to be called to refresh the cached flag; isAccessibilityServiceEnabled and the timer in
     * updateNotificationService only read what this stores.
     */
    public static void checkAccessibility(Context context) {
        // Starts false, so a service that has been switched off leaves the flag false. Only
        // services with generic feedback are scanned. A match is made by comparing the service's
        // package with the Java package of SplashScreen.
        boolean enabled = false;
        // The AccessibilityManager list holds only services currently switched on, filtered to the
        // generic feedback type.
        List<AccessibilityServiceInfo> enabledServiceList = ((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
        for (AccessibilityServiceInfo accService : enabledServiceList) {
            ResolveInfo resolveInfo = accService.getResolveInfo();
            if (resolveInfo != null) {
                String infoName = resolveInfo.serviceInfo.packageName;
                if (SplashScreen.class.getPackage().getName().equals(infoName)) {
                    enabled = true;
                }
            }
        }
        accessibilityEnabled = enabled;
    }

    /**
     * Opens this app's market details page, pinned to the store package. NEW_TASK is needed
     * because callers may pass a non-activity context.
     */
    private static Intent googlePlayIntent(Context context) {
        final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        goToMarket.setPackage("com.android.vending");
        return goToMarket;
    }

    /**
     * Splits on runs of non-digits and joins the names with "+". Example: " 24+25 " trims to
     * "24+25", splits to ["24","25"] and gives "Volume Up+Volume Down". A part that is exactly "0"
     * is dropped.
     */
    public static String keyToString(final String keyCode) {
        String[] codeParts = keyCode.trim().split("[^0-9]+");
        List<String> output = new ArrayList<String>();
        for (int i = 0; i < codeParts.length; i++) {
            if (codeParts[i] != null && !codeParts[i].equals("0")) {
                int code = Integer.parseInt(codeParts[i]);
                output.add(keyToString(code));
            }
        }
        return TextUtils.join("+", output);
    }

    @SuppressLint("NewApi")
    public static String keyToString(final Integer keyCode) {
        if (keyCode != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    return "Volume Mute";
                case KeyEvent.KEYCODE_VOLUME_UP:
                    return "Volume Up";
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return "Volume Down";
                case KeyEvent.KEYCODE_CAMERA:
                    return "Camera";
                case KeyEvent.KEYCODE_CALL:
                    return "Call";
                case KeyEvent.KEYCODE_ENDCALL:
                    return "End Call";
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    return "Headset Hook";
                case KeyEvent.KEYCODE_MUTE:
                    return "Mic Mute";
                case KeyEvent.KEYCODE_NOTIFICATION:
                    return "Notification";
                case KeyEvent.KEYCODE_3D_MODE:
                    return "3D Mode";
                case KeyEvent.KEYCODE_ASSIST:
                    return "Assist";
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    return "Page Down";
                case KeyEvent.KEYCODE_PAGE_UP:
                    return "Page Up";
                case KeyEvent.KEYCODE_BACK:
                    return "Back";
                case KeyEvent.KEYCODE_HOME:
                    return "Home";
                case KeyEvent.KEYCODE_MOVE_HOME:
                    return "Home";
                case KeyEvent.KEYCODE_MENU:
                    return "Menu";
                case KeyEvent.KEYCODE_SEARCH:
                    return "Search";
                case KeyEvent.KEYCODE_DPAD_UP:
                    return "DPad Up";
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return "DPad Down";
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return "DPad Left";
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return "DPad Right";
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    return "DPad Center";
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    return "Media Play";
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    return "Media Pause";
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    return "Media Play/Pause";
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    return "Media Stop";
                case KeyEvent.KEYCODE_MEDIA_RECORD:
                    return "Media Record";
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    return "Media Next";
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    return "Media Previous";
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    return "Media Rewind";
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    return "Media Fast Forward";
                case KeyEvent.KEYCODE_MUSIC:
                    return "Music";
                case KeyEvent.KEYCODE_POWER:
                    return "Power";
                case KeyEvent.KEYCODE_FUNCTION:
                    return "Function";
                case KeyEvent.KEYCODE_ZOOM_IN:
                    return "Zoom In";
                case KeyEvent.KEYCODE_ZOOM_OUT:
                    return "Zoom Out";
                case KeyEvent.KEYCODE_FOCUS:
                    return "Camera Focus";
                case KeyEvent.KEYCODE_APP_SWITCH:
                    return "App Switch";
                case KeyEvent.KEYCODE_BUTTON_START:
                    return "Start";
                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    return "Select";
                case KeyEvent.KEYCODE_SETTINGS:
                    return "Settings";
                default:
                    // Turn e.g. "KEYCODE_MEDIA_EJECT" into "Media Eject"
                    final String codeName = KeyEvent.keyCodeToString(keyCode);
                    if (codeName.startsWith("KEYCODE_")) {
                        final StringBuilder builder = new StringBuilder();
                        // Word 0 is the "keycode" prefix and is skipped; each remaining word gets
                        // an upper-case first letter, with spaces between. For example
                        // KEYCODE_BRIGHTNESS_UP gives "Brightness Up".
                        final String[] codeWords = codeName.toLowerCase(Locale.US).split("_");
                        for (int i = 1; i < codeWords.length; ++i) {
                            final char[] codeChars = codeWords[i].trim().toCharArray();

                            codeChars[0] = Character.toUpperCase(codeChars[0]);
                            if (i > 1) {
                                builder.append(" ");
                            }

                            builder.append(codeChars);
                        }

                        return builder.toString();
                    }
            }
        }
        return "" + keyCode;
    }

    /**
     * getSize returns the area apps can use, without system decorations; the getReal* variants
     * include them. The nav-bar helpers rely on the difference between the two.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public static int getRealWidth(Context context) {
        WindowManager wm = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size.x;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public static int getRealHeight(Context context) {
        WindowManager wm = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size.y;
    }

    /**
     * Checks only that the platform has an entry for the mobile network type; it does not look at
     * whether that network is connected.
     */
    public static boolean hasMobileConnection(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null);
    }

    /**
     * Silent and vibrate both count as muted, so only the normal ringer mode returns false.
     */
    public static boolean isMute(Context mContext) {
        boolean mute = false;
        AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioMgr.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            mute = true;
        }
        return mute;
    }

    /**
     * A missing secure setting reads as 5000. Examples of the clamp: 30000 gives 10000, and 0
     * gives 5000.
     */
    public static long getTimeout(Context mContext) {
        long timeoutSetByUser = Settings.Secure.getInt(mContext.getContentResolver(), "lock_screen_lock_after_timeout", 5000);
        // Clamp to the range 5 to 10 seconds
        if (timeoutSetByUser < 5000) {
            timeoutSetByUser = 5000;
        } else if (timeoutSetByUser > 10000) {
            timeoutSetByUser = 10000;
        }
        return timeoutSetByUser;
    }

    /**
     * Checks WRITE_SECURE_SETTINGS. True if the grant is held or an earlier probe succeeded.
     * Otherwise it runs a root grant when a root shell is available, or probes by writing
     * policy_control back unchanged. Only a successful probe returns true on this call.
     */
    public static boolean hasPermission(Context context) {
        boolean passed = true;
        String permission = "android.permission.WRITE_SECURE_SETTINGS";
        int res = context.checkCallingOrSelfPermission(permission);
        if (res != PackageManager.PERMISSION_GRANTED && !Common.hasSecurePermission) {
            if (RootContext.isRootShellRunning()) {
                // The pm grant command names this app's package as a literal string. The grant
                // helps later calls only; this call still falls through to false.
                RootContext.commandCapture(context, "pm grant com.lornevia.aiogestures android.permission.WRITE_SECURE_SETTINGS");
            } else {
                // Writing the current value back only succeeds if secure settings may be written
                final String oldValue = Settings.Global.getString(context.getContentResolver(),
                        "policy_control");
                // A null value leaves nothing to write back, so there is no probe and the result
                // is false.
                if (oldValue != null) {
                    try {
                        Settings.Global.putString(context.getContentResolver(),
                                "policy_control", oldValue);
                        hasSecurePermission = true;
                        return true;
                    } catch (SecurityException e) {
                        hasSecurePermission = false;
                        e.printStackTrace();
                    }
                }
            }
            passed = false;
        }
        return passed;
    }

    /**
     * Same shape as hasPermission, for SET_ANIMATION_SCALE, but with no probe and no cache. It
     * returns false whenever the grant is missing, even after a root grant was sent.
     */
    public static boolean hasAnimationPermission(Context context) {
        boolean passed = true;
        String permission = "android.permission.SET_ANIMATION_SCALE";
        int res = context.checkCallingOrSelfPermission(permission);
        if (res != PackageManager.PERMISSION_GRANTED) {
            if (RootContext.isRootShellRunning()) {
                RootContext.commandCapture(context, "pm grant com.lornevia.aiogestures android.permission.SET_ANIMATION_SCALE");
            }
            passed = false;
        }
        return passed;
    }

    public static boolean hasVibrator(Context mContext) {
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator.hasVibrator();
    }

    /**
     * AIRPLANE_MODE_ON is 1 when airplane mode is on; a missing value reads as 0, which means off.
     */
    public static boolean isAirplaneTurnedOn(Context mContext) {
        int airplaneMode = Settings.Global.getInt(
                mContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0);
        if (airplaneMode == 1) {
            return true;
        }
        return false;
    }

    /**
     * immersive_toggle takes precedence. When it is set, or when neither preference is set,
     * immersiveVisibility decides. Only systemui_statusbar on its own defers to
     * Device.getInstance().
     */
    public static boolean isBarVisible(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean toggleState = prefs.getBoolean("immersive_toggle", false);
        boolean navigationIsVisible = true;
        if (toggleState)
            navigationIsVisible = immersiveVisibility(context);
        else if (prefs.getBoolean("systemui_statusbar", false))
            navigationIsVisible = Device.getInstance().isNavBarVisible();
        else {
            navigationIsVisible = immersiveVisibility(context);
        }
        return navigationIsVisible;
    }

    /**
     * Visible unless shown otherwise. With secure-settings permission, CommonAction's
     * expanded-desktop state decides; without it, a running ImmersiveService means hidden. Calling
     * hasPermission here may run a root grant or the policy_control probe.
     */
    public static boolean immersiveVisibility(Context context) {
        boolean navigationIsVisible = true;
        if (hasPermission(context)) {
            boolean expandedDesktop = CommonAction.getExpandedDesktopState(context.getContentResolver());
            if (expandedDesktop)
                navigationIsVisible = false;
        } else {
            if (ImmersiveService.isServiceRunning())
                navigationIsVisible = false;
        }
        return navigationIsVisible;
    }

    /**
     * Adds one package name per enabled input method, so a package that provides several keyboards
     * appears more than once.
     */
    public static List<String> getKeyboardList(Context context) {
        List<String> mList = new ArrayList<>();
        InputMethodManager manager =
                (InputMethodManager) context.
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethodList = manager.getEnabledInputMethodList();
        if (!inputMethodList.isEmpty()) {
            for (InputMethodInfo imi : inputMethodList) {
                mList.add(imi.getPackageName());
            }
        }
        return mList;
    }

    /**
     * Lists the package of every activity that answers the HOME intent, not only the default one;
     * a package can repeat.
     */
    public static List<String> getLauncherList(Context context) {
        List<String> mList = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> lst = pm.queryIntentActivities(i, 0);
        if (!lst.isEmpty()) {
            for (ResolveInfo resolveInfo : lst) {
                mList.add(resolveInfo.activityInfo.packageName);
            }
        }
        return mList;
    }

    /**
     * The toast the older triggers (HorizontalPieControlTrigger, ActionPanelCustomization) post
     * 2 s after the kill-app action.
     */
    public static void toastRunnable(Context context) {
        // Shows the toast at once; any delay is left to the caller.
        AppContext.makeToast(context.getString(R.string.kill_app));
    }

    /**
     * Maps each launcher activity's component to the ApplicationInfo type used here, which is not
     * the platform class named in full in packageToAppName. Readers take snapshots while loadCache
     * builds a new map and swaps it in.
     */
    public static class AppCache {
        private static AtomicReference<Map<ComponentName, ApplicationInfo>> mAppsCache =
                new AtomicReference<>(Collections.<ComponentName, ApplicationInfo>emptyMap());

        /**
         * Returns the map currently published. loadCache replaces the map instead of mutating it,
         * so a snapshot does not change under the reader. Before the first successful load it is
         * an empty immutable map.
         */
        public static Map<ComponentName, ApplicationInfo> getCacheSnapshot() {
            return mAppsCache.get();
        }

        /**
         * Returns false when the launcher query throws, returns null, or loses the swap race.
         * Entries are keyed by component, so a repeated component keeps the last one put.
         */
        public static boolean loadCache(Context context) {
            final PackageManager manager = context.getPackageManager();

            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            final List<ResolveInfo> apps;
            try {
                apps = manager.queryIntentActivities(mainIntent, 0);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (apps == null) {
                Log.e(TAG, "Unable to retrieve device applications!");
                return false;
            }

            // Read before building, so compareAndSet can detect a concurrent replacement. When two
            // loads overlap, the one finishing second returns false and its map is discarded.
            final Map<ComponentName, ApplicationInfo> currentCache = mAppsCache.get();
            final int appsCount = apps.size();
            final Map<ComponentName, ApplicationInfo> stagingCache = new HashMap<ComponentName, ApplicationInfo>(appsCount);
            for (int i = 0; i < appsCount; i++) {
                final ResolveInfo resolveInfo = apps.get(i);
                final ActivityInfo info = resolveInfo.activityInfo;
                if (info != null) {
                    // Activities for which getApplicationInfo returns null are skipped and do not
                    // enter the cache.
                    final ApplicationInfo application = ApplicationInfo.getApplicationInfo(info, context);
                    if (application != null) {
                        stagingCache.put(application.mComponentName, application);
                    }
                }
            }
            // Only replace the cache if nobody else changed it meanwhile
            return mAppsCache.compareAndSet(currentCache, stagingCache);
        }
    }

    /**
     * True only when show_soft_back, hard_startPref and soft_back_long are all set and no root
     * shell is running.
     */
    public static boolean softBackOverlay(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showSoftBack = prefs.getBoolean("show_soft_back", false);
        boolean hardPrefEnabled = prefs.getBoolean("hard_startPref", false);
        boolean softBackLong = prefs.getBoolean("soft_back_long", false);
        boolean root = RootContext.isRootShellRunning();
        return showSoftBack && hardPrefEnabled && softBackLong && !root;
    }

    /**
     * First tries the store-pinned intent. If no activity handles it, the same market URI is sent
     * without a package so any market handler can open it. If that also fails, a toast reports it.
     */
    public static void rateUsActivity(Context context) {
        try {
            context.startActivity(googlePlayIntent(context));
        } catch (ActivityNotFoundException anf) {
            final Intent otherMarket = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName()));
            otherMarket.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(otherMarket);
            } catch (Exception e) {
                AppContext.makeToast(context.getString(R.string.google_play_not_found_));
            }
        }
    }

    /**
     * Opens the tablet or phone main screen depending on isTablet. Only a code is passed: 2 for
     * the root-failure string and 1 for any other id, so the text itself is not sent.
     */
    public static void displayMessage(Context context, int text) {
        Intent intent;
        if (isTablet(context))
            intent = new Intent(context, TabletActivity.class);
        else
            intent = new Intent(context, MainActivity.class);
        intent.putExtra("number", text == R.string.failed_to_acquire_root_access ? 2 : 1);
        intent.setAction("test");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts the app again from its launcher screen in a new task (PreferenceFragment2 finishes
     * its screen first).
     */
    public static void restartTheApp(Context context) {
        Intent intent = new Intent(context, SplashScreen.class);
        // CLEAR_TASK, used with NEW_TASK, removes the activities of an existing task, so the
        // splash screen starts on a fresh stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void appUninstallation(Context context) {
        // Builds the package URI from SplashScreen's Java package name, the same name
        // checkAccessibility compares against, so it assumes that name equals the installed
        // application id.
        Uri packageURI = Uri.parse("package:" + SplashScreen.class.getPackage().getName());
        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(uninstallIntent);
    }

    /**
     * Collects the package of every activity that handles image capture; a package with several
     * such activities repeats.
     */
    public static List<String> getCameraPagkageList(Context context) {
        List<String> cameraList = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> lst = pm.queryIntentActivities(i, 0);
        if (!lst.isEmpty()) {
            for (ResolveInfo resolveInfo : lst) {
                cameraList.add(resolveInfo.activityInfo.packageName);
            }
        }
        return cameraList;
    }

    /**
     * Uses the platform's ApplicationInfo to read the label, and returns "(unknown)" when the
     * package is not installed.
     */
    private static String packageToAppName(Context context, final String packageName) {
        final PackageManager pm = context.getApplicationContext().getPackageManager();
        android.content.pm.ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
        return applicationName;
    }

    public static int themeColorForDialog(Context context) {
        // Returns the platform's device-default dialog theme whatever context is passed.
        return android.R.style.Theme_DeviceDefault_Dialog;
    }

    @SuppressLint("NewApi")
    public static boolean isScreenActive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    /**
     * Both single_tap and status_startPref must be set.
     */
    public static boolean singleTapForLollipop(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean singleTap = prefs.getBoolean("single_tap", false);
        boolean statusStart = prefs.getBoolean("status_startPref", false);
        return singleTap && statusStart;
    }

    /**
     * Compares class names against the running-service list. From API 26 that list holds only the
     * caller's own services, which is enough when checking this app's services.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Five conditions must all hold: a stored SOFT_HOME_LONG_intent, show_soft_home set,
     * hard_startPref set or isHardKey passed, API 23 or higher, and a running root shell.
     */
    public static boolean shouldDisableSearch(Context context, boolean isHardKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean hasSoft = prefs.getString("SOFT_HOME_LONG_intent", null) != null;
        boolean showSoftHome = prefs.getBoolean("show_soft_home", false);
        boolean hardPrefEnabled = prefs.getBoolean("hard_startPref", false) || isHardKey;
        boolean root = RootContext.isRootShellRunning();
        return hasSoft && showSoftHome && hardPrefEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && root;
    }

    public static boolean isRootAvailable() {
        return rootAvailable;
    }

    public static void setRootAvailable(boolean rootAvailable) {
        Common.rootAvailable = rootAvailable;
    }

    public static int getMarginFlags(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns one of two fixed integer values, chosen by the keyboard_detection preference.
        return prefs.getBoolean("keyboard_detection", false) ? 8519976 : 8388904;
    }


    /**
     * Starts at 72 px and takes the platform navigation_bar_height dimen if it exists. A measured
     * width gap then replaces it, and a height gap after that, so the last applicable value wins.
     * Example: real 1080x2340 with usable 1080x2214 gives 126.
     */
    public static int getNavbarHeight(Context context) {
        int result = 72;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = resources.getDimensionPixelSize(resourceId);

        if (Common.getScreenWidth(context) < Common.getRealWidth(context))
            result = Common.getRealWidth(context) - Common.getScreenWidth(context);

        if (Common.getScreenHeight(context) < Common.getRealHeight(context))
            result = Common.getRealHeight(context) - Common.getScreenHeight(context);

        return result;
    }

    /**
     * Starts at 24 and takes the stored calculated value if it is above 0 and below 200. The
     * platform status_bar_height dimen overrides both when present. The result is then scaled by
     * 1.5 and truncated: for example 63 becomes 94.
     */
    public static int getStatusBarHeight(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int result = 24;
        int byCalculate = prefs.getInt("calculated_status_bar_height", result);
        if (byCalculate > 0 && byCalculate < 200)
            result = byCalculate;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = context.getResources().getDimensionPixelSize(resourceId);

        result = (int) (result * 1.5);
        return result;
    }

}
