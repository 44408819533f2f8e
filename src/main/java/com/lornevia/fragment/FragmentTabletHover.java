/*
 * Settings screen for edge gestures, built from an XML preference resource: one start switch plus
 * twelve checkboxes, three sections on each of the top, bottom, left and right edges. Each
 * onResume runs findPreferences, which attaches the shared change listener and fills in summaries,
 * icons and the enabled state of the middle sections. The listener sends the start switch to
 * startEnabled or startDisabled and any section change to updateEdges, which pushes the edge state
 * to mBinder and either opens action selection or deletes the stored action. The inherited prefs,
 * editor, mBinder and mProgressHUD are shared by every path. refreshViews reads the checkbox
 * fields, so it must not run before findPreferences has assigned them.
 */
package com.lornevia.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.home.taskarou.ConstantValues;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.trigger.HorizontalTrigger;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.activities.BlankActivity;
import com.lornevia.aiogestures.ProgressHUD;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import com.lornevia.aiogestures.R;

@SuppressLint("ValidFragment")
public class FragmentTabletHover extends BasicFragment {
	/**
	 * Key of the start switch; the change listener compares each changed key against it.
	 */
	public static String START_PREF = "stylus_startPref";

	/**
	 * Assigned only in findPreferences and null until the first onResume; refreshViews and
	 * manageHint dereference them.
	 */
	private CheckBoxPreference top1, top2, top3, left1, left2, left3, right1,
			right2, right3, bottom1, bottom2, bottom3;

	/**
	 * Stores the resource id that onCreate inflates.
	 */
	public FragmentTabletHover(int xml) {
		this.xmlId = xml;
	}

	/**
	 * Used when the system recreates the fragment; xmlId is then read from the saved "xml" entry
	 * in onCreate.
	 */
	public FragmentTabletHover() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		if (savedInstanceState != null)
			this.xmlId = savedInstanceState.getInt("xml");

		addPreferencesFromResource(xmlId);
	}

	/**
	 * If none of the touch, status or hard start switches is on, the service is stopped and the
	 * views are destroyed. If one of the others is still on but touch is off, only the views are
	 * destroyed and the service keeps running.
	 */
	private void startDisabled() {
		if (!prefs.getBoolean("touch_startPref", false) && !prefs.getBoolean("status_startPref", false) && !prefs.getBoolean("hard_startPref", false)) {
			stopService();
			getActivity().sendBroadcast(
					new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
		} else if (!prefs.getBoolean("touch_startPref", false)) {
			getActivity().sendBroadcast(
					new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
		}
	}

	/**
	 * When do_recreate is set and touch is enabled, the flag is cleared and committed before
	 * recreate(). Because the flag is cleared, the next enable takes the launch branch instead of
	 * recreating again.
	 */
	private void startEnabled() {
		if (prefs.getBoolean("do_recreate", false)
				&& prefs.getBoolean("touch_startPref", false)) {
			editor.putBoolean("do_recreate", false).commit();
			getActivity().recreate();
		} else {
			mProgressHUD = ProgressHUD.show(getActivity(),
					getString(com.lornevia.aiogestures.R.string.loading_), true);

			refreshViews();
			// Waits 500 ms on the timer's own background thread, launches the service, dismisses
			// the HUD and then cancels the timer so that its thread ends after this one run.
			final Timer launchTimer = new Timer();
			launchTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					launchService();
					if (mProgressHUD != null)
						mProgressHUD.dismiss();
					launchTimer.cancel();
				}

			}, 500);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the listeners, summaries and icons are rebuilt each time the
		// screen returns.
		findPreferences();
		if (mProgressHUD != null) {
			mProgressHUD.dismiss();
		}
		// A HUD shown shortly before resuming may be assigned after the immediate dismiss, so a
		// second dismiss follows 500 ms later.
		final Timer dismissTimer = new Timer();
		dismissTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (mProgressHUD != null) {
					mProgressHUD.dismiss();
				}
				dismissTimer.cancel();
			}
		}, 500);
	}

	private void findPreferences() {
		final SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
		startPref.setOnPreferenceChangeListener(mPrefChangeListener);

		left1 = (CheckBoxPreference) findPreference(ConstantValues.LEFT_SECTION_1);
		left1.setOnPreferenceChangeListener(mPrefChangeListener);
		// Each summary shows the action stored under the uppercase section key, or stays empty
		// when nothing is stored there; updateEdges removes that key when the box is unchecked.
		left1.setSummary(prefs.getString("LEFT_SECTION_1", null));
		left2 = (CheckBoxPreference) findPreference(ConstantValues.LEFT_SECTION_2);
		left2.setOnPreferenceChangeListener(mPrefChangeListener);
		left2.setSummary(prefs.getString("LEFT_SECTION_2", null));
		left3 = (CheckBoxPreference) findPreference(ConstantValues.LEFT_SECTION_3);
		left3.setOnPreferenceChangeListener(mPrefChangeListener);
		left3.setSummary(prefs.getString("LEFT_SECTION_3", null));

		right1 = (CheckBoxPreference) findPreference(ConstantValues.RIGHT_SECTION_1);
		right1.setOnPreferenceChangeListener(mPrefChangeListener);
		right1.setSummary(prefs.getString("RIGHT_SECTION_1", null));
		right2 = (CheckBoxPreference) findPreference(ConstantValues.RIGHT_SECTION_2);
		right2.setOnPreferenceChangeListener(mPrefChangeListener);
		right2.setSummary(prefs.getString("RIGHT_SECTION_2", null));
		right3 = (CheckBoxPreference) findPreference(ConstantValues.RIGHT_SECTION_3);
		right3.setOnPreferenceChangeListener(mPrefChangeListener);
		right3.setSummary(prefs.getString("RIGHT_SECTION_3", null));

		top1 = (CheckBoxPreference) findPreference(ConstantValues.TOP_SECTION_1);
		top1.setOnPreferenceChangeListener(mPrefChangeListener);
		top1.setSummary(prefs.getString("TOP_SECTION_1", null));
		top2 = (CheckBoxPreference) findPreference(ConstantValues.TOP_SECTION_2);
		top2.setOnPreferenceChangeListener(mPrefChangeListener);
		top2.setSummary(prefs.getString("TOP_SECTION_2", null));
		top3 = (CheckBoxPreference) findPreference(ConstantValues.TOP_SECTION_3);
		top3.setOnPreferenceChangeListener(mPrefChangeListener);
		top3.setSummary(prefs.getString("TOP_SECTION_3", null));

		bottom1 = (CheckBoxPreference) findPreference(ConstantValues.BOTTOM_SECTION_1);
		bottom1.setOnPreferenceChangeListener(mPrefChangeListener);
		bottom1.setSummary(prefs.getString("BOTTOM_SECTION_1", null));
		bottom2 = (CheckBoxPreference) findPreference(ConstantValues.BOTTOM_SECTION_2);
		bottom2.setOnPreferenceChangeListener(mPrefChangeListener);
		bottom2.setSummary(prefs.getString("BOTTOM_SECTION_2", null));
		bottom3 = (CheckBoxPreference) findPreference(ConstantValues.BOTTOM_SECTION_3);
		bottom3.setOnPreferenceChangeListener(mPrefChangeListener);
		bottom3.setSummary(prefs.getString("BOTTOM_SECTION_3", null));

		titleAndIcon();
		manageHint();
	}

	private void titleAndIcon() {
		// Only under the light theme are the XML icons replaced with dark gray tinted copies;
		// otherwise the resource icons stay as they are.
		if (prefs.getBoolean("light_theme", false)) {
			setTintedIcon(left1, com.lornevia.aiogestures.R.drawable.left_section1);
			setTintedIcon(left2, com.lornevia.aiogestures.R.drawable.left_section2);
			setTintedIcon(left3, com.lornevia.aiogestures.R.drawable.left_section3);
			setTintedIcon(right1, com.lornevia.aiogestures.R.drawable.right_section1);
			setTintedIcon(right2, com.lornevia.aiogestures.R.drawable.right_section2);
			setTintedIcon(right3, com.lornevia.aiogestures.R.drawable.right_section3);
			setTintedIcon(top1, com.lornevia.aiogestures.R.drawable.top_section1);
			setTintedIcon(top2, com.lornevia.aiogestures.R.drawable.top_section2);
			setTintedIcon(top3, com.lornevia.aiogestures.R.drawable.top_section3);
			setTintedIcon(bottom1, com.lornevia.aiogestures.R.drawable.bottom_section1);
			setTintedIcon(bottom2, com.lornevia.aiogestures.R.drawable.bottom_section2);
			setTintedIcon(bottom3, com.lornevia.aiogestures.R.drawable.bottom_section3);
		}
	}

	private void setTintedIcon(Preference checkbox, int id) {
		Drawable mDrawable = BitmapUtils.colorize(getResources(), Color.DKGRAY,
				getResources().getDrawable(id));
		checkbox.setIcon(mDrawable);
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// dispatchActivityStop is not public on PreferenceManager, so reflection makes it
			// accessible and invokes it on this fragment's manager. Any failure is only printed,
			// and onStop still completes.
			final Method stop = PreferenceManager.class
					.getDeclaredMethod("dispatchActivityStop");
			stop.setAccessible(true);
			stop.invoke(mPreferenceManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refreshViews() {
		// When diagonal_swipe is false (it defaults to true), all four edges are first switched
		// off and then set again below.
		if (mBinder != null && !prefs.getBoolean("diagonal_swipe", true)) {
			mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.LEFT, false);
			mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.TOP, false);
			mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, false);
			mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.RIGHT, false);
		}

		// An edge counts as on if any one of its three sections is checked. For example, top1
		// false, top2 false and top3 true gives top = true.
		boolean top = top1.isChecked() | top2.isChecked() | top3.isChecked();
		boolean bottom = bottom1.isChecked() | bottom2.isChecked()
				| bottom3.isChecked();
		boolean left = left1.isChecked() | left2.isChecked() | left3.isChecked();
		boolean right = right1.isChecked() | right2.isChecked()
				| right3.isChecked();

		// With no binder, nothing is sent, although the checkbox values are still read.
		if (mBinder != null) {
			mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.LEFT, left);
			mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.TOP, top);
			mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, bottom);
			mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.RIGHT, right);
		}
	}

	private void manageHint() {
		// The middle section can only be used while both outer sections of its edge are checked.
		// With top1 checked and top3 unchecked, top2 is disabled but keeps its checked state.
		if (top1.isChecked() && top3.isChecked()) {
			top2.setEnabled(true);
		} else {
			top2.setEnabled(false);
		}
		// If both outer sections are off, the middle one is also unchecked, so it cannot stay
		// active on its own.
		if (!top1.isChecked() && !top3.isChecked()) {
			top2.setChecked(false);
		}
		if (bottom1.isChecked() && bottom3.isChecked()) {
			bottom2.setEnabled(true);
		} else {
			bottom2.setEnabled(false);
		}
		if (!bottom1.isChecked() && !bottom3.isChecked()) {
			bottom2.setChecked(false);
		}
		if (left1.isChecked() && left3.isChecked()) {
			left2.setEnabled(true);
		} else {
			left2.setEnabled(false);
		}
		if (!left1.isChecked() && !left3.isChecked()) {
			left2.setChecked(false);
		}
		if (right1.isChecked() && right3.isChecked()) {
			right2.setEnabled(true);
		} else {
			right2.setEnabled(false);
		}
		if (!right1.isChecked() && !right3.isChecked()) {
			right2.setChecked(false);
		}
	}

	/**
	 * newValue is cast to Boolean, so only boolean preferences may be routed here. loationEnabled
	 * is the uppercase key that holds the chosen action. loationDisabled is a sibling section's
	 * key that is consulted when unchecking.
	 */
	private void updateEdges(Preference preference, Object newValue,
			HorizontalTrigger.HorizontalTriggerEdge edge, String loationEnabled,
			String loationDisabled) {
		if ((Boolean) newValue) {
			if (mBinder != null)
				mBinder.updateHorizontalEdge(edge, (Boolean) newValue);
			// The loading HUD appears only while firstLoad is still true (its default) and closes
			// itself after 500 ms.
			if (prefs.getBoolean("firstLoad", true)) {
				mProgressHUD = ProgressHUD.show(getActivity(),
						getString(com.lornevia.aiogestures.R.string.loading_), true);
				final Timer dismissTimer = new Timer();
				dismissTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						if (mProgressHUD != null)
							mProgressHUD.dismiss();
						dismissTimer.cancel();
					}

				}, 500);
			}
			// ActionSelection receives the section key in the "Action" extra, which tells it where
			// to store the chosen action.
			Intent selectionIntent = new Intent(getActivity(),
					ActionSelection.class);
			selectionIntent.putExtra("Action", loationEnabled);
			startActivity(selectionIntent);
		} else {
			// The edge is switched off only when the sibling section named by loationDisabled is
			// not set, so an edge whose other section is still checked stays active.
			if (mBinder != null && !prefs.getBoolean(loationDisabled, false))
				mBinder.updateHorizontalEdge(edge, (Boolean) newValue);

			// Both the action and its "_intent" companion key are removed, and the summary is
			// cleared to match.
			editor.remove(loationEnabled).commit();
			editor.remove(loationEnabled + "_intent").commit();
			preference.setSummary(null);
		}
	}

	/**
	 * One listener serves the start switch and all twelve sections, branching on the preference
	 * key.
	 */
	private Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			String prefKey = preference.getKey();
			if (prefKey.equals(START_PREF)) {
				if ((Boolean) newValue) {
					startEnabled();
				} else {
					startDisabled();
				}
			} else {
				if (prefKey.equals(ConstantValues.TOP_SECTION_1)) {
					updateEdges(preference, newValue, HorizontalTrigger.HorizontalTriggerEdge.TOP, "TOP_SECTION_1",
							"top_section_3");
				} else if (prefKey.equals(ConstantValues.TOP_SECTION_2)) {
					updateEdges(preference, newValue, HorizontalTrigger.HorizontalTriggerEdge.TOP, "TOP_SECTION_2",
							"top_section_1");
					// For a middle section, every edge is also recomputed from the checkboxes
					// after the single-edge update.
					refreshViews();
				} else if (prefKey.equals(ConstantValues.TOP_SECTION_3)) {
					updateEdges(preference, newValue, HorizontalTrigger.HorizontalTriggerEdge.TOP, "TOP_SECTION_3",
							"top_section_1");
				} else if (prefKey.equals(ConstantValues.BOTTOM_SECTION_1)) {
					updateEdges(preference, newValue, HorizontalTrigger.HorizontalTriggerEdge.BOTTOM,
							"BOTTOM_SECTION_1", "bottom_section_3");
				} else if (prefKey.equals(ConstantValues.BOTTOM_SECTION_2)) {
					updateEdges(preference, newValue, HorizontalTrigger.HorizontalTriggerEdge.BOTTOM,
							"BOTTOM_SECTION_2", "bottom_section_1");
					refreshViews();
				} else if (prefKey.equals(ConstantValues.BOTTOM_SECTION_3)) {
					updateEdges(preference, newValue, HorizontalTrigger.HorizontalTriggerEdge.BOTTOM,
							"BOTTOM_SECTION_3", "bottom_section_1");
				} else if (prefKey.equals(ConstantValues.LEFT_SECTION_1)) {
					updateEdges(preference, newValue, HorizontalTrigger.HorizontalTriggerEdge.LEFT, "LEFT_SECTION_1",
							"left_section_3");
				} else if (prefKey.equals(ConstantValues.LEFT_SECTION_2)) {
					updateEdges(preference, newValue, HorizontalTrigger.HorizontalTriggerEdge.LEFT, "LEFT_SECTION_2",
							"left_section_1");
					refreshViews();
				} else if (prefKey.equals(ConstantValues.LEFT_SECTION_3)) {
					updateEdges(preference, newValue, HorizontalTrigger.HorizontalTriggerEdge.LEFT, "LEFT_SECTION_3",
							"left_section_1");
				} else if (prefKey.equals(ConstantValues.RIGHT_SECTION_1)) {
					updateEdges(preference, newValue, HorizontalTrigger.HorizontalTriggerEdge.RIGHT, "RIGHT_SECTION_1",
							"right_section_3");
				} else if (prefKey.equals(ConstantValues.RIGHT_SECTION_2)) {
					updateEdges(preference, newValue, HorizontalTrigger.HorizontalTriggerEdge.RIGHT, "RIGHT_SECTION_2",
							"right_section_1");
					refreshViews();
				} else if (prefKey.equals(ConstantValues.RIGHT_SECTION_3)) {
					updateEdges(preference, newValue, HorizontalTrigger.HorizontalTriggerEdge.RIGHT, "RIGHT_SECTION_3",
							"right_section_1");
				}

				// After any section change, do_recreate is set and BlankActivity is opened. With
				// touch enabled, the next startEnabled then recreates the activity instead of
				// launching the service.
				editor.putBoolean("do_recreate", true).commit();
				startActivity(new Intent(getActivity(), BlankActivity.class));
				if (prefs.getBoolean("show_animation", true)) {
					getActivity().overridePendingTransition(R.anim.show,
							com.lornevia.aiogestures.R.anim.close);
				}
			}
			// Returning true lets the new value be saved for every key, including keys that match
			// no branch.
			return true;
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The binding is released only after the superclass teardown has run.
		unbindKM();
	}
}
