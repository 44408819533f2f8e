/*
 * Builds a settings screen for status-bar gestures: a master start switch, single-tap and
 * double-tap mode checkboxes with left and right action entries, a swipe list and a
 * lock-on-double-tap list. Every change goes through one shared listener, which writes through the
 * base class's `editor`, starts or stops services and opens `ActionSelection` to pick an action.
 * The listener sets `showSingle` and `showDouble`, and `initStatusBar` reads them on each
 * `onResume` to add or remove entries. Device type and API level decide which categories stay on
 * screen. `onCreate` must inflate the XML before `findPreferences` casts its keys, and later
 * methods use the fields that `findPreferences` fills in.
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
import com.home.taskarou.util.ActionSelection;
import com.lornevia.activities.BlankActivity;
import com.lornevia.aiogestures.MainActivity;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.aiogestures.R;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ValidFragment")
public class FragmentStatusBar extends BasicFragment {

	/**
	 * Key of the master switch. The listener compares against it to pick the start/stop branch and
	 * to skip opening `BlankActivity`.
	 */
	public static String START_PREF = "status_startPref";

	/**
	 * The two `*_checkbox` entries are mode toggles. Unchecking one clears the stored actions of
	 * its pair: `single_tap`/`single_tap_right` or `double_tap`/`double_tap_right`.
	 */
	private CheckBoxPreference single_tap_checkbox, single_tap,
			single_tap_right, double_tap_checkbox, double_tap, double_tap_right;

	/**
	 * Only message `what == 0` is handled, and it rebinds the preference screen to `lv`. Other
	 * values are ignored.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 0:
				bindPreferences();
				break;

			}
		}
	};

	/**
	 * Set only by the checkbox branches of the listener and read by `initStatusBar`. Unchecking
	 * either mode resets both flags to `false`.
	 */
	boolean showSingle;
	private ListPreference swipe_status_bar_list;
	boolean showDouble;

	private PreferenceCategory status_bar_category;

	private PreferenceCategory basic_category;

	private PreferenceCategory combo_category;

	/**
	 * With this constructor, `xmlId` comes only from the saved state read in `onCreate`.
	 */
	public FragmentStatusBar() {
	}

	public FragmentStatusBar(int xmlId) {
		this.xmlId = xmlId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the resource id before inflating, so a recreated fragment loads the same XML
		// that `findPreferences` then expects.
		if (savedInstanceState != null)
			xmlId = savedInstanceState.getInt("xml");
		addPreferencesFromResource(xmlId);
		findPreferences();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved under the same `"xml"` key that `onCreate` reads back.
		outState.putInt("xml", xmlId);
		super.onSaveInstanceState(outState);
	}

	private void bindPreferences() {
		// Does nothing when no screen has been inflated yet.
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		if (preferenceScreen != null) {
			preferenceScreen.bind(lv);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// `initStatusBar` adds and removes entries first; `changeIcon` then tints. A HUD is
		// dismissed at once and again 500 ms later by a one-shot `Timer`, which cancels itself
		// after the run.
		initStatusBar();
		changeIcon();
		if (mProgressHUD != null)
			mProgressHUD.dismiss();
		final java.util.Timer dismissTimer = new java.util.Timer();
		dismissTimer.schedule(new java.util.TimerTask() {
			@Override
			public void run() {
				if (mProgressHUD != null)
					mProgressHUD.dismiss();
				dismissTimer.cancel();
			}
		}, 500);
	}

	private void changeIcon() {
		// Icons are tinted only for the light theme. Color.DKGRAY is an opaque ARGB grey.
		if (prefs.getBoolean("light_theme", false)) {
			setTintedIcon(single_tap_checkbox, R.drawable.single_tap);
			setTintedIcon(double_tap_checkbox, R.drawable.doubleclick);
			setTintedIcon(swipe_status_bar_list, R.drawable.ic_perm_group_status_bar);
		}
	}

	/**
	 * Accepts any `Preference`; the swipe `ListPreference` is passed too. The drawable is
	 * recoloured through `BitmapUtils.colorize` before being set as the icon.
	 */
	private void setTintedIcon(final Preference checkbox, int id) {
		Drawable mDrawable = getResources().getDrawable(id);
		mDrawable = BitmapUtils.colorize(getResources(), Color.DKGRAY,
				mDrawable);
		checkbox.setIcon(mDrawable);
	}

	private void findPreferences() {
		// Each key must exist in the XML with the matching type. Otherwise the cast throws, or the
		// following listener call hits `null`.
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
	 * Dispatches on the preference key. Returning `true` lets the new value be stored; only the
	 * start switch returns `false`, when accessibility is off. The swipe branch returns early.
	 * Every other path falls through to the shared tail that opens activities and refreshes the
	 * notification service.
	 */
	private Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			final String prefKey = preference.getKey();

			if (prefKey.equals(START_PREF)) {
				// Returning `false` leaves the switch in its previous state.
				if (!Common.isAccessibilityServiceEnabled()) {
					MainActivity
							.showMessage(
									getString(R.string.hint_you_need_to_enable),
									R.string.hint_you_need_to_enable);
					return false;
				}
				// A `SwitchPreference` delivers its new value as a `Boolean`.
				if ((Boolean) newValue)
					startEnabled();
				else
					startDisabled();

			}

			else if (prefKey.equals("single_tap")) {
				statusBarEnabled(preference, newValue, "SINGLE_TAP");

			}

			else if (prefKey.equals("double_tap")) {
				statusBarEnabled(preference, newValue, "DOUBLE_TAP");

			}

			else if (prefKey.equals("statusbar_long")) {
				statusBarEnabled(preference, newValue, "STATUSBAR_LONG");

			}

			else if (prefKey.equals("swipe_status_bar_list")) {
				Intent service;
				// Only the value `"1"` turns swiping on: it stores `swipe_status_bar=true` and
				// starts `PersistentStatusbarService`. Any other value stores `false` and stops
				// the service.
				String swipeCheck = newValue.toString();
				if (swipeCheck.equals("1")) {
					editor.putBoolean("swipe_status_bar", true).commit();
					MainActivity
							.showMessage(
									getString(R.string.no_need_to_check), 0);
					service = new Intent(getActivity(),
							PersistentStatusbarService.class);
					getActivity().startService(service);
				} else {
					editor.putBoolean("swipe_status_bar", false).commit();
					service = new Intent(getActivity(),
							PersistentStatusbarService.class);
					getActivity().stopService(service);
				}

				return true;

			}

			else if (prefKey.equals("screen_lock_double_list")) {
				String lockDoubleValue = newValue.toString();
				// `"enable"` stores `lock_double_tap`. When no root shell is running and
				// `AdminReceiver` is not yet an active admin, the device-admin request is started
				// with request code 0.
				if (lockDoubleValue.equals("enable")) {
					editor.putBoolean("lock_double_tap", true).commit();
					if (!RootContext.isRootShellRunning()) {
						DevicePolicyManager policyManager = (DevicePolicyManager) getActivity()
								.getSystemService(Context.DEVICE_POLICY_SERVICE);
						ComponentName admin = new ComponentName(
								getActivity(), AdminReceiver.class);
						if (!policyManager.isAdminActive(admin)) {
							startActivityForResult(
									Common.devicePolicyIntent(admin), 0);
						}
					}

				} else {
					editor.putBoolean("lock_double_tap", false).commit();
				}

			}

			else if (prefKey.equals("single_tap_checkbox")) {
				// Single and double modes exclude each other: checking single unchecks and
				// disables the double checkbox. For example, `Build.MODEL` "Nexus 7" lowercases to
				// contain "nexus", so no hint is shown.
				if ((Boolean) newValue) {
					double_tap_checkbox.setChecked(false);
					double_tap_checkbox.setEnabled(false);
					showSingle = true;
					showDouble = false;
					if (!Build.MODEL.toLowerCase(Locale.US).contains("nexus"))
						MainActivity.showMessage(
								getString(R.string.hint_for_single_tap_right),
								0);

				} else {
					// Clears both sides' actions. Each action lives under a key plus a
					// `key_intent` entry, the same pattern `statusBarEnabled` removes.
					double_tap_checkbox.setEnabled(true);
					single_tap.setChecked(false);
					single_tap_right.setChecked(false);
					editor.remove("SINGLE_TAP").commit();
					editor.remove("SINGLE_TAP_intent").commit();
					editor.remove("SINGLE_TAP_RIGHT").commit();
					editor.remove("SINGLE_TAP_RIGHT_intent").commit();
					showSingle = false;
					showDouble = false;
				}

			}

			else if (prefKey.equals("double_tap_checkbox")) {

				// Mirrors the single-tap branch, without the device hint.
				if ((Boolean) newValue) {
					single_tap_checkbox.setChecked(false);
					single_tap_checkbox.setEnabled(false);
					showSingle = false;
					showDouble = true;
				} else {
					single_tap_checkbox.setEnabled(true);
					double_tap.setChecked(false);
					double_tap_right.setChecked(false);
					editor.remove("DOUBLE_TAP").commit();
					editor.remove("DOUBLE_TAP_intent").commit();
					editor.remove("DOUBLE_TAP_RIGHT").commit();
					editor.remove("DOUBLE_TAP_RIGHT_intent").commit();
					showSingle = false;
					showDouble = false;
				}

			}

			else if (prefKey.equals("single_tap_right")) {
				statusBarEnabled(preference, newValue, "SINGLE_TAP_RIGHT");

			}

			else if (prefKey.equals("double_tap_right")) {
				statusBarEnabled(preference, newValue, "DOUBLE_TAP_RIGHT");

			}

			// The start switch itself does not reopen the blank activity
			if (!prefKey.equals(START_PREF))
				startActivity(new Intent(getActivity(), BlankActivity.class));

			// The transition animation runs unless `show_animation` is `false`; it defaults to
			// `true`.
			if (prefs.getBoolean("show_animation", true))
				getActivity().overridePendingTransition(R.anim.show, R.anim.close);
			// Runs for every change that reaches the tail, including the start switch.
			Common.updateNotificationService(getActivity());
			return true;

		}
	};

	/**
	 * `extra` serves both as the `Action` extra for `ActionSelection` and as the prefs key base.
	 * For example, unchecking `SINGLE_TAP_RIGHT` removes `SINGLE_TAP_RIGHT` and
	 * `SINGLE_TAP_RIGHT_intent` and clears the summary.
	 */
	private void statusBarEnabled(Preference preference, Object newValue,
			String extra) {
		if ((Boolean) newValue) {
			// `firstLoad` defaults to `true`. While it is unset or `true`, a loading HUD appears
			// and is dismissed 500 ms later.
			if (prefs.getBoolean("firstLoad", true)) {
				
				mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_),
						true);

				final java.util.Timer dismissTimer = new java.util.Timer();
				dismissTimer.schedule(new java.util.TimerTask() {
					@Override
					public void run() {
						if (mProgressHUD != null)
							mProgressHUD.dismiss();
						dismissTimer.cancel();
					}
				}, 500);
			}
			Intent intent = new Intent(getActivity(), ActionSelection.class);
			intent.putExtra("Action", extra);
			startActivity(intent);
		} else {
			editor.remove(extra).commit();
			editor.remove(extra + "_intent").commit();
			preference.setSummary(null);
		}
	}

	/**
	 * The `DESTROY_VIEWS` broadcast and the service stop happen only when the stylus, touch and
	 * hard start switches are all off. If any is on, nothing happens.
	 */
	private void startDisabled() {
		if (!prefs.getBoolean("stylus_startPref", false)
				&& !prefs.getBoolean("touch_startPref", false)
				&& !prefs.getBoolean("hard_startPref", false)) {

			getActivity().sendBroadcast(
					new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));

			stopService();
		}
	}

	private void startEnabled() {
		// The HUD appears at once. The service launch, the HUD dismissal and the timer cancel run
		// together 500 ms later on the `Timer` thread.
		final ProgressHUD localProgress = ProgressHUD.show(getActivity(),
				getString(R.string.loading_), true);
		final java.util.Timer launchTimer = new java.util.Timer();
		launchTimer.schedule(new java.util.TimerTask() {
			@Override
			public void run() {
				
				launchService();
				
				if (localProgress != null)
					localProgress.dismiss();
				launchTimer.cancel();
			}
		}, 500);
	}

	/**
	 * Phones, and tablets outside API 18–19, take the first branch, where the right-side single
	 * tap is dropped. For example, a tablet on API 19 takes the else branch, while a tablet on API
	 * 20 takes the first.
	 */
	private void initStatusBar() {
		if (!Common.isTablet(getActivity())
				|| Build.VERSION.SDK_INT < 18 || Build.VERSION.SDK_INT >= 20) {
			// Removing the stored right-side action keeps it from being used after its entry is
			// hidden.
			editor.remove("SINGLE_TAP_RIGHT").commit();
			editor.remove("SINGLE_TAP_RIGHT_intent").commit();
			basic_category.removePreference(single_tap_checkbox);
			basic_category.removePreference(single_tap_right);

			// Summaries show the stored action names; a missing key gives a `null` summary.
			single_tap.setSummary(prefs.getString("SINGLE_TAP", null));
			single_tap.setTitle(R.string.single_tap);
			if (prefs.getBoolean("light_theme", false))
				setTintedIcon(single_tap, R.drawable.single_tap);
			else
				single_tap.setIcon(R.drawable.single_tap);
			double_tap.setSummary(prefs.getString("DOUBLE_TAP", null));
			double_tap_right.setSummary(prefs.getString("DOUBLE_TAP_RIGHT",
					null));

			// Double-tap entries are added only when the mode flag is set and the checkbox is
			// checked. In this branch the single checkbox then ends up disabled.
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

				single_tap_checkbox.setEnabled(false);
			}

			// Enforces the exclusion on every resume: a checked `single_tap` disables the double
			// checkbox, and a checked double checkbox disables `single_tap`.
			if (single_tap.isChecked())
				double_tap_checkbox.setEnabled(false);
			else
				double_tap_checkbox.setEnabled(true);

			if (double_tap_checkbox.isChecked())
				single_tap.setEnabled(false);
			else
				single_tap.setEnabled(true);

			if(!double_tap_checkbox.isChecked())
				single_tap.setEnabled(true);

		} else {
			// Tablets on API 18–19 offer both sides. The entries of each mode are added when its
			// flag is set, or removed when its checkbox is unchecked.
			if (showSingle
					) {
				basic_category.addPreference(single_tap);
				basic_category.addPreference(single_tap_right);
			} else {
				if (!single_tap_checkbox.isChecked()) {
					if (single_tap != null)
						basic_category.removePreference(single_tap);
					if (single_tap_right != null)
						basic_category.removePreference(single_tap_right);
				} else
					double_tap_checkbox.setEnabled(false);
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
			// The summaries are refreshed after the entries are added, so they show the stored
			// actions.
			single_tap.setSummary(prefs
					.getString("SINGLE_TAP", null));
			single_tap_right.setSummary(prefs.getString("SINGLE_TAP_RIGHT",
					null));
			double_tap.setSummary(prefs
					.getString("DOUBLE_TAP", null));
			double_tap_right.setSummary(prefs.getString("DOUBLE_TAP_RIGHT",
					null));
		}

		// On API 19 and above the whole status-bar category, which holds the swipe list, is
		// removed. Below that, the listener is attached to the list.
		if (Build.VERSION.SDK_INT >= 19) {
			if (swipe_status_bar_list != null) {
				getPreferenceScreen().removePreference(status_bar_category);
			}
		} else {
			if (swipe_status_bar_list != null) {
				swipe_status_bar_list
						.setOnPreferenceChangeListener(mPrefChangeListener);
			}
		}
		// On API 21 and above the basic category is removed entirely, after the branches above
		// have configured it.
		if (Build.VERSION.SDK_INT >= 21 && basic_category != null) {
			getPreferenceScreen().removePreference(basic_category);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Invokes `PreferenceManager`'s non-public `dispatchActivityStop` on the base class's
			// manager by reflection. Any failure is printed and ignored, and the notification
			// refresh still runs.
			Method m = PreferenceManager.class
					.getDeclaredMethod("dispatchActivityStop");
			m.setAccessible(true);
			m.invoke(mPreferenceManager);

		} catch (Exception e) {
			e.printStackTrace();
		}
		Common.updateNotificationService(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Calls the base class's `unbindKM` after `super.onDestroy()` has run.
		unbindKM();
	}
}
