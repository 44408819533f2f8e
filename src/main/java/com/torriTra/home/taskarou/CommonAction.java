/*
 * Dispatches the actions the app triggers from gestures: the notification shade and quick
 * settings, recents, home, back, volume and mute, search, screen off, hiding the system bars,
 * killing apps or freeing memory, launching saved apps and shortcuts, media keys and airplane
 * mode. Each public static method chooses among routes in a fixed order: an enabled accessibility
 * service through Utils, a running root shell through RootContext, reflection into hidden platform
 * classes, or a plain intent. Many launch methods first call homePressed, and within 5 seconds of
 * a home press with a root shell they start their target through an "am start" command instead of
 * startActivity. Static fields cache reflection results, the device policy handles, the
 * reserved-package list and the memory dialog between calls, so every caller in the process shares
 * them.
 */
package com.torriTra.home.taskarou;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import be.mirenia.hidebar.Device;
import be.mirenia.hidebar.ToggleSystembarReceiver;

import com.torriTra.home.taskarou.receiver.AdminReceiver;
import com.torriTra.home.taskarou.service.ImmersiveService;
import com.torriTra.home.taskarou.service.NotificationEvents;
import com.torriTra.home.taskarou.service.QuickPullDownService;
import com.torriTra.home.taskarou.service.TaskarouService;
import com.torriTra.home.taskarou.util.Utils;
import com.lornevia.activities.QuickSettingsActivity;
import com.lornevia.activities.RecentApps;
import com.lornevia.activities.StatusBarActivity;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.aiogestures.R;
import com.lornevia.aiogestures.TemporaryStorage;
import com.lornevia.preference.FullScreenSettings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.zennolor.notifyme.ActionPanelView;

import wei.mark.standout.StandOutWindow;

public class CommonAction {

	/**
	 * The memory booster dialog currently shown, if any; boostDialog uses it so a second call
	 * closes the dialog instead of opening another.
	 */
	static AlertDialog dialog;
	/**
	 * True from just before boostDialog shows the dialog until its dismiss listener runs; callers
	 * read it through isDialogOpened.
	 */
	private static boolean dialogOpened;
	/**
	 * Cached by initRecents together with statusBarStubObject; it stays null until a lookup
	 * succeeds, so recentsRefelction repeats the lookup on each call until then.
	 */
	private static Method recentAppsMethod;
	private static Object statusBarStubObject;

	private static final String ISTATUS_BAR_NAME = "com.android.internal.statusbar.IStatusBarService";
	private static final String SERVICE_MANAGER_NAME = "android.os.ServiceManager";
	
	/**
	 * Built once by reservedList and read by killApp and optimize; optimize expects it to be
	 * non-null already.
	 */
	private static List<String> reservedPackages;

	/**
	 * Created lazily on the first non-root screenOff call and reused after that, like
	 * componentName below.
	 */
	private static DevicePolicyManager policyManager;
	private static ComponentName componentName;
	
	final public static String SHOW_MESSAGE_DIALOG_PREF = "showMessageDialog";
	public final static String TAG = CommonAction.class.getName();
	/**
	 * Also used as the default for the show_toast and show_animation preferences, so both are
	 * treated as on until the user changes them.
	 */
	public static final boolean DEFAULT_SHOW_MESSAGE_DIALOG = true;
	
	public static boolean isDialogOpened(){
		return dialogOpened;
	}
	
	/**
	 * Opens a status bar panel by reflecting on StatusBarManager. On API 17 and up, isNotification
	 * picks expandNotificationsPanel or expandSettingsPanel; older versions only offer expand, so
	 * both requests open the same panel there. Any reflection failure is printed and ignored.
	 */
	private static void invokePanel (Context mContext, boolean isNotification)
	{
		Object sbservice = mContext.getSystemService("statusbar");
		
		try {
				Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
				Method showsb;
				if (Build.VERSION.SDK_INT >= 17) {
					if (isNotification) {
						showsb = statusbarManager.getMethod( "expandNotificationsPanel");
					}
					else {
						showsb = statusbarManager.getMethod( "expandSettingsPanel");
					}
				}
				else {
					showsb = statusbarManager.getMethod( "expand");
				}
				showsb.invoke ( sbservice );	
			}
			catch (Exception e) {
				e.printStackTrace();
			}
	}

	
	/**
	 * Opens the app's own quick settings screen, used while the system bar is hidden. NEW_TASK is
	 * required because the context may not be an activity, and CLEAR_TASK makes each launch begin
	 * in a fresh task.
	 */
	public static void customToggle (Context mContext)
	{
		if (homePressed())
		{
			RootContext.runCommand ("am start -n com.lornevia.aiogestures/com.lornevia.activities.QuickSettingsActivity");
		}
		else 
		{
			Intent mIntent = new Intent (mContext, QuickSettingsActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mContext.startActivity (mIntent);
		}
	}
	
	/**
	 * True only when a root shell is running and the last home press recorded by TaskarouService
	 * was less than 5000 ms ago on the uptime clock; a press at 10000 checked at 14000 gives 4000
	 * and true. Callers then start activities through the root shell's am command instead of
	 * startActivity.
	 */
	private static boolean homePressed ()
	{
		boolean condition1 = RootContext.isRootShellRunning();
		boolean condition2 = (SystemClock.uptimeMillis() - TaskarouService.getHomePressedTime()) < 5000;
		
		return condition1 && condition2;
	}	
	
	/**
	 * Same two routes as customToggle, but the target is the app's status bar activity.
	 */
	private static void notificationWhenHidden (Context mContext)
	{
		if (homePressed())
		{
			RootContext.runCommand ("am start -n com.lornevia.aiogestures/com.lornevia.activities.StatusBarActivity");
		}
		else 
		{
			Intent mIntent = new Intent (mContext, StatusBarActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mContext.startActivity (mIntent);
		}
	}
	
	/**
	 * With the system bar hidden it falls back to the app's own quick settings screen. Otherwise
	 * it starts QuickPullDownService and expands quick settings by one of three routes chosen by
	 * API level, accessibility state and the sdk argument.
	 */
	public static void showQuickSettings (final Context context, int sdk)
	{
		Device device = Device.getInstance();
		if (!device.isSystembarVisible())
		{
			customToggle(context);
		}
		else 
		{
			context.startService(new Intent(context, QuickPullDownService.class));
			if (Build.VERSION.SDK_INT >= 21){
				// open the notification shade first, then expand quick settings
				Utils.openNotifications(context);
				// The 500 ms delay gives the shade time to open before the second expansion; the
				// task runs on the Timer's thread, not the main thread.
				new Timer().schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						Utils.openQuickSettings(context);
					}
				}, 500);
			}
			else if(Common.isAccessibilityServiceEnabled() && sdk>=17)
			{
				Utils.openQuickSettings(context);
			}
			else 
			{
				// Reached when the API level is 20 or below and either the accessibility service
				// is off or the sdk argument is below 17, so reflection is the last route.
				invokePanel (context, false);
			}
		}
		
	}
	
	/**
	 * With the bar visible, the shade opens through accessibility (sdk argument 16 or more) or
	 * through reflection. With the bar hidden, the floating_notification preference must be on,
	 * otherwise a toast explains this and the full screen settings page opens; with it on, the
	 * app's status bar activity is used only if the accessibility service is enabled.
	 */
	public static void showNotification (Context context, int sdk)
	{
		Device device = Device.getInstance();
		if (device.isSystembarVisible())
		{
			context.startService(new Intent(context, QuickPullDownService.class));
			if (Common.isAccessibilityServiceEnabled() && sdk >= 16)
			{
				//launch using the accessibility service
				Utils.openNotifications(context);
			}
			else 
			{
				invokePanel(context, true);
			}
		}
		else 
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (!prefs.getBoolean("floating_notification", false))
			{
				Toast.makeText(context, R.string.popup_notification_must, Toast.LENGTH_LONG).show();
				Intent mIntent = new Intent (context, FullScreenSettings.class);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mIntent);
			}
			else 
			{
				if (Common.isAccessibilityServiceEnabled())
				{
					notificationWhenHidden (context);
				}
				else 
				{
					Toast.makeText(context, R.string.please_enable_the_service_in_accessibility_, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	
	/**
	 * Chooses the recents route: a hidden system bar goes through recentsWhenHidden, otherwise the
	 * accessibility service when enabled, else the hidden status bar service through reflection.
	 */
	@SuppressWarnings("deprecation")
	public static void recentAppsDetection(final Context context)
	{
		
		Device device = Device.getInstance();
		if (!device.isSystembarVisible())
		{
			recentsWhenHidden(context);
		}
		else
		{
			if (Common.isAccessibilityServiceEnabled())
			{
				Utils.launchRecentApps(context);
			}
			else
			{
				recentsRefelction();
			}
		}

	}

	/**
	 * Calls toggleRecentApps on the cached status bar proxy, initialising it on first use. If
	 * initRecents failed, recentAppsMethod is still null and the invoke throws, which is caught
	 * and logged here.
	 */
	public static void recentsRefelction()
	{
		try
		{
			if (recentAppsMethod==null) initRecents();
			recentAppsMethod.invoke(statusBarStubObject);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "No Luck", e);
		}
	}

	/**
	 * Resolves the hidden status bar service by reflection: ServiceManager.getService("statusbar")
	 * returns the binder, and asInterface on the interface's nested Stub class wraps it into a
	 * callable proxy. getClasses()[0] takes the first public member class as that Stub.
	 * recentAppsMethod is assigned last, so it is non-null only when every earlier step succeeded.
	 */
	private static void initRecents()
	{
		try
		{
			Class<?> serviceManagerClazz = Class.forName(SERVICE_MANAGER_NAME);
			Method getService = serviceManagerClazz.getMethod("getService", new Class[]{String.class});
			IBinder retBinder = (IBinder) getService.invoke(serviceManagerClazz, new Object[]{"statusbar"});
			Class<?> statusBarClazz = Class.forName(ISTATUS_BAR_NAME);
			Class<?> statusBarStubClazz = statusBarClazz.getClasses()[0];
			Method serviceMethod = statusBarStubClazz.getMethod("asInterface",new Class[]{IBinder.class});
			statusBarStubObject = serviceMethod.invoke(null, new Object[]{retBinder});
			recentAppsMethod = statusBarStubClazz.getMethod("toggleRecentApps");
		} 
		catch (Exception e)
		{
			Log.e(TAG, "No Luck", e);
		}
	}


	/**
	 * Tries the system UI recents activity first; queryIntentActivities with MATCH_DEFAULT_ONLY
	 * confirms that it resolves on this device before it is started, and an empty result falls
	 * through to the app's own grid of recent apps.
	 */
	public static void recentsWhenHidden (Context context)
	{
		Intent toggleRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
		toggleRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		ComponentName recents = new ComponentName("com.android.systemui",
				"com.android.systemui.recent.RecentsActivity");
		toggleRecents.setComponent(recents);
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(toggleRecents, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0)
		{
			if (homePressed())
			{
				RootContext.runCommand("am start -n com.android.systemui/com.android.systemui.recent.RecentsActivity");
			}
			else 
			{
				context.startActivity (toggleRecents);
			}
			// Recorded on Device only for the system recents path, not for the grid fallback.
			Device.setToggleRecents(true);
		}
		else
		{
			gridRecents(context);
		}
	}

	private static void gridRecents(Context context)
	{
        if (homePressed())
        {
            RootContext.runCommand("am start -n com.lornevia.aiogestures/com.lornevia.activities.RecentApps");
        }
        else
        {
            Intent i = new Intent(context, RecentApps.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }
	}
	
	/**
	 * Starts the home screen with slide-in and slide-out custom animations passed as activity
	 * options.
	 */
	public static void goHome (Context mContext, View view)
	{
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
		mHomeIntent.addCategory(Intent.CATEGORY_HOME);
		mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		ActivityOptions opts = ActivityOptions.makeCustomAnimation(mContext, R.anim.slide_in_left, R.anim.slide_out_right);
		mContext.startActivity(mHomeIntent, opts.toBundle());
			
		
	}

	/**
	 * Starts the home screen, suppressing the transition with zero-resource custom animations when
	 * show_animation is off. If startActivity throws, it falls back to a simulated home key: the
	 * accessibility service when enabled, else a root key code command.
	 */
	public static void goHome (Context mContext)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
		mHomeIntent.addCategory(Intent.CATEGORY_HOME);
		mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		try
		{
			if (prefs.getBoolean("show_animation", DEFAULT_SHOW_MESSAGE_DIALOG))
			{
				mContext.startActivity(mHomeIntent);
			}
			else
			{
				ActivityOptions opts; 
				opts = ActivityOptions.makeCustomAnimation(mContext, 0, 0);
				mContext.startActivity(mHomeIntent, opts.toBundle());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (Common.isAccessibilityServiceEnabled())
			{
				Utils.execHomeButton(mContext);
			}
			else 
			{
				RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_HOME);
			}
		}
			
	}

	/**
	 * Opens the system settings screen; if that intent throws, it looks up the settings package's
	 * launch intent and starts it through runApplication using the flattened component name, and
	 * does nothing when no such intent exists.
	 */
	public static void launchSystemSetting(Context context)
	{
		Intent settingIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
		settingIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(settingIntent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.android.settings");
			if (launchIntent != null && launchIntent.getComponent() != null)
			{
				runApplication(launchIntent.getComponent().flattenToString(), context);
			}
		}

	}

	/**
	 * Acts only below API 20. The gesture position, when given, is saved as action_location before
	 * the panel opens. Closing every ActionPanelView window first keeps at most one panel open,
	 * and the uptime in milliseconds, cast to int, is passed as the new window's id.
	 */
	public static void showActionPanel(Context mContext, String aGesture)
	{
		if (Build.VERSION.SDK_INT < 20)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = prefs.edit();
			if (aGesture!= null) 
			{
				editor.putString("action_location", aGesture).commit();
			}
			int currentTime = (int) SystemClock.uptimeMillis();
			StandOutWindow.closeAll(mContext, ActionPanelView.class);
			StandOutWindow.show(mContext, ActionPanelView.class, currentTime);

		}

	}

	/**
	 * With root, the screen-off command runs on a new thread so the caller is not held up. Without
	 * root, the screen locks through the device policy manager only when AdminReceiver is an
	 * active device admin; otherwise nothing happens.
	 */
	public static void screenOff(final Context mContext)
	{
		if (RootContext.isRootShellRunning())
		{
			Thread screenOffThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					RootContext.sleepCommand();
				}
			});
			screenOffThread.start();
		}
		else
		{
			if (policyManager ==null)
			{
				policyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
			}
			if (componentName == null)
			{
				componentName = new ComponentName(mContext, AdminReceiver.class);
			}
			// Checked on every call because device admin can be revoked at any time, and lockNow
			// throws a SecurityException for an app that is not an active admin.
			boolean admin = policyManager.isAdminActive(componentName);
			if (admin)
			{
				DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
				dpm.lockNow();
			}
		}
	}

	/**
	 * Back goes through the accessibility service first, then a root key code; with neither
	 * available, a toast asks the user to enable the accessibility service.
	 */
	public static void performBack(Context context)
	{
		if (Common.isAccessibilityServiceEnabled())
		{
			Utils.execBackButton(context);
		} 
		else if (RootContext.isRootShellRunning())
		{
			RootContext.keycodeCommand(context, KeyEvent.KEYCODE_BACK);
		}
		else
		{
			Toast.makeText(context, R.string.please_enable_the_service_in_accessibility_, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * upordown takes AudioManager adjust constants. With root, ADJUST_SAME (0) only shows the
	 * volume UI through adjustVolume, lower and raise inject the hardware volume key codes, and
	 * any other value does nothing. Without root, the suggested stream is adjusted directly with
	 * sound and UI.
	 */
	public static void changeVolume(Context mContext, int upordown)
	{
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		
		if (RootContext.isRootShellRunning())
		{
			switch (upordown)
			{
			case 0:
				am.adjustVolume(upordown, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI );
				break;
			case AudioManager.ADJUST_LOWER:
				RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_VOLUME_DOWN);
				break;
			case AudioManager.ADJUST_RAISE:
				RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_VOLUME_UP);
				break;
			}
		}
		else
		{
			am.adjustSuggestedStreamVolume(upordown, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI );
		}
	}

	/**
	 * Switches between the normal and vibrate ringer modes based on Common.isMute; withUI then
	 * shows the volume panel through changeVolume with ADJUST_SAME, so the new mode is visible
	 * without changing the level.
	 */
	public static void toggleMute(Context mContext, boolean withUI)
	{
		AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

		if (Common.isMute(mContext))
		{
			// change to normal
			audioMgr.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			if (withUI)
			{
				changeVolume(mContext, AudioManager.ADJUST_SAME);
			}
		}
		else
		{
			// change to vibrate
			audioMgr.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			if (withUI)
			{
				changeVolume(mContext, AudioManager.ADJUST_SAME);
			}
		}
	}



	/**
	 * Starts voice search and falls back to longSearch when no activity handles the intent; the
	 * root route has no fallback.
	 */
	public static void voiceSearch(Context context)
	{
		if (homePressed())
		{
			RootContext.runCommand("am start -a android.speech.action.WEB_SEARCH");
		}
		else 
		{
			Intent voiceSearch = new Intent("android.speech.action.WEB_SEARCH").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try
			{
				context.startActivity(voiceSearch);
			}
			catch(Exception e)
			{
				longSearch(context);
			}
		}
		
	}
	
	/**
	 * Same pattern as voiceSearch, using the text web search action.
	 */
	public static void textSearch(Context context)
    {
        if (homePressed())
        {
            RootContext.runCommand("am start -a android.intent.action.WEB_SEARCH");
        }
        else
        {
            Intent voiceSearch = new Intent("android.intent.action.WEB_SEARCH").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                context.startActivity(voiceSearch);
            }
            catch(Exception e)
            {
                longSearch(context);
            }
        }
    }

	/**
	 * The last search fallback; when nothing handles the long-press search action, a toast reports
	 * that search was not found.
	 */
	public static void longSearch(Context context)
	{
		if (homePressed())
		{
			RootContext.runCommand("am start -a android.intent.action.SEARCH_LONG_PRESS");
		}
		else 
		{
			Intent localIntent = new Intent("android.intent.action.SEARCH_LONG_PRESS");
			localIntent.addCategory("android.intent.category.DEFAULT");
			localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			localIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			try
			{
				context.startActivity(localIntent);
			}
			catch (Exception e)
			{
				Toast.makeText(context, R.string.google_search_not_found, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Picks one bar-hiding mechanism in preference order: immersive_toggle on API 19 and up, then
	 * built_in_toggle, then either systemui preference (which acts only with root), then immersive
	 * by default on API 19 and up, and finally the root system bar toggle broadcast on older
	 * devices. The first matching branch ends the method, even when it does nothing.
	 */
	public static void hideBarDetection(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (Build.VERSION.SDK_INT >= 19 && prefs.getBoolean("immersive_toggle", false))
		{
			toggleImmersive(context);
		}
		else if (prefs.getBoolean("built_in_toggle", false))
		{
			toggleExpandedDesktop(context);
		}
		else if (prefs.getBoolean("systemui_toggle", false) || prefs.getBoolean("systemui_statusbar", false))
		{
			if (RootContext.isRootShellRunning())
			{
				Intent sToggleIntent = new Intent(context, ToggleSystembarReceiver.class);
				context.sendBroadcast(sToggleIntent);
			}
		}
		else if (Build.VERSION.SDK_INT >= 19)
		{
			toggleImmersive(context);
		}
		else if (RootContext.isRootShellRunning())
		{
			Intent sToggleIntent = new Intent(context, ToggleSystembarReceiver.class);
			context.sendBroadcast(sToggleIntent);
		}
	}
	

	/**
	 * On API 21 and up with Common.hasPermission, it flips the global policy_control setting,
	 * using getExpandedDesktopState to tell whether it is on. Otherwise it toggles
	 * ImmersiveService itself: it stops the service when running, else starts it with the
	 * force_immersive action. The show_toast preference controls every toast.
	 */
	@SuppressWarnings("deprecation")
	private static void toggleImmersive(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (Build.VERSION.SDK_INT >=21 && Common.hasPermission(context))
		{
			if (getExpandedDesktopState(context.getContentResolver()))
			{
				if (prefs.getBoolean("show_toast", DEFAULT_SHOW_MESSAGE_DIALOG))
					Toast.makeText(context, R.string.restoring_system_bar_, Toast.LENGTH_SHORT).show();
				enableForAll(context, false);
			}
			else
			{

				if (prefs.getBoolean("show_toast", DEFAULT_SHOW_MESSAGE_DIALOG))
					Toast.makeText(context, R.string.hiding_system_bar_, Toast.LENGTH_SHORT).show();
				enableForAll (context, true);
			}
		}
		else 
		{
			if (ImmersiveService.isServiceRunning())
			{
				if (prefs.getBoolean("show_toast", DEFAULT_SHOW_MESSAGE_DIALOG))
					Toast.makeText(context, R.string.restoring_system_bar_, Toast.LENGTH_SHORT).show();
				context.stopService(new Intent(context, ImmersiveService.class));
			}
			else
			{
				if (prefs.getBoolean("show_toast", DEFAULT_SHOW_MESSAGE_DIALOG))
					Toast.makeText(context, R.string.hiding_system_bar_, Toast.LENGTH_SHORT).show();
				
				context.startService(new Intent(context, ImmersiveService.class).setAction("force_immersive"));
			}
		}
		
	}
	
    /**
     * Any non-null, non-empty value counts as on; both null and "" count as off.
     */
    @SuppressLint("NewApi")
	public static boolean getExpandedDesktopState(ContentResolver cr) {
        String value = Settings.Global.getString(cr, "policy_control");
        
        return value != null && !value.isEmpty() && !value.equals("");
    }
    
    /**
     * Builds the policy_control value: immersive.navigation=* when immersive_statusbar is on, else
     * immersive.full=*, followed by ",-" and each blacklisted package. For example, full mode with
     * a blacklist of a and b gives "immersive.full=*,-a,-b" in set iteration order. Writing ""
     * turns the setting off, and ImmersiveService is stopped in both cases.
     */
    @SuppressLint("NewApi")
	public static void enableForAll(Context context, boolean mBoolean) {
        
    	String mValue;
        String seperator = ",-";
        
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs.getBoolean("immersive_statusbar", false))
        	mValue = "immersive.navigation=*";
        else {
            mValue = "immersive.full=*";
        }
        
        if(prefs.getBoolean("enable_immersive_blacklist", false)){
            Set<String> mSet = prefs.getStringSet("immersive_blacklist_lollipop", null);
            if (mSet != null) {
                // The stored set is copied before the separator entry is removed, because a set
                // returned by getStringSet must not be modified.
                mSet = new HashSet<String>(mSet);
                mSet.remove("--------------------");
                for (String element : mSet) {
                    mValue += seperator + element;
                }
            }
        }
        
		if (mBoolean)
		{
            Settings.Global.putString(context.getContentResolver(), 
                    "policy_control", mValue);
		}
		else 
		{
            Settings.Global.putString(context.getContentResolver(), 
                    "policy_control", "");
		}
		
		context.stopService(new Intent(context, ImmersiveService.class));

    }

	/**
	 * Acts only below API 21. It reads three system settings, each -1 when absent: i is
	 * expanded_desktop_state, i2 is immersive_mode and i3 is immersive_last_active_state. The
	 * toast says restoring when i is 1 or i2 is 1 to 3, and hiding when either of the first two is
	 * 0.
	 */
	public static void toggleExpandedDesktop(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (Build.VERSION.SDK_INT < 21)
		{
			final int i = android.provider.Settings.System.getInt(context.getContentResolver(), "expanded_desktop_state", -1);
			final int i2 = android.provider.Settings.System.getInt(context.getContentResolver(), "immersive_mode", -1);
			final int i3 = android.provider.Settings.System.getInt(context.getContentResolver(), "immersive_last_active_state", -1);
			if (i == 1 || i2 == 1 || i2 == 2 || i2 == 3)	
			{
				if (prefs.getBoolean("show_toast", DEFAULT_SHOW_MESSAGE_DIALOG))
					Toast.makeText(context, R.string.restoring_system_bar_, Toast.LENGTH_SHORT).show();
			}
			else if (i == 0 || i2 == 0)
			{
				if (prefs.getBoolean("show_toast", DEFAULT_SHOW_MESSAGE_DIALOG))
					Toast.makeText(context, R.string.hiding_system_bar_, Toast.LENGTH_SHORT).show();
			}
			
			// After 100 ms on a timer thread, immersive_mode takes precedence: values 1 to 3 are
			// reset to 0, and 0 becomes i3, or 1 when i3 is -1. Only when immersive_mode is
			// outside 0 to 3, such as -1 when absent, is expanded_desktop_state flipped between 0
			// and 1. For example, i2 = 0 and i3 = 2 writes immersive_mode 2.
			Timer actionTimer = new Timer();
			final Context passContext = context;
			actionTimer.schedule(new TimerTask()
			{
	
				@Override
				public void run()
				{
					if (i2 == 1 || i2 ==2 || i2 == 3) 
						android.provider.Settings.System.putInt(passContext.getContentResolver(), "immersive_mode", 0);
					else if (i2 == 0)
					{
						if (i3 != -1) 
							android.provider.Settings.System.putInt(passContext.getContentResolver(), "immersive_mode", i3);
						else 
							android.provider.Settings.System.putInt(passContext.getContentResolver(), "immersive_mode", 1);
					}
					else {
						if (i == 1) {
							android.provider.Settings.System.putInt(passContext.getContentResolver(), "expanded_desktop_state", 0);
						} else if(i == 0) {
							android.provider.Settings.System.putInt(passContext.getContentResolver(), "expanded_desktop_state", 1);
						}
					}
				}
			}, 100);
		}
	}

	/**
	 * Finds the foreground package: on API 21 and up from NotificationEvents through the
	 * accessibility service, refused with a toast while ImmersiveService runs or when the service
	 * is off; below 21 from the top running task. With no known package it only goes home. The
	 * launcher opens the memory booster dialog instead, reserved packages are only sent home, and
	 * any other package is sent home and then killed.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void killApp(Context context) 
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = null;
		
		if (Build.VERSION.SDK_INT >= 21) {
			if (Common.isAccessibilityServiceEnabled())
			{
				if (ImmersiveService.isServiceRunning())
				{
					Toast.makeText(context, R.string.this_action_does_not_work_while_immersive_mode_is_enabled_, Toast.LENGTH_LONG).show();
					return;
				}
				else 
				{
					CharSequence name = NotificationEvents.getCurrentPackage();
					if (name != null)
					{
						packageName = NotificationEvents.getCurrentPackage().toString();
					}
					else 
					{
						goHome(context);
					}
				}
				
				
			}
			else 
			{
				Toast.makeText(context, R.string.please_enable_the_service_in_accessibility_, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else 
		{
			// getRunningTasks returns the most recent task first, and get(0) relies on at least
			// one task being listed.
			packageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
		}
		
		// Must run before the reservedPackages.contains check below, which needs the list built.
		reservedList(context);
		if (packageName != null)
		{
			if (packageName.equals(Common.getLauncherName(context)))
			{
				//when the home screen is the last application, display memory information in a box
				boostDialog(context);
			}
			else if (reservedPackages.contains(packageName))
			{
				goHome (context);
			}
			else
			{
				goHome (context);
				killAppToast (context, packageName);
			}
		}  
	}
	/**
	 * With root, the package is force-stopped first; KillTask then also calls
	 * killBackgroundProcesses and, below API 21, reports the freed memory. On API 21 and up this
	 * method shows the kill toast instead, controlled by show_toast.
	 */
	public static void killAppToast(Context context, String packageName) 
	{
		if (RootContext.isRootShellRunning())
		{
			RootContext.runCommand("am force-stop " + packageName);
		}

		new KillTask(context, packageName).execute();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (Build.VERSION.SDK_INT >= 21){
			if (prefs.getBoolean("show_toast", DEFAULT_SHOW_MESSAGE_DIALOG))
				Toast.makeText(context, R.string.kill_app, Toast.LENGTH_SHORT).show();
		}

		
	}

	/**
	 * Works as a toggle: a showing dialog is dismissed and cleared, otherwise a new one is built
	 * with the current memory text. TYPE_SYSTEM_ALERT lets it appear over other apps from a
	 * non-activity context. The positive button is rewired after show because getButton returns
	 * null before that, and the default handler would dismiss the dialog; CustomListener keeps it
	 * open while BoostTask runs.
	 */
	public static void boostDialog(Context mContext)
	{
		if (dialog!=null && dialog.isShowing()) 
		{
			dialog.dismiss();
			dialog = null;
		}
		else 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setTitle(R.string.memory_booster);
			builder.setMessage(getMemory (mContext));
			builder.setPositiveButton(R.string.boost, null);
			builder.setNegativeButton(wei.mark.standout.R.string.close, null);
			
			dialog = builder.create();
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					dialogOpened = false;
				}
			});
			// Set before show so isDialogOpened is already true when the dialog appears; the
			// dismiss listener clears it.
			dialogOpened = true;
			dialog.show();
			
			Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			theButton.setOnClickListener(new CustomListener(dialog, mContext));
		}
		
	}

	/**
	 * Each click runs a new BoostTask without dismissing the dialog, so its message can be
	 * refreshed in place.
	 */
	public static class CustomListener implements View.OnClickListener 
	{

		Context context; 
		private final AlertDialog dialog;
		public CustomListener(AlertDialog dialog, Context context) 
		{
			this.dialog = dialog;
			this.context = context;
		}

		@Override
		public void onClick(View v) 
		{
			BoostTask t = new BoostTask(context, dialog);
			t.execute();
		}
	}

	/**
	 * Runs optimize off the main thread while a progress HUD is shown, then rewrites the dialog's
	 * message with fresh memory figures.
	 */
	public static class BoostTask extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

		ProgressHUD mProgressHUD;
		long startTime;
		Context context;
		AlertDialog dialog;
		
		public BoostTask(Context context, AlertDialog dialog) 
		{
			this.context = context;
			this.dialog = dialog;
		}
		
		@Override
		protected void onPreExecute() 
		{
			startTime = SystemClock.uptimeMillis();
			mProgressHUD = ProgressHUD.show(context, context.getString(R.string.cleaning_), false, true);
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			
			optimize (context);
			int diff = (int) (SystemClock.uptimeMillis() - startTime);
			// Pads the work to at least 300 ms so the HUD does not just flash; 120 ms of work
			// sleeps another 180 ms.
			if (diff < 300) Common.sleepThread(300-diff);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			mProgressHUD.dismiss();
			dialog.setMessage(getMemory (context));
			super.onPostExecute(result);
		}
		
		/**
		 * Cancels the task and hides the HUD when the dialog it listens to is cancelled.
		 */
		@Override
		public void onCancel(DialogInterface dialog) 
		{
			cancel(true);
			mProgressHUD.dismiss();
			
		}
	}
	
	/**
	 * Formats free, used and total RAM in whole megabytes (bytes / 1024 / 1024, truncated) with
	 * percentages. The used percentage is 100 minus the truncated free percentage, so the two
	 * always add up to 100; 1500 of 4000 MB free gives 37% free and 63% used.
	 */
	@SuppressLint("NewApi")
	private static String getMemory (Context mContext)
	{
		ActivityManager activityManager = (ActivityManager)  mContext.getSystemService( Context.ACTIVITY_SERVICE );
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	    activityManager.getMemoryInfo( memoryInfo );
	    
	    String availMem = Long.toString(memoryInfo.availMem/1024/1024) + " MB";
	    String usedMem = Long.toString((memoryInfo.totalMem-memoryInfo.availMem)/1024/1024) + " MB";
	    String totalRAM = Long.toString(memoryInfo.totalMem/1024/1024) + " MB";
	    
	    String availMemPercent = Long.toString(100*memoryInfo.availMem/memoryInfo.totalMem);
	    String usedMemPercent = Long.toString(100 - (100*memoryInfo.availMem/memoryInfo.totalMem));
	    
	    String freeMessage = mContext.getString(R.string.bullets) + " " + mContext.getString(R.string.free) + ": " + availMem + " (" + availMemPercent + "%)" + '\n';
	    String usedMessage = mContext.getString(R.string.bullets) + " " + mContext.getString(R.string.used) + ": " + usedMem + " (" + usedMemPercent + "%)" + '\n';
	    String totalMessage = mContext.getString(R.string.bullets) + " " + mContext.getString(R.string.total) + ": " + totalRAM;
	    
	    return freeMessage + usedMessage + totalMessage;
	}

	/**
	 * Records available memory before the kill as oldMem, retries killBackgroundProcesses for up
	 * to five one-second rounds and, below API 21, toasts how much memory was freed.
	 */
	public static class KillTask extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

		private SharedPreferences prefs;
		private int availMem;
		private Context context;
		private ActivityManager am;
		private String packageName;
		private ActivityManager.MemoryInfo minfo;
		
		public KillTask(Context context, String packageName) 
		{
			this.context = context;
			this.packageName = packageName;
		}
		
		@Override
		protected void onPreExecute() 
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			minfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(minfo);
			// 1048576 is the number of bytes in a megabyte, so availMem is in whole megabytes;
			// storing it as oldMem lets onPostExecute compute the difference.
			availMem = (int) (minfo.availMem / 1048576L);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("oldMem", availMem)
				.commit();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			am.getMemoryInfo(minfo);
			// On API 21 and up the loop exits early only when a root shell is running, after the
			// first sleep. Below 21 it exits once Common.isAppRunning reports the package gone,
			// and re-reads free memory at that point. With root, killBackgroundProcesses is
			// skipped because killAppToast force-stops the package instead.
			for (int i = 5; i > 0; i--)
			{
				if (!RootContext.isRootShellRunning()) am.killBackgroundProcesses(packageName);
				Common.sleepThread(1000);
				if (Build.VERSION.SDK_INT >= 21)
				{
					if(RootContext.isRootShellRunning())
					{
						break;
					}
				}
				else if (!Common.isAppRunning(context, packageName))
				{
					am.getMemoryInfo(minfo);
					availMem = (int) (minfo.availMem / 1048576L);
					break;
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			
			
			
			super.onProgressUpdate(values);
		}
	
		@Override
		protected void onPostExecute(Void result) 
		{
			
			if (prefs.getBoolean("show_toast", DEFAULT_SHOW_MESSAGE_DIALOG))
			{
				if (Build.VERSION.SDK_INT < 21)
				{
					// If the loop never saw the package stop, availMem still holds the value read
					// before the kill and the difference is 0. Math.abs keeps the reported figure
					// non-negative; oldMem 800 and availMem 950 reports 150.
					int diff = Math.abs(prefs.getInt("oldMem", availMem) - availMem);
					String toastText = String.format(context.getString(R.string.freed_s_mb_s_avalable_), Integer.toString (diff), availMem);
					Toast.makeText(context, toastText,  Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}

		@Override
		public void onCancel(DialogInterface dialog) 
		{
			

		}
	}
	

	/**
	 * Process names like "pkg:remote" are reduced to "pkg" before the check. reservedPackages must
	 * already be built by reservedList. Reserved packages and the launcher are never killed, and
	 * kills are spaced 5 ms apart.
	 */
	public static void optimize(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> listeProcessus = am.getRunningAppProcesses();
		for(ActivityManager.RunningAppProcessInfo processus : listeProcessus)
		{
			// split(":")[0] returns the whole name when there is no colon.
			String packageName = processus.processName.split(":")[0];
			if (!reservedPackages.contains(packageName) && !packageName.equals(Common.getLauncherName(context)))
			{
				am.killBackgroundProcesses(packageName);
				Common.sleepThread(5);
			}
		}
	}

	/**
	 * Returns the package of the default input method, or an empty name when the setting is
	 * missing, so reservedList always adds a string.
	 */
	private static String keyboardName(Context context)
	{
		String currentKeyboard = android.provider.Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);

		String name = "";
		if (currentKeyboard != null)
		{
			name = ComponentName.unflattenFromString(currentKeyboard).getPackageName();
		}
		return name;
	}
	
	
	/**
	 * Builds the protected list only once per process: this app, the current keyboard, and core
	 * system and telephony processes. Because the list is cached, a later keyboard change is not
	 * reflected until the process restarts.
	 */
	private static void reservedList (Context context)
	{
		if (reservedPackages==null)
		{
			reservedPackages = new ArrayList<String>();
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
		}
		
	}

	/**
	 * Stores newIntent as parsed_application before choosing a route. The root route starts
	 * BlankActivity with the parseApp action and passes nothing else, while the direct route calls
	 * runApplication.
	 */
	public static void parseApplication(String newIntent, Context mContext)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefs.edit().putString("parsed_application", newIntent)
				.commit();
		
		if (homePressed())
		{
			RootContext.runCommand("am start -n com.lornevia.aiogestures/com.lornevia.activities.BlankActivity -a parseApp");
		}
		else 
		{
			runApplication(newIntent, mContext);
		}
	}

	/**
	 * newIntent is a flattened component name such as "pkg/.Main", as produced by
	 * ComponentName.flattenToString. NO_ANIMATION is added only when show_animation is off. Only
	 * ActivityNotFoundException is caught, and it is reported with a toast.
	 */
	public static void runApplication(String newIntent, Context mContext)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		Intent i = new Intent("android.intent.action.MAIN");
		i.setComponent(ComponentName.unflattenFromString(newIntent));
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		if (!prefs.getBoolean("show_animation", DEFAULT_SHOW_MESSAGE_DIALOG)){
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		try
		{
			mContext.startActivity(i);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(mContext, R.string.actvity_not_found, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Same hand-off as parseApplication, storing the shortcut under parsed_shortcut and using the
	 * parseShortcut action on the root route.
	 */
	public static void parseShortcut(String intent, Context mContext)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefs.edit().putString("parsed_shortcut", intent)
				.commit();
		
		if (homePressed())
		{
			RootContext.runCommand("am start -n com.lornevia.aiogestures/com.lornevia.activities.BlankActivity -a parseShortcut");
		}
		else 
		{
			runShortcut(intent, mContext);
		}
	}

	public static void runShortcut(String intent, Context mContext)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		try
		{
			// Every "short_" occurrence is removed before the string is parsed as an intent URI;
			// any parse or launch failure shows the same not-found toast.
			Intent i = Intent.parseUri(intent.replace("short_", ""), 0);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			if (!prefs.getBoolean("show_animation", DEFAULT_SHOW_MESSAGE_DIALOG))
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			mContext.startActivity(i);
		}
		catch (Exception e)
		{
			Toast.makeText(mContext, R.string.actvity_not_found, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Switches to the previous app, only below API 21, either directly or, when homePressed,
	 * through BlankActivity with the altTab action.
	 */
	public static void altTab(final Context mContext)
	{
		if (Build.VERSION.SDK_INT < 21)
		{
			if (homePressed())
			{
				RootContext.runCommand("am start -n com.lornevia.aiogestures/com.lornevia.activities.BlankActivity -a altTab");
			}
			else 
			{
				prepareAltTab(mContext);
			}
		}
	}
	
	

	public static void prepareAltTab(Context mContext)
	{
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(5, 2);
		// At least three entries are required because runAltTab reads indexes 1 and 2, with the
		// most recent task at index 0.
		if (recentTasks != null && recentTasks.size() >= 3)
		{
			runAltTab(mContext, am, recentTasks);
		}
	}

	
	/**
	 * Brings index 1 to the front unless it resolves to the launcher and index 2 is valid; in that
	 * case index 2 is used, so the gesture skips the home screen. An id of -1 marks a task that is
	 * not running, and such a task is not moved. If moving index 1 throws, index 2 is tried.
	 */
	@SuppressLint("NewApi")
	private static void runAltTab(Context mContext,
			ActivityManager am,
			List<ActivityManager.RecentTaskInfo> recentTasks)
	{
		ActivityManager.RecentTaskInfo previousTask = recentTasks.get(1);
		ActivityManager.RecentTaskInfo previousTask2 = recentTasks.get(2);
		if (previousTask != null && previousTask.id != -1)
		{
			Intent baseIntent = previousTask.baseIntent;
			ResolveInfo app = mContext.getPackageManager().resolveActivity(baseIntent, 0);
			if (app != null && app.activityInfo.packageName.equals(Common.getLauncherName(mContext))
					&& previousTask2 != null && previousTask2.id != -1)
			{
				// the previous task is the home screen, so switch to the task before it
				altTabAnim(am, previousTask2, mContext);
			}
			else
			{
				try {
					altTabAnim(am, previousTask, mContext);
				} catch (Exception e) {
					// fail safe
					altTabAnim(am, previousTask2, mContext);
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The no-animation bundle is built on every call but used only when show_animation is off; the
	 * moveTaskToFront flags are 0 in both cases.
	 */
	@SuppressLint("NewApi")
	private static void altTabAnim(ActivityManager am, ActivityManager.RecentTaskInfo task, Context mContext)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		@SuppressWarnings("deprecation")
		Bundle noAnim = ActivityOptions.makeCustomAnimation(mContext, 0, 0)
				.toBundle();
		if (prefs.getBoolean("show_animation", DEFAULT_SHOW_MESSAGE_DIALOG))
		{
			am.moveTaskToFront(task.id, 0);
		}
		else
		{
			am.moveTaskToFront(task.id, 0, noAnim);
		}
	}

	/**
	 * On API 21 and up, starts the system UI brightness dialog activity directly and ignores
	 * failures; older versions send the show-brightness broadcast instead.
	 */
	@SuppressLint("InlinedApi")
	public static void showBrightness(Context mContext)
	{
		if (Build.VERSION.SDK_INT >= 21)
		{
			final Intent mIntent = new Intent();  
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  
								Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);  

			final ComponentName mName = new ComponentName("com.android.systemui",  
					"com.android.systemui.settings.BrightnessDialog");  
			mIntent.setComponent(mName); 
			try
			{
				mContext.startActivity(mIntent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else 
		{
			Intent intent = new Intent("android.intent.action.SHOW_BRIGHTNESS_DIALOG");
			mContext.sendBroadcast(intent);
		}
	}


	/**
	 * Sends the key press, then for next and previous it checks on a timer thread 300 ms later
	 * whether music is playing and sends PLAY if not, so skipping a track while paused also starts
	 * playback. Other keys are sent only once.
	 */
	public static void controlMusic(Context mContext, final int method)
	{
		final AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		final Context mApp =mContext;
		sendTrack(mContext, method, am);

		switch (method)
		{
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			Timer actionTimer = new Timer();
            actionTimer.schedule(new TimerTask()
            {

                @Override
                public void run()
                {
                	if(!am.isMusicActive()) 
                	{
                		sendTrack(mApp, KeyEvent.KEYCODE_MEDIA_PLAY, am);
                	}
                }
            }, 300);

			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			Timer actionTimer1 = new Timer();
            actionTimer1.schedule(new TimerTask()
            {

                @Override
                public void run()
                {
                	if(!am.isMusicActive()) 
                	{
                		sendTrack(mApp, KeyEvent.KEYCODE_MEDIA_PLAY, am);
                	}
                }
            }, 300);

			break;
		}
	}

	/**
	 * From KitKat on, a down and up pair is dispatched through AudioManager.dispatchMediaKeyEvent.
	 * Older versions send each event as an ordered ACTION_MEDIA_BUTTON broadcast carrying it in
	 * EXTRA_KEY_EVENT, and both broadcast events carry the same down and event time.
	 */
	@SuppressLint("NewApi")
	private static void sendTrack(Context mContext, int keycode, AudioManager am)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			long eventtime = SystemClock.uptimeMillis();
			KeyEvent keyDown = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, keycode, 0);
			KeyEvent keyUp = KeyEvent.changeAction(keyDown, KeyEvent.ACTION_UP);
			am.dispatchMediaKeyEvent(keyDown);
			am.dispatchMediaKeyEvent(keyUp);
		}
		else
		{
			long eventtime = SystemClock.uptimeMillis() - 1;
			Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
			KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, keycode, 0);
			downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
			mContext.sendOrderedBroadcast(downIntent, null);
			
			long upTime = eventtime + 1;
			Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
			KeyEvent upEvent = new KeyEvent(eventtime, eventtime,KeyEvent.ACTION_UP, keycode, 0);
			upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
			mContext.sendOrderedBroadcast(upIntent, null);
		}
	}

	/**
	 * Reads the current state and requests the opposite: on API 16 by writing the system setting
	 * directly, on other versions only with root; without root, it opens the airplane mode
	 * settings for the user.
	 */
	public static void toggleAirplane (final Context mContext)
	{
		boolean mBoolean = Common.isAirplaneTurnedOn(mContext);
		if (Build.VERSION.SDK_INT == 16)
		{
			setAirplaneMode16(mContext, !mBoolean);
		}
		else
		{
			if (RootContext.isRootShellRunning())
			{
				setAirplaneWithRoot(mContext, !mBoolean);
			}
			else
			{
				// without root, open the airplane mode settings instead
				goToAirplaneSetting (mContext);
			}
		}

	}

	/**
	 * Writes the global setting through the root shell, then broadcasts the airplane mode action
	 * so listeners pick up the change.
	 */
	private static void setAirplaneWithRoot (final Context mContext, final boolean mBoolean)
	{
        RootContext.runCommand("settings put global airplane_mode_on " + (mBoolean ? 1 : 0));
        RootContext.runCommand("am broadcast -a android.intent.action.AIRPLANE_MODE");
	}

	/**
	 * Writes AIRPLANE_MODE_ON, then broadcasts ACTION_AIRPLANE_MODE_CHANGED with the new state in
	 * the "state" extra.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void setAirplaneMode16(Context mContext, Boolean mBoolean)
    {
		Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, mBoolean ? 1 : 0);
		
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", mBoolean);
        mContext.sendBroadcast(intent);
    }
	
	/**
	 * Tries the airplane mode settings screen, then the wireless settings screen, and reports
	 * through a TemporaryStorage toast when neither can be started.
	 */
	public static void goToAirplaneSetting(Context mContext)
	{
		Intent mIntent = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		mIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		
		try {
			mContext.startActivity(mIntent);
		}
		catch (ActivityNotFoundException e){
			mIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			mIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			
			try{
				mContext.startActivity(mIntent);
			}
			catch (ActivityNotFoundException f){
				TemporaryStorage.makeToastMsg(mContext.getString(R.string.cannot_start_action));
			}
		}

    }

}
