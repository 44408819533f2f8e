package com.lornevia.fragment;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.receiver.AdminReceiver;
import com.torriTra.home.taskarou.service.PersistentStatusbarService;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.activities.BlankActivity;
import com.lornevia.aiogestures.MainActivity;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.aiogestures.R;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The lint suppression is for the constructor that takes an argument. Android recreates fragments
 * through the empty constructor, so xmlId also has to come back from the saved state.
 */
@SuppressLint("ValidFragment")
public class FragmentStatusBarBackup extends BasicFragment {
	/**
	 * These are looked up by key in findPreferences. The single and double tap groups are kept
	 * mutually exclusive by the change listener and by initStatusBar.
	 */
	private CheckBoxPreference single_tap, 
	single_tap_right, double_tap, double_tap_right, single_tap_checkbox, double_tap_checkbox;

	private PreferenceCategory status_bar_category, basic_category, combo_category;

	private ListPreference swipe_status_bar_list;

	/**
	 * Both flags are set only by the listener when a combo checkbox is toggled. initStatusBar
	 * reads them on the next resume to decide which child tap preferences are added to or removed
	 * from their categories.
	 */
	boolean showDouble;
	boolean showSingle;
	
	/**
	 * This is the key of the master switch. The listener handles it apart from every other key: it
	 * needs the accessibility service and it never opens BlankActivity.
	 */
	public static String START_PREF = "status_startPref";
	
	public FragmentStatusBarBackup() {
	}
	
	public FragmentStatusBarBackup(int id) {
		this.xmlId = id;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the empty constructor leaves xmlId unset, so the id saved in
		// onSaveInstanceState is restored before inflating.
		if (savedInstanceState != null)
			xmlId = savedInstanceState.getInt("xml");
		
		// The XML must be inflated first, because findPreferences looks preferences up in the
		// inflated hierarchy. If a key is missing there, the lookup returns null and attaching the
		// listener throws.
		addPreferencesFromResource(xmlId);		
		findPreferences();
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("xml", xmlId);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * The handler only reacts to message 0, which rebinds the preference screen to lv. Other
	 * message codes are ignored.
	 */
	private Handler mHandler = new Handler(){
		@Override
	    public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				bindPreferences();
				break;

			default:
				break;
			}
		}
	};
	
	private void bindPreferences(){
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		if (preferenceScreen != null) {
		    preferenceScreen.bind(lv);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// This runs on every resume, so the screen picks up the showSingle and showDouble changes
		// and any actions picked in ActionSelection, whose summaries are read back from prefs.
		initStatusBar();
		changeIcon();
		// The HUD opened in statusBarEnabled is dismissed now and again 500 ms later. Cancelling
		// the Timer inside its own task ends its background thread after the single run.
		if (mProgressHUD != null)
			mProgressHUD.dismiss();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if (mProgressHUD != null)
					mProgressHUD.dismiss();
				timer.cancel();
			}
		}, 500);		
	}

	/**
	 * Tints the icons when the light theme is used.
	 */
	private void changeIcon() {
		if (prefs.getBoolean("light_theme", false)) {
			setTintedIcon(single_tap_checkbox, R.drawable.single_tap);
			setTintedIcon(double_tap_checkbox, R.drawable.doubleclick);
			setTintedIcon(swipe_status_bar_list, R.drawable.ic_perm_group_status_bar);
		}
	}

	/**
	 * Any Preference works here. The drawable is tinted dark gray so it stays visible on the light
	 * theme.
	 */
	private void setTintedIcon(Preference checkbox, int id) {
		Drawable mDrawable = BitmapUtils.colorize(getResources(), Color.DKGRAY,
				getResources().getDrawable(id));
		checkbox.setIcon(mDrawable);
	}
	
	/**
	 * Checking a gesture opens ActionSelection with the gesture key as the "Action" extra.
	 * Unchecking deletes the stored action and its intent. For example, extra "DOUBLE_TAP" removes
	 * "DOUBLE_TAP" and "DOUBLE_TAP_intent" and clears the summary.
	 */
	private void statusBarEnabled(final Preference preference, Object newValue,
			String extra) {
		if (((Boolean) newValue)) {
			// firstLoad defaults to true, so until it is stored as false a loading HUD is shown
			// and then dismissed by a timer 500 ms later.
			if(prefs.getBoolean("firstLoad", true))			{
				mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_),
						true);
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						if (mProgressHUD != null)
							mProgressHUD.dismiss();
						timer.cancel();
					}
				}, 500);
			}
			Intent i = new Intent(getActivity(), ActionSelection.class);
			i.putExtra("Action", extra);
			startActivity(i);
		} else {
			editor.remove(extra).commit();
			editor.remove(extra + "_intent").commit();
			preference.setSummary(null);
		}
	}

	/**
	 * The shared views are destroyed and the service stopped only when none of the stylus, touch
	 * or hard start switches is on. Otherwise those features keep running.
	 */
	private void startDisabled() {
		if (!prefs.getBoolean("stylus_startPref", false) && !prefs.getBoolean("touch_startPref", false) && !prefs.getBoolean("hard_startPref", false)){
			getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
			stopService();
		}					
		// Stops notification.		
		if( Build.VERSION.SDK_INT == 17) {
			Intent i = new Intent(getActivity(), TaskarouService.class);
			i.putExtra("noNotification", "true");
    		getActivity().startService(i);
		}
	}

	/**
	 * The HUD is held in a local variable, not in mProgressHUD. After 500 ms the timer thread
	 * calls launchService and then dismisses the HUD.
	 */
	private void startEnabled() {

		final ProgressHUD localProgress = ProgressHUD.show(getActivity(),
				getString(R.string.loading_), true);
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				launchService();
				if (localProgress != null)
					localProgress.dismiss();
				timer.cancel();
			}
		}, 500);

	}

	/**
	 * On tablets with API 17 to 19, both the left and right tap actions are offered. Everywhere
	 * else the right-side single tap and its saved action are dropped, and single_tap is retitled
	 * and given the plain single tap icon.
	 */
	private void initStatusBar() {
		if (Common.isTablet(getActivity())
				&& Build.VERSION.SDK_INT >= 17
				&& Build.VERSION.SDK_INT < 20) {
			if (showSingle) {
				basic_category.addPreference(single_tap);
				basic_category.addPreference(single_tap_right);
			} else {
				if (single_tap_checkbox.isChecked())
					double_tap_checkbox.setEnabled(false);
				else {
					if (single_tap != null)
						basic_category.removePreference(single_tap);
					if (single_tap_right != null)
						basic_category.removePreference(single_tap_right);
				}
			}
			if (showDouble) {
				if (double_tap_checkbox.isChecked()) {
					combo_category.addPreference(double_tap);
					combo_category.addPreference(double_tap_right);
				}
			} else {
				if (!double_tap_checkbox.isChecked()) {
					if (double_tap != null)
						combo_category.removePreference(double_tap);
					if (double_tap_right != null)
						combo_category.removePreference(double_tap_right);
				} else
					single_tap_checkbox.setEnabled(false);
			}
			// Each summary shows the stored action text for its key, or null when none has been
			// chosen.
			single_tap.setSummary(prefs.getString("SINGLE_TAP", null));
			single_tap_right.setSummary(prefs
					.getString("SINGLE_TAP_RIGHT", null));
			double_tap.setSummary(prefs.getString("DOUBLE_TAP", null));
			double_tap_right.setSummary(prefs
					.getString("DOUBLE_TAP_RIGHT", null));
		} else {
			// The right-side action is erased so that a value saved on another configuration
			// cannot stay active while its preference is hidden.
			editor.remove("SINGLE_TAP_RIGHT").commit();
			editor.remove("SINGLE_TAP_RIGHT" + "_intent").commit();
			basic_category.removePreference(single_tap_checkbox);
			basic_category.removePreference(single_tap_right);
			single_tap.setSummary(prefs.getString("SINGLE_TAP", null));
			single_tap.setTitle(R.string.single_tap);
			if (prefs.getBoolean("light_theme", false))
				setTintedIcon(single_tap, R.drawable.single_tap);
			else
				single_tap.setIcon(R.drawable.single_tap);
			double_tap.setSummary(prefs.getString("DOUBLE_TAP", null));
			double_tap_right.setSummary(prefs
					.getString("DOUBLE_TAP_RIGHT", null));
			if (showDouble) {
				if (double_tap_checkbox.isChecked()) {
					combo_category.addPreference(double_tap);
					combo_category.addPreference(double_tap_right);
					single_tap.setEnabled(false);
				}
			} else {
				if (!double_tap_checkbox.isChecked()) {
					if (double_tap != null)
						combo_category.removePreference(double_tap);
					if (double_tap_right != null)
						combo_category.removePreference(double_tap_right);
				} else
					single_tap_checkbox.setEnabled(false);
				// In this branch single_tap_checkbox always ends disabled, whatever the state of
				// double_tap_checkbox.
				single_tap_checkbox.setEnabled(false);
			}
			// These two checks enforce mutual exclusion. For example, with single_tap checked and
			// double_tap_checkbox unchecked, the double checkbox is disabled and single_tap stays
			// enabled.
			if (single_tap.isChecked())
				double_tap_checkbox.setEnabled(false);
			else
				double_tap_checkbox.setEnabled(true);
			if (double_tap_checkbox.isChecked())
				single_tap.setEnabled(false);
			else
				single_tap.setEnabled(true);
			if (!double_tap_checkbox.isChecked())
				single_tap.setEnabled(true);
		}
		// From API 19 the whole status bar category holding the swipe list is removed. Below 19
		// the list keeps the shared listener.
		if (Build.VERSION.SDK_INT >= 19) {
			if (swipe_status_bar_list != null)
				getPreferenceScreen().removePreference(status_bar_category);
		} else {
			if (swipe_status_bar_list != null)
				swipe_status_bar_list
						.setOnPreferenceChangeListener(mPrefChangeListener);
		}
		// if 5.0 and up
		if(Build.VERSION.SDK_INT >= 21 && basic_category != null)
			getPreferenceScreen().removePreference(basic_category);
	}
	
	@Override
	public void onStop() {
		super.onStop();

		try {
			// Reflection reaches the non-public PreferenceManager.dispatchActivityStop on
			// mPreferenceManager. Any exception is printed and ignored, so the notification update
			// below still runs.
			Method method = PreferenceManager.class
					.getDeclaredMethod("dispatchActivityStop");
			method.setAccessible(true);
			method.invoke(mPreferenceManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Common.updateNotificationService(getActivity());
	}
	
	/**
	 * Every preference shares one listener, which branches on the preference key. The checkbox
	 * preferences are cast directly, so each key must exist in the inflated XML with a matching
	 * type.
	 */
	private void findPreferences(){
		
		SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
		startPref.setOnPreferenceChangeListener(mPrefChangeListener);
		

		single_tap_checkbox = (CheckBoxPreference) findPreference("single_tap_checkbox");
		single_tap = (CheckBoxPreference) findPreference("single_tap");
		single_tap_right = (CheckBoxPreference) findPreference("single_tap_right");
		double_tap_checkbox = (CheckBoxPreference) findPreference("double_tap_checkbox");
		double_tap = (CheckBoxPreference) findPreference("double_tap");
		double_tap_right = (CheckBoxPreference) findPreference("double_tap_right");

		single_tap_checkbox.setOnPreferenceChangeListener(mPrefChangeListener);
		single_tap.setOnPreferenceChangeListener(mPrefChangeListener);
		single_tap_right.setOnPreferenceChangeListener(mPrefChangeListener);

		double_tap_checkbox.setOnPreferenceChangeListener(mPrefChangeListener);
		double_tap.setOnPreferenceChangeListener(mPrefChangeListener);
		double_tap_right.setOnPreferenceChangeListener(mPrefChangeListener);

		status_bar_category = (PreferenceCategory) findPreference("status_bar_category");
		basic_category = (PreferenceCategory) findPreference("basic_category");
		combo_category = (PreferenceCategory) findPreference("combo_category");
		swipe_status_bar_list = (ListPreference) findPreference("swipe_status_bar_list");
		swipe_status_bar_list.setOnPreferenceChangeListener(mPrefChangeListener);
	}
	

	
	/**
	 * The method returns true for every key except START_PREF while the accessibility service is
	 * off. In that case a hint is shown and false rejects the change, so the switch keeps its old
	 * state.
	 */
	private Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean result = false;
			String key = preference.getKey();
			if (key.equals(START_PREF)) {
				if (Common.isAccessibilityServiceEnabled()) {
					if (((Boolean) newValue))				
						startEnabled();
					else
						startDisabled();
				} else {
					MainActivity.showMessage(
							getString(R.string.hint_you_need_to_enable),
							R.string.hint_you_need_to_enable);
					return result;
				}
			}
			else if (key.equals("single_tap"))
				statusBarEnabled(preference, newValue, "SINGLE_TAP");
			else if (key.equals("double_tap"))
				statusBarEnabled(preference, newValue, "DOUBLE_TAP");
			else if (key.equals("navbar_double_tap"))
				statusBarEnabled(preference, newValue, "NAVBAR_DOUBLE_TAP");
			else if (key.equals("statusbar_long"))
				statusBarEnabled(preference, newValue, "STATUSBAR_LONG");
			else if (key.equals("swipe_status_bar_list")) {
				// Only the value "1" turns swipe_status_bar on and starts
				// PersistentStatusbarService. Any other value turns it off and stops the service.
				if (newValue.toString().equals("1")) {
					editor.putBoolean("swipe_status_bar", true)
							.commit();
					MainActivity.showMessage(
							getString(R.string.no_need_to_check), 0);
					getActivity().startService(new Intent(getActivity(), PersistentStatusbarService.class));
				} else {
					editor.putBoolean("swipe_status_bar", false)
							.commit();
					// Stop service
					getActivity().stopService(new Intent(getActivity(),
							PersistentStatusbarService.class));
				}
				// This returns early, so a swipe list change skips BlankActivity, the transition
				// and the notification update at the end.
				return true;
			}
			else if (key.equals("screen_lock_double_list")) {
				if (newValue.toString().equals("enable")){
					editor.putBoolean("lock_double_tap", true)
							.commit();
					// When no root shell is running, screen lock relies on device admin. If
					// AdminReceiver is not yet active, the admin request is launched with request
					// code 0.
					if (!RootContext.isRootShellRunning()) {
						DevicePolicyManager dpm = (DevicePolicyManager) getActivity()
								.getSystemService(Context.DEVICE_POLICY_SERVICE);
        				ComponentName deviceAdmin = new ComponentName(getActivity(),
								AdminReceiver.class);
        				boolean active = dpm.isAdminActive(deviceAdmin);
						if (!active)
							startActivityForResult(Common.devicePolicyIntent(deviceAdmin), 0);
					}
				}
				else {
					editor.putBoolean("lock_double_tap", false).commit();
				}
			}
			else if (key.equals("single_tap_checkbox")) {
				// Turning single tap mode on unchecks and locks the double tap mode. Turning it
				// off unchecks both single tap children and deletes their actions and intents, so
				// no stale action stays behind.
				if (((Boolean) newValue)){
					double_tap_checkbox.setChecked(false);
					double_tap_checkbox.setEnabled(false);
					showSingle = true;
					showDouble = false;
					// Model names containing "nexus" in any case skip the right-side tap hint.
					if(!Build.MODEL.toLowerCase(Locale.US).contains("nexus"))
						MainActivity.showMessage( getString(
							R.string.hint_for_single_tap_right), 0);
				}
				else {
					double_tap_checkbox.setEnabled(true);
					single_tap.setChecked(false);
					single_tap_right.setChecked(false);
					editor.remove("SINGLE_TAP").commit();
					editor.remove("SINGLE_TAP" + "_intent").commit();
					editor.remove("SINGLE_TAP_RIGHT").commit();
					editor.remove("SINGLE_TAP_RIGHT" + "_intent").commit();
					showSingle = false;
					showDouble = false;
					noNotification();
				}
			}
			else if (key.equals("double_tap_checkbox")) {
				// This mirrors the single tap branch. It clears and disables the opposite mode,
				// and on disable it deletes both double tap actions with their intents.
				if (((Boolean) newValue)){
					single_tap_checkbox.setChecked(false);
					single_tap_checkbox.setEnabled(false);
					showSingle = false;
					showDouble = true;
				}
				else {
					single_tap_checkbox.setEnabled(true);
					double_tap.setChecked(false);
					double_tap_right.setChecked(false);
					editor.remove("DOUBLE_TAP").commit();
					editor.remove("DOUBLE_TAP" + "_intent").commit();
					editor.remove("DOUBLE_TAP_RIGHT").commit();
					editor.remove("DOUBLE_TAP_RIGHT" + "_intent").commit();
					showSingle = false;
					showDouble = false;
				}
			}
			else if (key.equals("single_tap_right")){			
				// The action is saved or cleared first. Then, on API 17 only, TaskarouService is
				// started when the action is enabled, or told to drop its notification when it is
				// disabled.
				statusBarEnabled(preference, newValue, "SINGLE_TAP_RIGHT");
				if (((Boolean) newValue)){
					if( Build.VERSION.SDK_INT == 17)
						getActivity().startService(new Intent(getActivity(), TaskarouService.class));
				}
				else
					noNotification();
			}
			else if (key.equals("double_tap_right"))
				statusBarEnabled(preference, newValue, "DOUBLE_TAP_RIGHT");
			// After any change other than the master switch, BlankActivity is opened, and the
			// transition below is applied when show_animation is true (the default).
			if (!key.equals(START_PREF))
				startActivity(new Intent(getActivity(), BlankActivity.class));
			if(prefs.getBoolean("show_animation", true))
				getActivity().overridePendingTransition(R.anim.show, R.anim.close);	
			// The notification service is refreshed after every accepted change that reaches this
			// point.
			Common.updateNotificationService(getActivity());
			return true;
		}
		
		// This is the same API 17 notification stop as in startDisabled. It is used when a single
		// tap option is turned off.
		private void noNotification() {
			// Stops notification.		
			if( Build.VERSION.SDK_INT == 17) {
				Intent i = new Intent(getActivity(), TaskarouService.class);
				i.putExtra("noNotification", "true");
				getActivity().startService(i);
        	}
		}
	};
}
