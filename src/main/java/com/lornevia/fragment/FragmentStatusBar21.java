/*
 * Shows status-bar gesture settings from a preference XML whose resource id comes from the
 * constructor or from saved state. Every changeable preference shares one change listener. When
 * the master switch is turned on, it starts the gesture service, but refuses if the accessibility
 * service is off; turning it off stops the service. Checking a tap box opens an action picker, and
 * unchecking it clears the stored action. onResume refreshes summaries, icons and which items
 * appear for the API level, and keeps single and double tap from being checked together.
 */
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
import com.home.taskarou.util.ActionSelection;
import com.lornevia.activities.BlankActivity;
import com.lornevia.aiogestures.MainActivity;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.aiogestures.R;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ValidFragment")
public class FragmentStatusBar21 extends BasicFragment{
	/**
	 * Key of the master switch; the listener compares against it and findPreferences looks it up.
	 */
	public static String START_PREF = "status_startPref";
	
	private CheckBoxPreference single_tap, double_tap;
	
	private PreferenceCategory status_bar_category, basic_category;
	
	private ListPreference swipe_status_bar_list;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The system recreates the fragment through the no-arg constructor, so xmlId must be
		// restored here before inflating; findPreferences needs the inflated screen, so it runs
		// second.
		if (savedInstanceState != null)
	         xmlId = savedInstanceState.getInt("xml");		
		addPreferencesFromResource(xmlId);
		findPreferences();
		
	}
	
	/**
	 * Used on system recreation, where xmlId then comes from the bundle written in
	 * onSaveInstanceState.
	 */
	public FragmentStatusBar21() {
		
	}
	
	public FragmentStatusBar21(int id) {
		xmlId = id;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so onCreate can re-inflate the same XML resource after recreation.
		outState.putInt("xml", xmlId);
	    super.onSaveInstanceState(outState);
	}
	
	private void bindPreferences() {
		final PreferenceScreen preferenceScreen = getPreferenceScreen();
		if (preferenceScreen != null) {
			preferenceScreen.bind(lv);
		}
	}
	
	/**
	 * Returning false vetoes the change, so the switch stays off. For every other key, including
	 * ones with no branch here, BlankActivity is started after the key-specific step. The
	 * animation and the notification update then run on every path except the veto.
	 */
	private Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean returnVal = true;
			String key = preference.getKey();
			
			if (key.equals(START_PREF)) {
				if ((Boolean) newValue) {
					if (!Common.isAccessibilityServiceEnabled()) {
						MainActivity.showMessage(getString(R.string.hint_you_need_to_enable),
								R.string.hint_you_need_to_enable);
							
						// This early return also skips the transition animation and the
						// notification update below.
						return false;
					}
					startEnabled();
				}
				else {
					startDisabled();
				}
			} else {
				// The stored action key is the upper-case form of the preference key, so
				// "double_tap" stores under "DOUBLE_TAP".
				if (key.equals("single_tap")) 
					statusBarEnabled(preference, newValue, "SINGLE_TAP");
				else if (key.equals("double_tap"))
					statusBarEnabled(preference, newValue, "DOUBLE_TAP");
				else if (key.equals("navbar_double_tap")) {
					statusBarEnabled(preference, newValue, "NAVBAR_DOUBLE_TAP");
				} else if (key.equals("screen_lock_double_list")) {
					lockScreenDoubleTap(newValue);
				}
				
				startActivity(new Intent(getActivity(), BlankActivity.class));
			}
		
			
			if (prefs.getBoolean("show_animation", true))
				getActivity().overridePendingTransition(R.anim.show, R.anim.close);
			
			Common.updateNotificationService(getActivity());
			
			return returnVal;
		}
	};
	
	/**
	 * The value "enable" stores lock_double_tap true; any other value stores false.
	 */
	private void lockScreenDoubleTap(Object newValue) {
		if (newValue.toString().equals("enable")) {
			editor.putBoolean("lock_double_tap", true).commit();
			// Without a running root shell, device admin is requested unless already active, with
			// request code 0.
			if (!RootContext.isRootShellRunning()) {
				DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(
						Context.DEVICE_POLICY_SERVICE);
				ComponentName mDeviceAdmin = new ComponentName(getActivity(), AdminReceiver.class);
				boolean isActive = devicePolicyManager.isAdminActive(mDeviceAdmin);
				if (!isActive) {
					Intent intentDevice = Common.devicePolicyIntent(mDeviceAdmin);
					startActivityForResult(intentDevice, 0);
				}
			}
		} else {
			editor.putBoolean("lock_double_tap", false).commit();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		initStatusBar(); 
		changeIcon();
		
		// Clears a loading HUD left by statusBarEnabled; the timer dismisses it again on its own
		// thread 500 ms later and then cancels itself.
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
	 * Only the light theme tints; otherwise the icons stay as set elsewhere.
	 */
	private void changeIcon() {
		if (prefs.getBoolean("light_theme", false)) {
			setTintedIcon(single_tap, R.drawable.single_tap);
			setTintedIcon(double_tap, R.drawable.doubleclick);
			setTintedIcon(swipe_status_bar_list, R.drawable.ic_perm_group_status_bar);
		}
	}
	
	private void setTintedIcon(Preference checkbox, int id) {
		// Recolors the drawable to dark gray so it stays visible on a light background.
		Drawable mDrawable = BitmapUtils.colorize(getResources(), Color.DKGRAY, getResources().getDrawable(id));
		checkbox.setIcon(mDrawable);
	}
	
	/**
	 * On check, it opens ActionSelection with the type as the "Action" extra. On uncheck, it
	 * removes the type key and its "_intent" companion, so unchecking double tap removes
	 * "DOUBLE_TAP" and "DOUBLE_TAP_intent", and clears the summary. On first load (firstLoad
	 * defaults to true), a HUD shows for 500 ms.
	 */
	private void statusBarEnabled(Preference preference, Object newValue, String type) {
		if ((Boolean) newValue) {
			if (prefs.getBoolean("firstLoad", true)) {
				mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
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
				
			Intent selectionIntent = new Intent(getActivity(), ActionSelection.class);
			selectionIntent.putExtra("Action", type);
			startActivity(selectionIntent);
		} else {
			editor.remove(type).commit(); 
			editor.remove(type + "_intent").commit(); 
			preference.setSummary(null);
		}
	}
	
	/**
	 * The service is only stopped when the stylus, touch and hard start switches are all off.
	 * DESTROY_VIEWS is broadcast before stopService.
	 */
	private void startDisabled() {
		if (!prefs.getBoolean("stylus_startPref", false) && !prefs.getBoolean("touch_startPref", false)
				&& !prefs.getBoolean("hard_startPref", false)) {
			getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
			stopService();
		}
	}
	
	private void startEnabled() {
		// The HUD is held locally, not in mProgressHUD, so onResume's dismissals don't touch it;
		// launchService runs on the Timer thread after 500 ms.
		final ProgressHUD localProgress = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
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
	
	private void initStatusBar() {
		// A missing stored action gives a null summary, which shows none.
		single_tap.setSummary(prefs.getString("SINGLE_TAP", null));
		
		single_tap.setTitle(R.string.single_tap);
			
		if (prefs.getBoolean("light_theme", false))
			setTintedIcon(single_tap, R.drawable.single_tap);
		else
			single_tap.setIcon(R.drawable.single_tap);
		
		double_tap.setSummary(prefs.getString("DOUBLE_TAP", null));
		
		// API 19 and up removes the whole status bar category; below that, the swipe list is given
		// the shared listener.
		if (Build.VERSION.SDK_INT >= 19) { 
			if (swipe_status_bar_list != null)
				getPreferenceScreen().removePreference(status_bar_category);
			
		} else {
			if (swipe_status_bar_list != null)
				swipe_status_bar_list.setOnPreferenceChangeListener(mPrefChangeListener);
		}
		
		// On API 21 and up, single tap is unchecked and removed, leaving double tap as the only
		// tap option.
		if (Build.VERSION.SDK_INT >= 21) {
			single_tap.setChecked(false);
			if (basic_category != null)
				basic_category.removePreference(single_tap);
		}
		
		refreshSingleAndDouble();
	}
	
	/**
	 * Keeps the two boxes exclusive. If both are checked, both are reset to unchecked. If neither
	 * is checked, both are enabled. If single is checked and double is not, double is disabled and
	 * unchecked; the reverse case mirrors this.
	 */
	private void refreshSingleAndDouble() {
		if (single_tap.isChecked() && double_tap.isChecked()) {
			single_tap.setEnabled(true);
			single_tap.setChecked(false);
			double_tap.setEnabled(true);
			double_tap.setChecked(false);
		} else if (!single_tap.isChecked() && !double_tap.isChecked()) {
			single_tap.setEnabled(true);
			double_tap.setEnabled(true);
		} else if (single_tap.isChecked()) {
			double_tap.setEnabled(false);
			double_tap.setChecked(false);
		} else if (double_tap.isChecked()) {
			single_tap.setEnabled(false);
			single_tap.setChecked(false);
		}
	}
	
	@Override 
	public void onStop() { 
		super.onStop(); 
		// Invoke the hidden PreferenceManager stop callback via reflection
		try { 
			// Any reflection failure is only printed, so the notification update below still runs.
			Method method = PreferenceManager.class.getDeclaredMethod("dispatchActivityStop"); 
			method.setAccessible(true); 
			method.invoke(mPreferenceManager); 
		} catch (Exception e) { 
			e.printStackTrace(); 
		} 
		
		Common.updateNotificationService(getActivity());
	}
	
	/**
	 * The XML must contain these keys with these types: a missing key returns null and the
	 * listener call throws, and a wrong type fails the cast.
	 */
	private void findPreferences() {
		SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
		startPref.setOnPreferenceChangeListener(mPrefChangeListener);
		
		single_tap = (CheckBoxPreference) findPreference("single_tap");
		double_tap = (CheckBoxPreference) findPreference("double_tap");
		single_tap.setOnPreferenceChangeListener(mPrefChangeListener);
		double_tap.setOnPreferenceChangeListener(mPrefChangeListener);
		
		status_bar_category = (PreferenceCategory) findPreference("status_bar_category");
		basic_category = (PreferenceCategory) findPreference("basic_category");
		swipe_status_bar_list = (ListPreference) findPreference("swipe_status_bar_list");
		swipe_status_bar_list.setOnPreferenceChangeListener(mPrefChangeListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindKM();
	}
}
