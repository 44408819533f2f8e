/*
 * Static helpers that read device state, system settings and the app's default shared preferences
 * to decide which features apply, build intents, turn key codes into readable names and list apps
 * that handle given intents. Most methods are stateless and take a Context on each call. A few
 * keep process-wide static state: a cached navigation-bar answer, a lazily fetched
 * KeyguardManager, an accessibility flag written by checkAccessibility and read on a timer thread,
 * a cached secure-settings result and a camera package list. isBarVisible goes through
 * immersiveVisibility, which can go through hasPermission, so a visibility query may trigger a
 * permission probe. AppCache holds a map of launchable activities that loadCache swaps in whole.
 */
package com.home.taskarou;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Instrumentation;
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
import android.os.Binder;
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

import de.fennolio.android.preference.sample.TabletActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

public class Common {
	private static final String TAG = Common.class.getName();
	/**
	 * Three states: -1 not yet computed, 0 no bar, 1 bar. hasNavigationBar writes 0 before
	 * measuring and 1 only on success, so a negative answer is cached too and never rechecked in
	 * this process.
	 */
	private static int hasBar = -1;
	/**
	 * Fetched on the first isLocked call from whatever Context is passed then, and reused
	 * afterwards.
	 */
	private static KeyguardManager keyguardManager;
	/**
	 * Volatile because it is written by checkAccessibility or setAccessibilityEnabled and read
	 * from the Timer thread started in updateNotificationService.
	 */
	private static volatile boolean accessibilityEnabled;
	/**
	 * Set to true once hasPermission manages to write policy_control; while true, hasPermission
	 * returns true without checking again. It is reset only by a SecurityException from that
	 * write.
	 */
	private static boolean hasSecurePermission;
	private static boolean shouldDismissDialog;
	/**
	 * Filled lazily by getCameraPagkageList; an empty list counts as not loaded, so it is queried
	 * again on the next call.
	 */
	private static List<String> cameraList;

	public static boolean isShouldDismissDialog() {
		return shouldDismissDialog;
	}

	public static void setShouldDismissDialog(boolean shouldDismissDialog) {
		Common.shouldDismissDialog = shouldDismissDialog;
	}

	/**
	 * Loads the activity's icon from its owning package's resources; if those resources can't be
	 * loaded or the icon id is 0, the platform default activity icon is returned.
	 */
	static Drawable getFullResIcon(android.content.pm.ActivityInfo activityInfo, PackageManager pm) {
		Resources resources = null;

		try {
			resources = pm.getResourcesForApplication(activityInfo.applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (resources != null) {
			int iconId = activityInfo.getIconResource();
			if (iconId != 0) {
				return getFullResIcon(resources, iconId, pm);
			}
		}

		return pm.getDefaultActivityIcon();
	}

	@SuppressLint("NewApi")
	private static Drawable getFullResIcon(Resources resources, int iconId, PackageManager pm) {
		Drawable icon;

		try {
			// A missing drawable also falls back to the default activity icon, so this never
			// returns null from a lookup failure.
			icon = resources.getDrawable(iconId);
		} catch (Resources.NotFoundException e) {
			icon = pm.getDefaultActivityIcon();
		}

		return icon;
	}

	@SuppressLint("NewApi")
	public static boolean isLocked(Context mContext) {
		if (keyguardManager == null) {
			keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
		}
		// Reports whether the keyguard is showing, whether or not it is secured.
		return keyguardManager.isKeyguardLocked();
	}
    // Points the user to uninstall the application
    public static void appUninstallation(Context mContext) {
        // The package comes from MainActivity's Java package name, not Context.getPackageName, so
        // the uninstall prompt targets whichever package that name is.
        Uri packageURI = Uri.parse("package:" + MainActivity.class.getPackage().getName());
        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
        // NEW_TASK lets this start from a non-activity Context such as a service.
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(uninstallIntent);
    }

    public static boolean hasSpen(Context mContext) {
		boolean bSpen = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Only for the one manufacturer string compared here; then true if any of four preference
		// flags is set. Other devices always get false, whatever the preferences say.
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

	static boolean isAppRunning(Context context, String packageName) {
		// Only the five most recent tasks are inspected; on newer platforms getRunningTasks may
		// return only the caller's own tasks.
		@SuppressWarnings("deprecation") List<ActivityManager.RunningTaskInfo> list = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(5);
		boolean isAppRunning = false;
		for (ActivityManager.RunningTaskInfo info : list) {
			// The loop stops at the first task whose top or base activity belongs to the package.
			// If that task has numRunning 0, the result is false even when a later task would
			// match.
			if ((info.topActivity.getPackageName().equals(packageName)) || (info.baseActivity.getPackageName().equals(packageName))) {
				if (info.numRunning != 0) {
					isAppRunning = true;
					break;
				}
				break;
			}
		}
		return isAppRunning;
	}

	public static String getLauncherName(Context mContext) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// With several home apps and no default chosen, the resolved activity may be the system
		// chooser, so the package returned is not necessarily a launcher.
		ResolveInfo res = mContext.getPackageManager().resolveActivity(intent, 0);
		return res.activityInfo.packageName;
	}

	public static boolean powerMenuAvailable(Context mContext) {
		boolean isAvailable = false;
		if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("power_menu_available", false)) {
			isAvailable = true;
		}
		// From API 21 the result is true whatever the preference says.
		if (Build.VERSION.SDK_INT >= 21) {
			isAvailable = true;
		}
		return isAvailable;
	}

	public static boolean isProcessRunning(String process, Context context) {
		ActivityManager am = null;
		am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// Exact match on process name; on newer platforms this list may hold only the caller's own
		// processes.
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		for (int i = 0; i < procInfos.size(); i++) {
			if (procInfos.get(i).processName.equals(process)) {
				return true;
			}
		}
		return false;
	}

	public static void sleepThread(int val) {
		// Thread.sleep throws IllegalArgumentException on negative values, so those become 1 ms;
		// zero passes through.
		if (val < 0) {
			val = 1;
		}
		try {
			Thread.sleep(val);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static String getAppVersion(Context context) {
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// For example, versionName "2.3" gives "v2.3".
		String version = pInfo.versionName;
		return "v" + version;
	}

	public static boolean isTablet(Context context) {
		// The value comes from resource qualifiers, so it follows the current configuration.
		return context.getResources().getBoolean(R.bool.isTablet);
	}

	/**
	 * True only when the status-bar height resource is positive, the navigation or system bar
	 * height resource is positive, and the real display exceeds the usable area in either
	 * dimension. The answer is computed once and cached in hasBar.
	 */
	public static boolean hasNavigationBar(final Context context) {
		if (hasBar == 0) {
			return false;
		}
		if (hasBar == 1) {
			return true;
		}
		// Caching 0 up front means that any return of false below is remembered as well.
		hasBar = 0;
		int navigation_id = 0;
		int system_id = 0;
		int status_id = 0;
		try {
			// getIdentifier returns 0 for an unknown name; getDimensionPixelSize(0) then throws
			// NotFoundException, which is caught below, leaving that height at 0.
			navigation_id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			status_id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			system_id = context.getResources().getIdentifier("system_bar_height", "dimen", "android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		int navigationBarHeight = 0;
		int systemBarHeight = 0;
		int statusBarHeight = 0;

		try {
			navigationBarHeight = context.getResources().getDimensionPixelSize(navigation_id);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		try {
			systemBarHeight = context.getResources().getDimensionPixelSize(system_id);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		try {
			statusBarHeight = context.getResources().getDimensionPixelSize(status_id);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		// The height gap covers a bar at the bottom, the width gap covers one at the side. For
		// example, real 1080x1920 against usable 1080x1776 gives 0 + 144 = 144.
		int navigationBarGap = getNavigationBarHeight(context) + getNavigationBarWidth(context);
		if (statusBarHeight > 0 && navigationBarHeight + systemBarHeight > 0 && navigationBarGap > 0) {
			hasBar = 1;
			return true;
		}
		return false;
	}

	@SuppressLint("NewApi")
	private static int getNavigationBarHeight(Context context) {
		int real_height;
		int screen_height;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		Point size = new Point();
		display.getRealSize(size);
		real_height = size.y;

		screen_height = getScreenHeight(context);
		// Real size includes system decorations and getScreenHeight excludes them, so the
		// difference is the bar's height, or 0 when the bar isn't along that edge.
		return real_height - screen_height;
	}

	@SuppressLint("NewApi")
	private static int getNavigationBarWidth(Context context) {
		int real_width;
		int screen_width;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		Point size = new Point();
		display.getRealSize(size);
		real_width = size.x;

		screen_width = getScreenWidth(context);
		return real_width - screen_width;
	}

	public static boolean hasExpandedDesktop(Context mContext) {
		// -1 marks an absent key. The result is true if any of these settings holds a value
		// recognised here, meaning the firmware offers the feature, not that it is active:
		// expanded_desktop_state 0 also gives true.
		int expandedDesktopState = Settings.System.getInt(mContext.getContentResolver(), "expanded_desktop_state", -1);
		int immersiveMode = Settings.System.getInt(mContext.getContentResolver(), "immersive_mode", -1);
		int expandedDesktopStyle = Settings.System.getInt(mContext.getContentResolver(), "expanded_desktop_style", -1);
		return (expandedDesktopState == 0) || (expandedDesktopState == 1) || (immersiveMode == 0) || (immersiveMode == 1) || (immersiveMode == 2) || (immersiveMode == 3) || (expandedDesktopStyle == 0) || (expandedDesktopStyle == 1) || (expandedDesktopStyle == 2);
	}

	public static Intent devicePolicyIntent(ComponentName mComponentName) {
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Other");
		return intent;
	}

	public static void updateNotificationService(final Context context) {
		// Runs once, 500 ms later, on the Timer's own thread; cancel in finally ends that thread
		// even if startService throws.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// When the flag is false nothing is sent, so checkAccessibility or
					// setAccessibilityEnabled must run first for the update to take effect.
					if (Common.isAccessibilityServiceEnabled()) {
						context.startService(new Intent(context, NotificationService.class).setAction("update_dot"));
					}
				} finally {
					timer.cancel();
				}
			}
		}, 500);
	}

	public static boolean hasGooglePlay(Context mContext) {
		boolean googlePlayInstalled = false;
		try {
			// Any exception, including package not found, counts as not installed.
			mContext.getPackageManager().getPackageInfo("com.android.vending", 0);
			googlePlayInstalled = true;
		} catch (Exception e) {
		}
		return googlePlayInstalled;
	}

	public static boolean serviceEnabled(Context mContext) {
		boolean enabled = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// True when any of the five start flags is set; each defaults to false.
		if ((prefs.getBoolean("touch_startPref", false)) || (prefs.getBoolean("stylus_startPref", false)) || (prefs.getBoolean("status_startPref", false)) || (prefs.getBoolean("hard_startPref", false)) || (prefs.getBoolean("gesture_receiver_enabled", false))) {
			enabled = true;
		}
		return enabled;
	}

	public static boolean isAccessibilityServiceEnabled() {
		return accessibilityEnabled;
	}

	public static void setAccessibilityEnabled(boolean accessibilityEnabled) {
		Common.accessibilityEnabled = accessibilityEnabled;
	}

	/**
	 * Sets the flag once, to true if an enabled generic-feedback service has a label equal
	 * to this app's name. The match is by label only, so any such service with that label counts.
	 */
	public static void checkAccessibility(Context context) {
		boolean enabled = false;
		String serviceLabel = context.getString(R.string.app_name);
		AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		PackageManager pm = context.getPackageManager();
		// Only services registered with generic feedback are listed, so this app's service must
		// declare that feedback type to be found.
		List<AccessibilityServiceInfo> enabledServiceList = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);

		for (AccessibilityServiceInfo info : enabledServiceList) {
			ResolveInfo resolveInfo = info.getResolveInfo();
			if (resolveInfo == null) {
				continue;
			}
			String infoName = resolveInfo.loadLabel(pm).toString();
			if (serviceLabel.equals(infoName)) {
				enabled = true;
			}
		}
		// Each call overwrites the flag, so an empty service list turns it back to false.
		accessibilityEnabled = enabled;
	}

	public static Intent googlePlayIntent(Context mContext) {
		Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Restricting the intent to the store package makes startActivity throw
		// ActivityNotFoundException when that app is absent, which rateUsActivity relies on to try
		// its fallback.
		goToMarket.setPackage("com.android.vending");
		return goToMarket;
	}

	public static boolean isHTC(Context context) {
		boolean isHTC = false;
		// From API 23 always false. Below that, true if the gesture_receiver set is non-empty,
		// gesture_receiver_enabled is set, or either package below is installed.
		if (Build.VERSION.SDK_INT < 23) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Set<String> set = prefs.getStringSet("gesture_receiver", new HashSet<String>());
			boolean gestureReceiver = !set.isEmpty();
			boolean enabled = prefs.getBoolean("gesture_receiver_enabled", false);

			boolean navDoc = false;
			try {
				// Each lookup is independent; a missing package only logs a stack trace and leaves
				// navDoc as it was.
				context.getPackageManager().getPackageInfo("com.htc.wifidisplay", 0);
				navDoc = true;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			try {
				context.getPackageManager().getPackageInfo("com.htc.AutoMotive", 0);
				navDoc = true;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (gestureReceiver || enabled || navDoc) {
				isHTC = true;
			}
		}
		return isHTC;
	}

	public static boolean isLG(Context context) {
		boolean isLG = false;
		// Same pattern as isHTC, except that it checks one package: always false from API 23.
		if (Build.VERSION.SDK_INT < 23) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Set<String> set = prefs.getStringSet("gesture_receiver", new HashSet<String>());
			boolean gestureReceiver = !set.isEmpty();
			boolean enabled = prefs.getBoolean("gesture_receiver_enabled", false);

			boolean knock = false;
			try {
				context.getPackageManager().getPackageInfo("com.lge.slideaside", 0);
				knock = true;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (gestureReceiver || enabled || knock) {
				isLG = true;
			}
		}
		return isLG;
	}

	public static boolean collectData(Context mContext) {
		boolean needToCollect = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		// send_statistics defaults to true. Calendar.MONTH is zero-based, so 8 and 9 are one less
		// than the usual month numbers; outside the single year tested the result is always false.
		if ((prefs.getBoolean("send_statistics", true)) && (year == 2015) && ((month == 8) || (month == 9))) {
			needToCollect = true;
		}
		return needToCollect;
	}

	// converts a key code into a readable key name
	@SuppressLint("NewApi")
	public static String keyToString(Integer keyCode) {
		// A null code skips everything and ends at the last return, which yields the text "null".
		if (keyCode != null) {
			// Explicit labels take precedence over the derived names below; KEYCODE_MOVE_HOME also
			// yields "Home", so it reads the same as KEYCODE_HOME.
			switch (keyCode) {
				case KeyEvent.KEYCODE_HOME:
					return "Home";
				case KeyEvent.KEYCODE_BACK:
					return "Back";
				case KeyEvent.KEYCODE_CALL:
					return "Call";
				case KeyEvent.KEYCODE_ENDCALL:
					return "End Call";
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
				case KeyEvent.KEYCODE_VOLUME_UP:
					return "Volume Up";
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					return "Volume Down";
				case KeyEvent.KEYCODE_POWER:
					return "Power";
				case KeyEvent.KEYCODE_CAMERA:
					return "Camera";
				case KeyEvent.KEYCODE_HEADSETHOOK:
					return "Headset Hook";
				case KeyEvent.KEYCODE_FOCUS:
					return "Camera Focus";
				case KeyEvent.KEYCODE_MENU:
					return "Menu";
				case KeyEvent.KEYCODE_NOTIFICATION:
					return "Notification";
				case KeyEvent.KEYCODE_SEARCH:
					return "Search";
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					return "Media Play/Pause";
				case KeyEvent.KEYCODE_MEDIA_STOP:
					return "Media Stop";
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					return "Media Next";
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					return "Media Previous";
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					return "Media Rewind";
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					return "Media Fast Forward";
				case KeyEvent.KEYCODE_MUTE:
					return "Mic Mute";
				case KeyEvent.KEYCODE_PAGE_UP:
					return "Page Up";
				case KeyEvent.KEYCODE_PAGE_DOWN:
					return "Page Down";
				case KeyEvent.KEYCODE_BUTTON_START:
					return "Start";
				case KeyEvent.KEYCODE_BUTTON_SELECT:
					return "Select";
				case KeyEvent.KEYCODE_FUNCTION:
					return "Function";
				case KeyEvent.KEYCODE_MOVE_HOME:
					return "Home";
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					return "Media Play";
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					return "Media Pause";
				case KeyEvent.KEYCODE_MEDIA_RECORD:
					return "Media Record";
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					return "Volume Mute";
				case KeyEvent.KEYCODE_ZOOM_IN:
					return "Zoom In";
				case KeyEvent.KEYCODE_ZOOM_OUT:
					return "Zoom Out";
				case KeyEvent.KEYCODE_SETTINGS:
					return "Settings";
				case KeyEvent.KEYCODE_APP_SWITCH:
					return "App Switch";
				case KeyEvent.KEYCODE_3D_MODE:
					return "3D Mode";
				case KeyEvent.KEYCODE_MUSIC:
					return "Music";
				case KeyEvent.KEYCODE_ASSIST:
					return "Assist";
				default:
					break;
			}

			// Fallback built from the platform constant name: "KEYCODE_MEDIA_EJECT" becomes parts
			// "keycode", "media", "eject", and skipping index 0 gives "Media Eject".
			// keyCodeToString returns the bare number for unknown codes, which doesn't start with
			// KEYCODE_ and so drops to the last return.
			String keyCodeName = KeyEvent.keyCodeToString(keyCode);
			if (keyCodeName.startsWith("KEYCODE_")) {
				String[] stringArray = keyCodeName.toLowerCase(Locale.US).split("_");
				StringBuilder sb = new StringBuilder();
				char[] charArray;
				for (int i = 1; i < stringArray.length; i++) {
					charArray = stringArray[i].trim().toCharArray();
					charArray[0] = Character.toUpperCase(charArray[0]);
					if (i > 1) {
						sb.append(" ");
					}
					sb.append(charArray);
				}
				return sb.toString();
			}
		}
		// Reached for null or codes with no platform name, returning the number as text.
		return keyCode + "";

	}

	// converts a string of key codes into a "+" separated list of key names
	public static String keyToString(String keyCode) {
		// Any run of non-digits is a separator and zeros are skipped. For example, "24, 0, 25"
		// gives "Volume Up+Volume Down".
		String[] codes = keyCode.trim().split("[^0-9]+");
		List<String> output = new ArrayList<>();
		for (int i = 0; i < codes.length; i++) {
			if ((codes[i] != null) && (!codes[i].equals("0"))) {
				output.add(keyToString(Integer.parseInt(codes[i])));
			}
		}
		return TextUtils.join("+", output);
	}

	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// getSize gives the usable app area without system decorations, which
		// getNavigationBarHeight and getNavigationBarWidth subtract from the real size.
		display.getSize(size);
		int screenWidth = size.x;
		return screenWidth;
	}

	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenHeight = size.y;
		return screenHeight;
	}

	public static int getStatusBarHeight(Context context) {
		int result;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

		// The resource height is scaled by 1.5, with the compound assignment truncating back to
		// int, then capped at 200; 100 is used when the resource is absent. For example, 75 gives
		// 112, and 150 gives 225, capped to 200.
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
			result *= 1.5;
		} else {
			result = 100;
		}
		if (result > 200) {
			result = 200;
		}
		return result;
	}

	public static boolean hasMobileConnection(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo returns null when the device doesn't support that network type, so this
		// reports mobile support, not an active connection.
		return (connectivity != null) && (connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null);
	}

	public static boolean isMute(Context mContext) {
		AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioMgr.getRingerMode();
		// Vibrate-only counts as muted along with silent.
		return (ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE);
	}

	public static long getTimeout(Context mContext) {
		// Defaults to 5000 when the setting is absent, then clamps to 5000..10000: 0 becomes 5000,
		// and 30000 becomes 10000.
		long timeout = Settings.Secure.getInt(mContext.getContentResolver(), "lock_screen_lock_after_timeout", 5000);
		if (timeout < 5000) {
			timeout = 5000;
		} else if (timeout > 10000) {
			timeout = 10000;
		}
		return timeout;
	}

	public static boolean hasPermission(Context context) {
		int passed = context.checkCallingOrSelfPermission("android.permission.WRITE_SECURE_SETTINGS");
		if ((passed == PackageManager.PERMISSION_GRANTED) || (hasSecurePermission)) {
			return true;
		}
		// With a root shell the grant command is issued, but this call still returns false; only a
		// later call sees the granted permission.
		if (RootContext.isRootShellRunning()) {
			RootContext.commandCapture(context, "pm grant com.lornevia.aiogestures android.permission.WRITE_SECURE_SETTINGS");
		} else {
			//First apply the previous values if exist
			String oldValue = Settings.Global.getString(context.getContentResolver(), "policy_control");
			// With no existing value there is nothing to write back, so no probe is made and the
			// result is false.
			if (oldValue != null) {
				try {
					// Writing the current value back leaves the setting as it was while proving
					// write access, which is then cached in hasSecurePermission.
					Settings.Global.putString(context.getContentResolver(), "policy_control", oldValue);
					hasSecurePermission = true;
					return true;
				} catch (SecurityException e) {
					hasSecurePermission = false;
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public static boolean hasAnimationPermission(Context context) {
		boolean granted = false;
		// Below API 21 always false. With a root shell the grant is issued, but this call still
		// returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int passed = context.checkCallingOrSelfPermission("android.permission.SET_ANIMATION_SCALE");
			if (passed == PackageManager.PERMISSION_GRANTED) {
				granted = true;
			} else if (RootContext.isRootShellRunning()) {
				RootContext.commandCapture(context, "pm grant com.lornevia.aiogestures android.permission.SET_ANIMATION_SCALE");
			}
		}
		return granted;
	}

	public static void simulateKeystroke(final int KeyCode) {
		// sendKeyDownUpSync waits for the event to be handled and can't run on the main thread, so
		// it gets a thread of its own; no result or failure reaches the caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyCode);
			}
		}).start();
	}

	public static boolean hasVibrator(Context mContext) {
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		return vibrator.hasVibrator();
	}

	public static boolean isAirplaneTurnedOn(Context mContext) {
		int airplaneMode = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		// The setting stores 1 for on; any other value, or absence (default 0), gives false.
		return airplaneMode == 1;
	}

	public static boolean isBarVisible(Context context) {
		boolean visible = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Precedence: immersive_toggle first, then built_in_toggle, then systemui_statusbar; if
		// none is set, immersiveVisibility decides.
		if (prefs.getBoolean("immersive_toggle", false)) {
			visible = immersiveVisibility(context);
		} else if (prefs.getBoolean("built_in_toggle", false)) {
			int expandedDesktopState = Settings.System.getInt(context.getContentResolver(), "expanded_desktop_state", -1);
			int immersiveMode = Settings.System.getInt(context.getContentResolver(), "immersive_mode", -1);
			// Unlike hasExpandedDesktop, value 0 here counts as visible; only an active state
			// hides the bar.
			if ((expandedDesktopState == 1) || (immersiveMode == 1) || (immersiveMode == 2) || (immersiveMode == 3)) {
				visible = false;
			}
		} else {
			if (prefs.getBoolean("systemui_statusbar", false)) {
				visible = Device.getInstance().isNavBarVisible();
			} else {
				visible = immersiveVisibility(context);
			}
		}
		return visible;
	}

	public static boolean immersiveVisibility(Context context) {
		boolean visible = true;
		// From API 21 with secure-settings access the state is read from settings; otherwise the
		// bar counts as hidden exactly while ImmersiveService reports it is running. hasPermission
		// may issue a root grant as a side effect.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (hasPermission(context))) {
			boolean mBoolean = CommonAction.getExpandedDesktopState(context.getContentResolver());
			if (mBoolean) {
				visible = false;
			} else {
				visible = true;
			}
		} else {
			if (ImmersiveService.isServiceRunning()) {
				visible = false;
			} else {
				visible = true;
			}
		}
		return visible;
	}

	public static List<String> getKeyboardList(Context context) {
		List<String> mList = new ArrayList<>();
		InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only enabled input methods, as package names; a package providing several of them
		// appears once for each.
		List<InputMethodInfo> inputMethodList = manager.getEnabledInputMethodList();
		if (!inputMethodList.isEmpty()) {
			for (InputMethodInfo imi : inputMethodList) {
				mList.add(imi.getPackageName());
			}
		}
		return mList;
	}

	public static List<String> getLauncherList(Context context) {
		List<String> mList = new ArrayList<>();
		PackageManager pm = context.getPackageManager();
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		// Every home-category activity; a package with several such activities appears more than
		// once.
		List<ResolveInfo> lst = pm.queryIntentActivities(i, 0);
		if (!lst.isEmpty()) {
			for (ResolveInfo resolveInfo : lst) {
				mList.add(resolveInfo.activityInfo.packageName);
			}
		}
		return mList;
	}

	public static List<String> getDialerList(Context context) {
		List<String> mList = new ArrayList<>();
		PackageManager pm = context.getPackageManager();
		Intent i = new Intent(Intent.ACTION_DIAL);
		// The tel: data lets activities that filter on that scheme match the dial intent.
		i.setData(Uri.parse("tel:888888888"));
		List<ResolveInfo> lst = pm.queryIntentActivities(i, 0);
		if (!lst.isEmpty()) {
			for (ResolveInfo resolveInfo : lst) {
				mList.add(resolveInfo.activityInfo.packageName);
			}
		}
		return mList;
	}

	public static class AppCache {
		/**
		 * Starts as an immutable empty map. loadCache builds a new map and swaps it in rather than
		 * editing the current one, so a snapshot taken earlier is never changed by a reload.
		 */
		private static AtomicReference<Map<ComponentName, ApplicationInfo>> mAppsCache = new AtomicReference<>(Collections.<ComponentName, ApplicationInfo>emptyMap());

		public static Map<ComponentName, ApplicationInfo> getCacheSnapshot() {
			return mAppsCache.get();
		}

		public static boolean loadCache(Context context) {
			PackageManager manager = context.getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> apps = new ArrayList<>();
			try {
				apps = manager.queryIntentActivities(mainIntent, 0);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed query leaves the existing cache in place and reports false.
				return false;
			}
			if (apps == null) {
				Log.e(TAG, "Unable to retrieve device applications!");
				return false;
			}

			Map<ComponentName, ApplicationInfo> currentCache = mAppsCache.get();
			int count = apps.size();
			Map<ComponentName, ApplicationInfo> stagingCache = new HashMap<>(count);
			for (int i = 0; i < count; i++) {
				ResolveInfo resolveInfo = apps.get(i);
				ActivityInfo info = resolveInfo.activityInfo;
				if (info != null) {
					ApplicationInfo application = ApplicationInfo.getApplicationInfo(info, context);
					if (application != null) {
						// Keyed by component, so a repeated component keeps the last entry;
						// activities for which getApplicationInfo returns null are left out.
						stagingCache.put(application.mComponentName, application);
					}
				}
			}
			// The current map was read before building; if another loadCache swapped in a map
			// meanwhile, the swap fails, this new map is discarded, and false tells the caller to
			// retry.
			return mAppsCache.compareAndSet(currentCache, stagingCache);
		}
	}

	public static boolean softBackOverlay(Context context) {
		boolean enabled = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// All five conditions are required, including that no root shell is running and API 21 or
		// higher.
		if ((prefs.getBoolean("show_soft_back", false)) && (prefs.getBoolean("hard_startPref", false)) && (prefs.getBoolean("soft_back_long", false))
				&& (!RootContext.isRootShellRunning()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
			enabled = true;
		}
		return enabled;
	}

	public static void rateUsActivity(Context context) {
		try {
			context.startActivity(googlePlayIntent(context));
		} catch (ActivityNotFoundException anfe) {
			// Second attempt uses the same market URI without the package restriction, so any app
			// handling that scheme may open it; if none can, a toast is shown.
			Intent otherMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
			otherMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			try {
				context.startActivity(otherMarket);
			} catch (Exception e) {
				AppContext.makeToast(context.getString(R.string.google_play_not_found_));
			}
		}
	}

	public static void displayMessage(Context context, int text) {
		// The same text is passed twice, once as the resolved string and once as the raw resource
		// id.
		if (isTablet(context)) {
			TabletActivity.showMessage(context.getString(text), text);
		} else {
			MainActivity.showMessage(context.getString(text), text);
		}
	}

	public static List<String> getCameraPagkageList(Context context) {
		// The filled list is returned as the shared cached instance, so changes a caller makes to
		// it change the cache.
		if ((cameraList == null) || (cameraList.isEmpty())) {
			cameraList = new ArrayList<>();
			PackageManager pm = context.getPackageManager();
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			List<ResolveInfo> lst = pm.queryIntentActivities(i, 0);
			if (!lst.isEmpty()) {
				for (ResolveInfo resolveInfo : lst) {
					cameraList.add(resolveInfo.activityInfo.packageName);
				}
			}
		}
		return cameraList;
	}

	public static List<CharSequence> getCameraAppName(Context context) {
		List<CharSequence> mList = new ArrayList<>();
		PackageManager pm = context.getPackageManager();
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Not cached: queried on each call, in the order returned by queryIntentActivities.
		List<ResolveInfo> lst = pm.queryIntentActivities(i, 0);
		if (!lst.isEmpty()) {
			for (ResolveInfo resolveInfo : lst) {
				mList.add(packageToAppName(context, resolveInfo.activityInfo.packageName));
			}
		}
		return mList;
	}

	public static String packageToAppName(Context context, String packageName) {
		PackageManager pm = context.getApplicationContext().getPackageManager();
		android.content.pm.ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		// Packages that aren't installed yield "(unknown)" instead of throwing.
		final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
		return applicationName;
	}

	public static int themeColorForDialog(Context context) {
		int themeColor;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The default depends on isTablet: tablets get the light dialog theme and phones the dark
		// one until light_theme is set.
		if (prefs.getBoolean("light_theme", isTablet(context))) {
			themeColor = android.R.style.Theme_DeviceDefault_Light_Dialog;
		} else {
			themeColor = android.R.style.Theme_DeviceDefault_Dialog;
		}
		return themeColor;
	}

	@SuppressLint("NewApi")
	public static boolean isScreenActive(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// isInteractive is used from API 21 and isScreenOn below it; either reporting off gives
		// false, otherwise true.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (!pm.isInteractive())) {
			return false;
		} else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (!pm.isScreenOn())) {
			return false;
		}
		return true;
	}

	public static boolean singleTapForLollipop(Context context) {
		boolean enabled = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		boolean singleTap = prefs.getBoolean("single_tap", false);
		boolean statusStart = prefs.getBoolean("status_startPref", false);
		// All three must hold: API 21 or higher, single_tap and status_startPref.
		if ((lollipop) && (singleTap) && (statusStart)) {
			enabled = true;
		}
		return enabled;
	}

	public static boolean onlyOne(Context context) {
		boolean enabled = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean doubleTap = prefs.getBoolean("double_tap", false);
		boolean doubleTapRight = prefs.getBoolean("double_tap_right", false);
		// When both sides are enabled, the result is true only if they are mapped to the same
		// action; the defaults "1" and "2" differ, so unset values give false. For example, "3"
		// and "3" gives true. Exactly one side enabled gives true, neither gives false.
		if ((doubleTap) && (doubleTapRight)) {
			String left = prefs.getString("DOUBLE_TAP", "1");
			String right = prefs.getString("DOUBLE_TAP_RIGHT", "2");
			if (left.equals(right)) {
				enabled = true;
			}
		} else if ((doubleTap) || (doubleTapRight)) {
			enabled = true;
		} else if ((!doubleTap) && (!doubleTapRight)) {
			enabled = false;
		}
		return enabled;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean isOpAllowed(Context context, int mode) {
		return checkOp(context, mode);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean checkOp(Context context, int op) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			try {
				@SuppressWarnings("rawtypes")
				Class clazz = AppOpsManager.class;
				// The checkOp(int, int, String) overload is looked up by reflection at run time.
				// Any mode other than MODE_ALLOWED, or any reflection failure, gives false.
				Method dispatchMethod = clazz.getMethod("checkOp", int.class, int.class, String.class);
				// Outside a binder call, getCallingUid returns this process's own uid, so the op
				// is checked for this app.
				int mode = (Integer) dispatchMethod.invoke(manager, op, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
				if (mode == AppOpsManager.MODE_ALLOWED) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Below API 19 the check is not attempted and the result is false.
			Log.e(TAG, "Below API 19 cannot invoke!");
		}
		return false;
	}
}
