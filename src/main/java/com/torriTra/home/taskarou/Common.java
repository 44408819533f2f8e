/*
 * Collects static helpers that the rest of the app calls to read shared preferences, query system
 * services and the package manager, measure screen and bar sizes, turn key codes into readable
 * labels and map action strings to drawable ids. A little process-wide state lives here: a lazily
 * cached keyguard manager, atomic haptic settings, a volatile accessibility flag and the AppCache
 * map of launcher activities. The accessibility flag starts false and is set by
 * checkAccessibility, then read later by the timer thread in updateNotificationService.
 * isBarVisible picks a detection method by preference and may delegate to immersiveVisibility,
 * which in turn calls hasPermission.
 */
package com.torriTra.home.taskarou;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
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
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import be.mirenia.hidebar.Device;

import com.torriTra.home.taskarou.service.ImmersiveService;
import com.torriTra.home.taskarou.service.NotificationService;
import com.lornevia.aiogestures.R;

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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

// This class contains functions, constants
// and other common snippets of code that do not fit anywhere else.
public class Common {
    /**
     * The log tag is the fully qualified class name; AppCache uses it when the launcher query
     * returns null.
     */
    public static final String TAG = Common.class.getName();

    public static final String TASKAROU_KEY_PACKAGE_NAME = "com.torriTra.extras.taskarou";
    public static final String PACKAGE_UPDATE_BROADCAST = "com.torriTra.home.taskarou.packageupdate";

    public static final boolean HAPTIC_FLAG_DEFAULT = true;
    public static final int HAPTIC_PERIOD = 15;
    public static final String VIBRATE_PERIOD_PREF = "vibratePeriod";

    /**
     * Atomic so that threads can read and update the haptic toggle and period without locking;
     * they start from HAPTIC_FLAG_DEFAULT and HAPTIC_PERIOD.
     */
    public static final AtomicBoolean hapticFlag = new AtomicBoolean(HAPTIC_FLAG_DEFAULT);
    public static final AtomicInteger hapticPeriod = new AtomicInteger(HAPTIC_PERIOD);

    /**
     * Resolves an activity's icon through its application's resources. If those resources can't be
     * loaded, or the activity reports icon id 0, it returns the package manager's default activity
     * icon instead of null.
     */
    public static Drawable getFullResIcon(ActivityInfo info, PackageManager pm) {
        Resources resources = null;
        try {
            // A package that can't be found leaves resources null, which sends control to the
            // default icon at the end.
            resources = pm.getResourcesForApplication(info.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (resources != null) {
            int id = info.getIconResource();
            if (id != 0) {
                return getFullResIcon(resources, id, pm);
            }
        }
        return pm.getDefaultActivityIcon();
    }

    /**
     * Tries the density-specific lookup first. Any exception from it falls back to plain
     * getDrawable at the current density, and a NotFoundException there falls back to the default
     * activity icon, so a drawable is returned on every path.
     */
    @SuppressLint("NewApi")
	public static Drawable getFullResIcon(Resources resources, int iconId,
			PackageManager pm) {
		// 320 dpi is the extra-high density bucket
		Drawable d;
		try {
			d = resources.getDrawableForDensity(iconId, 320);
		} catch (Exception e) {
			try {
				d = resources.getDrawable(iconId);
			} catch (Resources.NotFoundException e1) {
				d = pm.getDefaultActivityIcon();
			}
		}

		return d;
	}
    
	/**
	 * Cached on first use from whichever context reaches isLocked first; later calls reuse it
	 * whatever context they pass.
	 */
	private static KeyguardManager keyguardManager;
    
    @SuppressLint("NewApi")
	public static boolean isLocked(Context ctx) {
		if (keyguardManager == null) {
			keyguardManager = (KeyguardManager) ctx
					.getSystemService(Context.KEYGUARD_SERVICE);
		}

		return keyguardManager.isKeyguardLocked();
	}
    
    /**
     * Returns true only when Build.MANUFACTURER, lowercased with Locale.US, equals the single
     * value in the check and at least one of three pen-related preferences is set. On any other
     * manufacturer the preferences are never read.
     */
    public static boolean hasSpen(Context ctx) {
		boolean result = false;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		if (Build.MANUFACTURER.toLowerCase(Locale.US).equals("samsung")) {
			// If the stylus service is enabled, assume they have a pen
			if (prefs.getBoolean("stylus_startPref", false)) {
				result = true;
			} // If they have a pen setting enabled, assume they have a pen
			else if (prefs.getBoolean("spen_available", false)) {
				result = true;
			} // if they have button style pen enabled, assume they have pen
			else if (prefs.getBoolean("spen_style", false)) {
				result = true;
			}

		}
		return result;
	}

    /**
     * Scans at most the five most recent tasks and stops at the first one whose top or base
     * activity belongs to packageName; that task counts only if its numRunning is non-zero. A
     * first match with zero running activities ends the loop and returns false, even if a later
     * task would also match.
     */
    public static boolean isAppRunning(Context context, String packageName) {
        List<ActivityManager.RunningTaskInfo> taskInfos;
        boolean processStatus;
        ActivityManager manager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);

        processStatus = false;

        taskInfos = manager.getRunningTasks(5);
        String baseActivity, topActivity;
        for (ActivityManager.RunningTaskInfo taskInfo : taskInfos) {
            topActivity = taskInfo.topActivity.getPackageName();
            baseActivity = taskInfo.baseActivity.getPackageName();
            if (topActivity.equals(packageName) || baseActivity.equals(packageName)) {
                if (taskInfo.numRunning != 0)
                    processStatus = true;
                break;
            }
        }
        return processStatus;
    }

    /**
     * Gets the package name of the package that is the default home package
     *
     * @param context the context to check in
     * @return the package name of the activity resolved for the home intent
     */
    public static String getLauncherName(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        return res.activityInfo.packageName;
    }

    /**
     * @param context the applications context
     * @return boolean indicating if power menu may be used
     */
	public static boolean powerMenuAvailable(Context context) {
		boolean result = false;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("power_menu_available", false)) {
			result = true;
		} else {
			// always available on Lollipop and newer
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				result = true;
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1
					|| Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (Build.MANUFACTURER.equals("samsung")) {
					result = true;
				} else {
					// Check if com.samsung.android.app.assistantmenu is
					// installed, if yes show option
					try {
						// getPackageInfo throws NameNotFoundException when the package is absent,
						// and the catch turns that into false.
						context.getPackageManager().getPackageInfo(
								"com.samsung.android.app.assistantmenu", 0);
						result = true;
					} catch (final Exception ex) {
						result = false;
					}
				}

			}
		}

		return result;
	}

    /**
     * Display a toast message with given context and preference context. The toast
     * is only shown if the corresponding preference is enabled.
     *
     * @param message   to be displayed
     * @param context   with which to display the toast
     * @param forceShow boolean to force showing
     */
    public static void showToast(String message, Context context, boolean forceShow) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // show_toast defaults to true, so toasts appear unless the user has turned them off;
        // forceShow bypasses the preference.
        if ((prefs.getBoolean("show_toast", true)) || forceShow) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Compares each running app process name with procName for exact equality and returns on the
	 * first match. Secondary processes declared with a colon suffix have names of the form
	 * package:suffix, so a bare package name won't match them.
	 */
	public static boolean isProcessRunning(String procName, Context context) {
		// get the activity Manager class
				ActivityManager activityManager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);

				// get a list of running processes(we are only interested in this)
				List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
						.getRunningAppProcesses();

				// iterate over the process list to find the required process
				for (int i = 0; i < procInfos.size(); i++) {

					// look for our required process
					if (procInfos.get(i).processName.equals(procName)) {
						return true;
					}
				}
				return false;
	}

    /**
     * Blocks the calling thread for time milliseconds. An interruption ends the sleep early and is
     * only printed, so callers can't tell the wait was cut short.
     */
    public static void sleepThread(int time) {
    	try {
    		Thread.sleep(time);
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Prefixes the installed versionName with a lowercase v, so versionName 2.1 gives "v2.1".
     */
    public static String getAppVersion(Context c){
  		PackageInfo pInfo = null;
  		try {
  			pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(),
  					0);
  		} catch (PackageManager.NameNotFoundException e) {
  			e.printStackTrace();
  		}
  		String version = pInfo.versionName;
  		return "v" + version;
  	}

    /**
     * Checks if the device is a tablet.
     *
     * @param context the context to check in
     * @return true if the screen is large or extra large, or marked as tablet
     */
	public static boolean isTablet(Context context) {
		boolean result = false;
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		boolean custom = (context.getResources().getString(R.string.screen_type).equals("isTablet"));

		if (xlarge) {
			result = true;
		} else if (large) {
			result = true;
		} else if (custom) {
			result = true;
		}
		return result;
	}

    /**
     * Check if the device has a navbar with actual buttons like back, home, ...
     *
     * @param context The application context
     * @return true if there is a navigation bar, false otherwise
     */
	public static boolean hasNavigationBar(Context context) {
		boolean result = false;
		int status_id = 0;
        int navigation_id = 0;
        int system_id = 0;

		try {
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
		try {
			navigationBarHeight = context.getResources().getDimensionPixelSize(navigation_id);
		} catch (Resources.NotFoundException e) {
		}

        int systemBarHeight = 0;
        try {
            systemBarHeight = context.getResources().getDimensionPixelSize(system_id);
        } catch (Resources.NotFoundException e) {
        }

		int statusBarHeight = 0;
		try {
			statusBarHeight = context.getResources().getDimensionPixelSize(status_id);
		} catch (Resources.NotFoundException e) {
		}

		// Adds the height and width gaps between the real display and the app area. For example, a
		// 1080x1920 panel with a 1080x1794 app area gives 126 + 0 = 126, while a device whose app
		// area fills the panel gives 0.
		int realHeight = getNavigationBarHeight(context) + getNavigationBarWidth(context);

		if (statusBarHeight > 0 && systemBarHeight + navigationBarHeight > 0 && realHeight > 0) {
			result = true;
		}

		return result;
	}

    /**
     * Returns the real display height minus the app-usable height from getScreenHeight, so the
     * result is the space taken by system decorations along that axis. Below API 17, getRawHeight
     * is called by reflection; if that fails, real_height stays 0 and the result is negative.
     */
    @SuppressLint("NewApi")
    public static int getNavigationBarHeight(Context context) {
      int real_height = 0;
      WindowManager wm  = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (Build.VERSION.SDK_INT >= 17) {
        Point size = new Point();
        display.getRealSize(size);
        real_height = size.y;
      } else {
        try {
        Method mGetRawH = Display.class.getMethod("getRawHeight");
        real_height = (Integer) mGetRawH.invoke(display);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return real_height - getScreenHeight(context);
    }

    /**
     * Does the same calculation along the x axis. With a side navigation bar in landscape, this is
     * where the gap appears: 1920 real minus 1794 usable gives 126.
     */
    @SuppressLint("NewApi")
    public static int getNavigationBarWidth(Context context) {
      int real_width = 0;
      WindowManager wm  = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (Build.VERSION.SDK_INT >= 17) {
        Point size = new Point();
        display.getRealSize(size);
        real_width = size.x;
      } else {
        try {
        Method mGetRawW = Display.class.getMethod("getRawWidth");
        real_width = (Integer) mGetRawW.invoke(display);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return real_width - getScreenWidth(context);
    }

    /**
     * Check if the device offers a built-in expanded desktop or immersive mode setting.
     *
     * @param context The application context
     * @return true if such a setting is present, false otherwise
     */
    public static boolean hasExpandedDesktop(final Context context) {
        boolean fakenav = false;
        
        int expanded_state = Settings.System.getInt(context.getContentResolver(), "expanded_desktop_state", -1);
		int desktop_mode = Settings.System.getInt(context.getContentResolver(), "immersive_mode", -1);
		int oppo_expanded = Settings.System.getInt(context.getContentResolver(), "expanded_desktop_style", -1);

		if (expanded_state == 0 || expanded_state == 1) {
			fakenav = true;
		} else if (desktop_mode == 0 || desktop_mode == 1) {
			fakenav = true;
		} else if (desktop_mode == 2 || desktop_mode == 3) {
			fakenav = true;
		} else if (oppo_expanded == 0 || oppo_expanded == 1 || oppo_expanded == 2) {
			fakenav = true;
		}
        return fakenav;
    }

    /**
     * Intent to request device admin rights.
     *
     * @param mComponentName The ComponentName of the device admin receiver.
     * @return the intent requesting device admin rights.
     */
	public static Intent devicePolicyIntent(ComponentName mComponentName) {

		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				"Other");

		return intent;
	}


	/**
	 * Update notification ticker after a one second delay.
	 * 
	 * @param context
	 */
	public static void updateNotificationService(final Context context) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();

				if (Common.isAccessibilityServiceEnabled()) {
					Intent start = new Intent(context, NotificationService.class).setAction("update_dot");
					context.startService(start);
				}

			}
		}, 1000);
	}
	

    /**
     * Reports whether the package named in the call is installed. getPackageInfo throws for an
     * absent package, and any exception counts as not installed.
     */
    public static boolean hasGooglePlay(Context context){
    	boolean tester = false;
    	try {
			context.getPackageManager()
					.getPackageInfo("com.android.vending", 0);
			tester = true;
		} catch (final Exception ex) {
			tester = false;
		}
		return tester; 
    }
    
  	/**
  	 * Returns true if any of five start preferences is set. Each defaults to false, so a fresh
  	 * install reports no service enabled.
  	 */
  	public static boolean serviceEnabled(Context context) {
  		SharedPreferences prefs = PreferenceManager
  				.getDefaultSharedPreferences(context);
  		boolean enableOne = prefs.getBoolean("touch_startPref", false);
  		boolean enableTwo = prefs.getBoolean("stylus_startPref", false);
  		boolean enableThree = prefs.getBoolean("status_startPref", false);
  		boolean enableFour = prefs.getBoolean("hard_startPref", false);
  		boolean enableFive = prefs.getBoolean("gesture_receiver_enabled", false);
  		return enableOne || enableTwo || enableThree || enableFour || enableFive;
  	}
    
    /**
     * Volatile because checkAccessibility writes it and the Timer thread in
     * updateNotificationService reads it.
     */
    private static volatile boolean accessibilityEnabled = false;
    
    public static boolean isAccessibilityServiceEnabled()
	{
		return accessibilityEnabled;
	}

    public static void setAccessibilityEnabled(boolean enabled)
	{
		accessibilityEnabled = enabled;
	}
    
/**
 * Rebuilds the flag from the system's current list of enabled accessibility services with generic
 * feedback. The match is by displayed label text, compared against the app_name string from the
 * fab library's resources. Services without resolve info are skipped.
 */
public static void checkAccessibility(Context context) {
		
		// Starts false so that a service no longer in the enabled list resets the flag.
		boolean enabled = false;
		
		String serviceLabel = context.getString(com.melnykov.fab.R.string.app_name);
		
		PackageManager pm = context.getPackageManager();
		AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		
		List<AccessibilityServiceInfo> enabledServiceList = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
		
		for (AccessibilityServiceInfo enabledService : enabledServiceList)
		{
			ResolveInfo resolveInfo = enabledService.getResolveInfo();
			if (resolveInfo == null) continue;
			
			String infoLabel = resolveInfo.loadLabel(pm).toString();
			if (serviceLabel.equals(infoLabel))
			{
				enabled = true;
			}
			
		}
		// Published once after the loop, so readers never see a value from a partly scanned list.
		setAccessibilityEnabled(enabled);
		
	}

    /**
     * Helper function to quickly generate an intent to look for this app's
     * package on Google Play
     *
     * @param context with which to build the intent
     * @return the intent to open Google Play with this app's package
     */
	public static Intent googlePlayIntent(Context context) {
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.setPackage("com.android.vending");
		return goToMarket;
	}
	
	
	/**
	 * Returns true when the gesture_receiver set is non-empty, when gesture_receiver_enabled is
	 * set, or when either listed vendor package is installed. The if/else chain is equivalent to
	 * an OR of the three flags, and both package probes always run before the decision.
	 */
	public static boolean isHTC(Context context) {
		boolean tester = false;
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		Set<String> enabled_receiver = prefs.getStringSet(
				"gesture_receiver", new HashSet<String>());
		// This will tell us if the user has enabled HTC gesture support
		final boolean receiver_one = !enabled_receiver.isEmpty();
		final boolean receiver_two = prefs.getBoolean("gesture_receiver_enabled", false);
		boolean receiver_three = false;
		
		try {
			context.getPackageManager()
					.getPackageInfo("com.htc.wifidisplay", 0);
						
			receiver_three = true;
		} catch (final PackageManager.NameNotFoundException ex) {
		}
		
		try {
			context.getPackageManager()
					.getPackageInfo("com.htc.AutoMotive", 0);
						
			receiver_three = true;
		} catch (final PackageManager.NameNotFoundException ex) {
		}
		
		if (receiver_one) {
			tester = true;
		} else if(receiver_two) {
			tester = true;
		} else if(receiver_three){
			tester = true;
		}
		
		return tester;
	}
	
	/**
	 * Follows the same rule as isHTC but probes a single vendor package. The gesture preferences
	 * are shared, so a user who enabled gesture support makes both methods return true.
	 */
	public static boolean isLG(Context context) {
		boolean tester = false;
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		Set<String> enabled_receiver = prefs.getStringSet(
				"gesture_receiver", new HashSet<String>());
		// This will tell us if the user has enabled LG gesture support
		final boolean receiver_one = !enabled_receiver.isEmpty();
		final boolean receiver_two = prefs.getBoolean("gesture_receiver_enabled", false);
		boolean receiver_three = false;
		
		try {
			context.getPackageManager()
					.getPackageInfo("com.lge.slideaside", 0);
						
			receiver_three = true;
		} catch (final PackageManager.NameNotFoundException ex) {
		}

		
		if (receiver_one) {
			tester = true;
		} else if(receiver_two) {
			tester = true;
		} else if(receiver_three){
			tester = true;
		}
		
		return tester;
	}

	/**
     * Check if usage statistics may be collected.
     *
     * @return boolean indicating if statistics are enabled and the current
     * month is March 2015.
     */
	public static boolean collectData(Context context) {
		boolean dataCollection = false;
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		boolean collect_stats = prefs.getBoolean("send_statistics", true);
		
		if (collect_stats && year == 2015 && month == 2) {
			dataCollection = true;
		}
		
		return dataCollection;
	}
	
	/**
	 * Convert stored key code to string so user can see it.
	 * 
	 * @param stored
	 * @return String
	 */
	public static String keyToString(String stored) {
		String readable;
		String[] keys = stored.trim().split("[^0-9]+");
		List<String> tokens = new ArrayList<String>();
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] != null && !keys[i].equals("0")) {
				tokens.add(keyToString(Integer.parseInt(keys[i])));
			}
		}
		readable = TextUtils.join("+", tokens);
		return readable;
	}
	
	/**
	 * Convert integer to string so user can see it.
	 * 
	 * @param in
	 * @return String
	 */
	@SuppressLint("NewApi")
    public static String keyToString(Integer in) {
        if (in != null) {
            switch (in) {
                case KeyEvent.KEYCODE_CALL:
                    return "Call";
                case KeyEvent.KEYCODE_ENDCALL:
                    return "End Call";
                case KeyEvent.KEYCODE_POWER:
                    return "Power";
                case KeyEvent.KEYCODE_HOME:
                    return "Home";
                case KeyEvent.KEYCODE_MENU:
                    return "Menu";
                case KeyEvent.KEYCODE_BACK:
                    return "Back";
                case KeyEvent.KEYCODE_SEARCH:
                    return "Search";
                case KeyEvent.KEYCODE_CAMERA:
                    return "Camera";
                case KeyEvent.KEYCODE_FOCUS:
                    return "Camera Focus";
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
                case KeyEvent.KEYCODE_PAGE_UP:
                    return "Page Up";
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    return "Page Down";
                case KeyEvent.KEYCODE_VOLUME_UP:
                    return "Volume Up";
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return "Volume Down";
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    return "Volume Mute";
                case KeyEvent.KEYCODE_MUTE:
                    return "Mic Mute";
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    return "Headset Hook";
                case KeyEvent.KEYCODE_MUSIC:
                    return "Music";

                case KeyEvent.KEYCODE_APP_SWITCH:
                    return "App Switch";
                case KeyEvent.KEYCODE_ASSIST:
                    return "Assist";

                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    return "Media Fast Forward";
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    return "Media Next";
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    return "Media Play/Pause";
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    return "Media Play";
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    return "Media Pause";
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    return "Media Previous";
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    return "Media Rewind";
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    return "Media Stop";
                case KeyEvent.KEYCODE_FUNCTION:
                    return "Function";
                case KeyEvent.KEYCODE_BUTTON_START:
                    return "Start";
                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    return "Select";
                    
                // These raw numbers must not equal any constant used in the cases above, because
                // Java rejects duplicate case labels at compile time.
                case 206:
                	return "3D Mode";
                case 168:
                	return "Zoom In";
                case 169:
                	return "Zoom Out";
                case 176:
                	return "Settings";
                case 122:
                	return "Home";
                case 83:
                	return "Notification";

                case KeyEvent.KEYCODE_MEDIA_RECORD:
                    return "Media Record";
                    
                default:
                    // keyCodeToString returns KEYCODE_ plus the constant name for known codes and
                    // the bare decimal number otherwise. Named codes are split into words,
                    // capitalised and joined with spaces, so KEYCODE_BRIGHTNESS_DOWN becomes
                    // "Brightness Down". A bare number fails the prefix test and falls through to
                    // the decimal text at the end.
                    String sOut = KeyEvent.keyCodeToString(in);
                    if (sOut.startsWith("KEYCODE_")) {
                        sOut = sOut.toLowerCase(Locale.US);
                        String[] sParts = sOut.split("_");
                        final StringBuilder sb = new StringBuilder();
                        // Starting at index 1 skips the "keycode" word that the lowercased prefix
                        // leaves in sParts[0].
                        for (int i = 1; i < sParts.length; i++) {
                            final char[] cArray = sParts[i].trim().toCharArray();
                            cArray[0] = Character.toUpperCase(cArray[0]);
                            if (i > 1)
                                sb.append(" ");
                            sb.append(cArray);
                        }
                        sOut = sb.toString();
                        return sOut;
                    }
            }

        }
        return in+"";
    }

	/**
	 * Display.getSize gives the area available to the app, which can exclude system decorations;
	 * the navigation bar helpers subtract this from the real size.
	 */
	public static int getScreenWidth(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		return width;
	}
	
	public static int getScreenHeight(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		return height;
	}

    /**
     * Check if the screen is currently turned on.
     *
     * @param context The application context
     * @return boolean indicating if the screen is ON or OFF
     */
	@SuppressLint("NewApi")
	public static boolean isScreenOn(Context context) {
		// On API 20 and newer, isInteractive is used; older versions call the earlier isScreenOn.
		// Both come from PowerManager.
		boolean screenOn = true;
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.KITKAT_WATCH) {
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = manager.isInteractive();
        } else {
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = manager.isScreenOn();
        }
        return screenOn;
	}
	
	

	/**
	 * @param context The application context
	 * @return int Status bar height scaled by 1.5, at most 200
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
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

	/**
	 * @param context The application context
	 * @return int Status bar height, at most 150
	 */
	public static int getRealStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		} else {
			result = 100;
		}

		if (result > 150) {
			result = 150;
		}

		return result;
	}
	
	  /**
	   * Action strings prefixed isApp_ map to built-in drawables by the remaining name, with the
	   * applications-settings icon for unknown names, so "isApp_BACK" gives the back icon. Strings
	   * prefixed short_ all get one shared icon. Anything else returns 0, which is never a valid
	   * resource id.
	   */
	  public static int drawableSelection(String intent){
			int mDrawable = 0;
			
			if (intent.startsWith("isApp_")){
				// replace removes every occurrence of the prefix, not only the leading one.
				String newIntent = intent.replace("isApp_", "");
				if (newIntent.equals("HOME")) {
					mDrawable = R.drawable.com_android_systemui_ic_sysbar_home;
				} else if (newIntent.equals("SCREENSHOT")) {
					mDrawable = R.drawable.status_bar_toggle_screenshot;
				} else if (newIntent.equals("INPUT")) {
					mDrawable = R.drawable.ic_action_keyboard;
				} else if (newIntent.equals("STATUS")) {
					mDrawable = R.drawable.icon_btn_notification_dark;
				} else if (newIntent.equals("NOTIFICATIONPANEL")) {
					mDrawable = R.drawable.icon_btn_notification_dark;
				} else if (newIntent.equals("QUICKSETTINGS")) {
					mDrawable = R.drawable.statusbar_settings;
				} else if (newIntent.equals("CUSTOMTOGGLES")){
					mDrawable = R.drawable.ic_quicksettings_settings_amazon_dark;
				} else if (newIntent.equals("ACTIONS")){
					mDrawable = R.drawable.home_icon_btn_all_apps;
				} else if (newIntent.equals("POWER")){
					mDrawable = R.drawable.status_bar_toggle_shutdown;
				} else if (newIntent.equals("BACK")){
					mDrawable = R.drawable.com_android_systemui_ic_sysbar_back;
				} else if (newIntent.equals("MINIMIZE")){
					mDrawable = R.drawable.ic_action_expand;
				} else if (newIntent.equals("RECENT")){
					mDrawable = R.drawable.com_android_systemui_ic_sysbar_recent;
				} else if (newIntent.equals("MENU")){
					mDrawable = R.drawable.assistant_menu_edit_icon_menu;
				} else if (newIntent.equals("VOLUMEUP")){
					mDrawable = R.drawable.volume_up;
				} else if (newIntent.equals("VOLUMEDOWN")){
					mDrawable = R.drawable.volume_down;
				} else if (newIntent.equals("MUTE")){
					mDrawable = R.drawable.tw_ic_audio_vol_mute_holo_dark;
				} else if (newIntent.equals("SAMEVOLUME")){
					mDrawable = R.drawable.volume_same;
				} else if (newIntent.equals("SEARCHLONG")){
					mDrawable = R.drawable.ic_action_search;
				} else if (newIntent.equals("SEARCH")){
					mDrawable = R.drawable.ic_action_search;
				} else if (newIntent.equals("VOICE")){
					mDrawable = R.drawable.ic_action_microphone;
				} else if (newIntent.equals("SCREEN")){
					mDrawable = R.drawable.appbar_sleep;
				} else if (newIntent.equals("HIDE")){
					mDrawable = R.drawable.ic_action_full_screen;
				} else if (newIntent.equals("SETTINGS")){
					mDrawable = R.drawable.ic_action_settings;
				} else if (newIntent.equals("ALTTAB")){
					mDrawable = R.drawable.ic_action_repeat;
				} else if (newIntent.equals("SCROLL")){
					mDrawable = R.drawable.ic_to_top;
				} else if (newIntent.equals("KILL")){
					mDrawable = R.drawable.ic_sysbar_killtask;
				} else {
					mDrawable = R.drawable.ic_settings_applications;
				}	
				
			} else if (intent.startsWith("short_")){
				// all shortcuts use the same icon
				mDrawable = R.drawable.toolbar_edit_shortcuts;
			}

			return mDrawable;
		}
	  
		/**
		 * The feature flag describes hardware the system declares; it says nothing about whether
		 * NFC is currently switched on.
		 */
		public static boolean hasNFC(Context context){
			boolean mBoolean = false;
			if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
				// device support NFC
				mBoolean = true;
		    } else {
				// device not support NFC
				mBoolean = false;
		    }
		    return mBoolean;
		}
		
		/**
		 * Like hasNFC, this reports declared hardware, not whether the flash is free or usable
		 * right now.
		 */
		public static boolean hasFlashlight(Context context){
			boolean mBoolean = false;
			// if device support camera flash?
			if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
				// device support flash
				mBoolean = true;
		    } else {
				// device not support flash
				mBoolean = false;
		    }
		    return mBoolean;
		}
		
		
		/**
		 * Returns true when the connectivity service exists and reports network info for the
		 * mobile type at all; it does not check whether that network is connected.
		 */
		public static boolean hasMobileConnection(Context context) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null;
		}
		
		/**
		 * Silent and vibrate ringer modes both count as muted; only normal mode returns false.
		 */
		public static boolean isMute(Context mContext) {
			AudioManager audioMgr;
			audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			int ringer = audioMgr.getRingerMode();
			switch (ringer) {
			case AudioManager.RINGER_MODE_SILENT:
				return true;
			case AudioManager.RINGER_MODE_VIBRATE:
				return true;
				default:
					return false;
			}
		}
		

  		/**
  		 * Reads the secure lock-after-timeout setting in milliseconds, defaulting to 5000 when
  		 * unset, then clamps it to the range 5000 to 10000. For example, 30000 becomes 10000 and 0
  		 * becomes 5000.
  		 */
  		public static long getTimeout(Context mContext){
  			long timeout = Settings.Secure.getInt(mContext.getContentResolver(),
  					"lock_screen_lock_after_timeout", 5000);
  			
  			if (timeout < 5000) {
  				timeout = 5000; // make at least 5 seconds
  			} else if (timeout > 10000) {
  				timeout = 10000; // at most 10 seconds
  			}
  			return timeout;
  		}

		/**
		 * Reports whether WRITE_SECURE_SETTINGS is already granted. When it is not and a root
		 * shell is running, a pm grant command is issued as a side effect, but the return value is
		 * still the result of the check made before that command.
		 */
		public static boolean hasPermission(final Context mContext) {
			boolean granted = true;
			final String permission = "android.permission.WRITE_SECURE_SETTINGS";
			final int passed = mContext.checkCallingOrSelfPermission(permission);
			
			if (passed != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				if (RootContext.isRootShellRunning()) {
					RootContext.runCommand("pm grant " + mContext.getPackageName() + " " + permission);
				}
			}
			return granted;
		}
		
		
		/**
		 * Asks the vibrator service whether the hardware has a vibrator.
		 */
		public static boolean hasVibrator(Context mContext){
			boolean mBoolean = false;
			Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			
			mBoolean =  vibrator.hasVibrator();
			
			return mBoolean;
		}

	/**
	 * Reads AIRPLANE_MODE_ON with a default of 0, so a missing value counts as off; only the
	 * stored value 1 returns true.
	 */
	public static boolean isAirplaneTurnedOn(final Context context) {
		boolean airplaneModeOnByDefault;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			airplaneModeOnByDefault = Settings.System.getInt(
					context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
		} else {
			airplaneModeOnByDefault = Settings.System.getInt(
					context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
		}
		return airplaneModeOnByDefault;
	}

	/**
	 * Detect if bars are currently visible.
	 *
	 * @param context The application context
	 * @return boolean indicating if system bars are currently visible.
	 */
	public static boolean isBarVisible(final Context context) {
		boolean visible = false;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				&& prefs.getBoolean("immersive_toggle", false)) {
			visible = Common.immersiveVisibility(context);
		} else if (prefs.getBoolean("built_in_toggle", false)) {
			// first check if the expanded desktop function is enabled
			boolean expanded_state = false;
			boolean desktop = false;
			// Bars count as hidden when expanded_desktop_state is 1 or immersive_mode is 1, 2 or
			// 3. A missing key reads as -1 and leaves them visible.
			if (Settings.System.getInt(context.getContentResolver(), "expanded_desktop_state", -1) == 1) {
				expanded_state = true;
			}
			if (Settings.System.getInt(context.getContentResolver(), "immersive_mode", -1) == 1) {
				desktop = true;
			} else if (Settings.System.getInt(context.getContentResolver(), "immersive_mode", -1) == 2) {
				desktop = true;
			}  else if (Settings.System.getInt(context.getContentResolver(), "immersive_mode", -1) == 3) {
				desktop = true;
			}
            if (expanded_state || desktop) { 	// An expanded desktop mode is active
				visible = false;
			} else {
				visible = true;
			}
		} else if (prefs.getBoolean("systemui_toggle", false)) {
			visible = Device.getInstance().isSystembarVisible();
		} else if (prefs.getBoolean("systemui_statusbar", false)) {
			visible = Device.getInstance().isNavBarVisible();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				visible = Common.immersiveVisibility(context);
			} else {
				// This will be used for phones running API below Kitkat
				visible = Device.getInstance().isNavBarVisible();
			}
		}

		return visible;
	}

/**
 * Helper to decide if immersive mode is running or not depending on API level.
 * 
 * @param context
 * @return boolean indicating whether system bars are visible or not.
 */
private static boolean immersiveVisibility (Context context){
	boolean visible;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
			Common.hasPermission(context)) {
		boolean immersive = CommonAction.getExpandedDesktopState(context.getContentResolver());
		visible = !immersive;
	} else {
		visible = !ImmersiveService.isServiceRunning();
	}
	return visible;
}

    /**
     * Holds a map from component name to app info behind an AtomicReference, so readers get a
     * whole snapshot and never a half-built map. The map starts empty until loadCache succeeds.
     */
    public static class AppCache {
        private static AtomicReference<Map<ComponentName, ApplicationInfo>> mAppsCache =
                new AtomicReference<Map<ComponentName, ApplicationInfo>>(
                        Collections.<ComponentName, ApplicationInfo>emptyMap());

        public static Map<ComponentName, ApplicationInfo> getCacheSnapshot() {
            return mAppsCache.get();
        }

        /**
         * Queries every launcher activity, builds a fresh map and swaps it in. A null query result
         * logs an error, returns false and keeps the old cache.
         */
        public static boolean loadCache(Context context) {
            boolean retVal = false;
            final PackageManager packageManager = context.getPackageManager();
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            final List<ResolveInfo> apps =
                    packageManager.queryIntentActivities(mainIntent, 0);

            if (apps != null) {
                final Map<ComponentName, ApplicationInfo> currentApps = mAppsCache.get();
                final int appCount = apps.size();
                final Map<ComponentName, ApplicationInfo> newApps =
                        new HashMap<ComponentName, ApplicationInfo>(appCount);

                for (int i = 0; i < appCount; ++i) {
                    ResolveInfo resolveInfo = apps.get(i);
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    if (activityInfo != null) {
                        final ApplicationInfo applicationInfo =
                                ApplicationInfo.getApplicationInfo(activityInfo, context);
                        if (applicationInfo != null) {
                            // Entries whose helper returns null are skipped. If two entries share
                            // a component name, the later one wins.
                            newApps.put(applicationInfo.mComponentName, applicationInfo);
                        }
                    }
                }

                // The compareAndSet uses the snapshot read before building. If another thread
                // replaced the cache meanwhile, the swap fails, that thread's map stays, and false
                // is returned.
                retVal = mAppsCache.compareAndSet(currentApps, newApps);
            } else {
                Log.e(TAG, "Unable to retrieve device applications!");
            }

            return retVal;
        }


        /**
         * Returns null when cmp is not in the current snapshot, including before the first
         * successful load.
         */
        public static ApplicationInfo getAppFromCache(ComponentName cmp) {
            return getCacheSnapshot().get(cmp);
        }
    }

	  
	/**
	 * Detect what keyboard apps are enabled.
	 * 
	 * @param context
	 * @return list with keyboard packages if there are any
	 */
	public static List<String> getKeyboardList(Context context){
		List<String> mList = new ArrayList<String>();
		
		final InputMethodManager manager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		List<android.view.inputmethod.InputMethodInfo> inputMethodList = manager
				.getEnabledInputMethodList();
		if (!inputMethodList.isEmpty()) {
			for (int i = 0; i < inputMethodList.size(); i++) {
				InputMethodInfo imi = (inputMethodList.get(i));
				mList.add(imi.getPackageName());
			}
			return mList;
		}
		
			return mList;
	}
		
	/**
	 * Detects launcher apps.
	 * 
	 * @param context
	 * @return list with launcher app packages if there are any
	 */
	public static List<String> getLauncherList(Context context) {

		List<String> mList = new ArrayList<String>();
		PackageManager pm = context.getPackageManager();

		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> lst = pm.queryIntentActivities(intent, 0);
		if (!lst.isEmpty()) {
			for (ResolveInfo resolveInfo : lst) {
				mList.add(resolveInfo.activityInfo.packageName);
			}
			return mList;
	
	
		}
		
		return mList;
	}
}
