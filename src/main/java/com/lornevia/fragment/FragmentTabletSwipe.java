/*
 * Preference screen for an edge-swipe trigger: a master switch turns the trigger on or off, and
 * twelve checkboxes choose which of three sections on each of the four screen edges react to
 * swipes. The resource id of the preference XML comes from the constructor or from the saved
 * Bundle. Each onResume, findPreferences binds every checkbox and the switch to the shared
 * mPrefChangeListener and restores titles, icons and summaries. The listener sends the switch to
 * enable18, enable16 or startDisabled, and sends each section box to updateEdges. All paths share
 * the prefs/editor flags and push edge state to mBinder through updateHorizontalEdge.
 */
package com.lornevia.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
public class FragmentTabletSwipe extends BasicFragment {
	/**
	 * Master switch stored under START_PREF; it is assigned in summaryForStartPref, so onResume
	 * can only use it after findPreferences returns.
	 */
	private SwitchPreference startPref;
	/**
	 * Sections 1 and 3 of each edge are the outer ones; manageHint enables section 2 only while
	 * both outer sections are checked.
	 */
	private CheckBoxPreference top1, top2, top3;
	private CheckBoxPreference bottom1, bottom2, bottom3;
	private CheckBoxPreference left1, left2, left3;
	private CheckBoxPreference right1, right2, right3;
	private static String START_PREF= "touch_switcher";

	/**
	 * Any id passed here is replaced in onCreate when a saved state Bundle is present.
	 */
	public FragmentTabletSwipe(int xmlId) {
		this.xmlId = xmlId;
	}

	public FragmentTabletSwipe() {}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// A saved state Bundle wins: its "xml" int replaces the constructor value before the
		// resource is loaded.
		if(b!=null)
			this.xmlId=b.getInt("xml");
		// Every section key and START_PREF looked up in findPreferences must exist in this
		// resource, because findPreference returns null for a missing key and the next call on it
		// would throw.
		addPreferencesFromResource(xmlId);

	}

	/**
	 * Shared by the switch and all twelve section checkboxes; it tells them apart by key.
	 */
	private Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			final String prefKey = preference.getKey();
			// The master switch: turning it on picks the enable path by API level, since stylus
			// input is only handled on JELLY_BEAN_MR2 (API 18) and up.
			if (prefKey.equals(START_PREF)) {
				if ((Boolean) newValue){
					if ((Boolean) newValue) {
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
							enable18();
						else
							enable16();
					}
					else
						startDisabled();
				}else
					startDisabled();
			} else { //swipe sections
				// Each call passes the upper-case key that holds the section's chosen action and a
				// lower-case key for another section on the same edge. Section 1 checks section 3,
				// while sections 2 and 3 check section 1. For example, unchecking TOP_SECTION_3
				// while "top_section_1" is stored as true leaves the top edge on.
				if (prefKey.equals(ConstantValues.TOP_SECTION_1)) {
					updateEdges(preference, newValue,HorizontalTrigger.HorizontalTriggerEdge.TOP, "TOP_SECTION_1", "top_section_3");
				} else if (prefKey.equals(ConstantValues.TOP_SECTION_2)) {
					updateEdges(preference, newValue,HorizontalTrigger.HorizontalTriggerEdge.TOP, "TOP_SECTION_2", "top_section_1");
					// Only the middle sections also call refreshViews, which recomputes all four
					// edges from the checkbox states.
					refreshViews();
				} else if (prefKey.equals(ConstantValues.TOP_SECTION_3)) {
					updateEdges(preference, newValue,HorizontalTrigger.HorizontalTriggerEdge.TOP, "TOP_SECTION_3", "top_section_1");
				} else if (prefKey.equals(ConstantValues.BOTTOM_SECTION_1)) {
					updateEdges(preference, newValue,HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, "BOTTOM_SECTION_1",
					"bottom_section_3");
				} else if (prefKey.equals(ConstantValues.BOTTOM_SECTION_2)) {
					updateEdges(preference, newValue,HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, "BOTTOM_SECTION_2",
					"bottom_section_1");
					refreshViews();
				} else if (prefKey.equals(ConstantValues.BOTTOM_SECTION_3)) {
					updateEdges(preference, newValue, HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, "BOTTOM_SECTION_3",
					"bottom_section_1");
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
					updateEdges(preference, newValue,HorizontalTrigger.HorizontalTriggerEdge.RIGHT, "RIGHT_SECTION_1",
					"right_section_3");
				} else if (prefKey.equals(ConstantValues.RIGHT_SECTION_2)) {
					updateEdges(preference, newValue,HorizontalTrigger.HorizontalTriggerEdge.RIGHT, "RIGHT_SECTION_2",
					"right_section_1");
					refreshViews();
				} else if (prefKey.equals(ConstantValues.RIGHT_SECTION_3)) {
					updateEdges(preference, newValue,HorizontalTrigger.HorizontalTriggerEdge.RIGHT, "RIGHT_SECTION_3",
					"right_section_1");
				}

				// After any section change, "do_recreate" is set and BlankActivity is started.
				// enable16 reads this flag later and recreates the activity once when the stylus
				// flag is also on.
				editor.putBoolean("do_recreate", true).commit();
				startActivity(new Intent(getActivity(), BlankActivity.class));
				// The transition animation is skipped only when "show_animation" is stored as
				// false; it defaults to on.
				if(prefs.getBoolean("show_animation", true)){
					getActivity().overridePendingTransition(R.anim.show, com.lornevia.aiogestures.R.anim.close);
				}

			}
			// Returning true lets the preference keep the new value for every key, including ones
			// that match no branch.
			return true;
		}
	};

	@SuppressWarnings("deprecation")
	private void enable16(){
		// Below API 18 only the touch flag exists, so enabling means setting just that one.
		editor.putBoolean("touch_startPref", true).commit();

		// When a section change left "do_recreate" set and the stylus flag is on, the activity is
		// recreated instead. The flag is cleared first, so the next enable takes the normal path.
		if(prefs.getBoolean("do_recreate", false) && prefs.getBoolean("stylus_startPref", false)){
			editor.putBoolean("do_recreate", false).commit();
			getActivity().recreate();
		}else{
			// The loading HUD stays up while the views are refreshed. After 500 ms, launchService
			// runs on the Timer's own thread and the HUD is dismissed.
			mProgressHUD = ProgressHUD.show(getActivity(), getString(com.lornevia.aiogestures.R.string.loading_), true);
			refreshViews();
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					launchService();
					if (mProgressHUD != null)
						mProgressHUD.dismiss();
					// Cancelling the one-shot Timer ends its thread once the task has run.
					timer.cancel();
				}
			}, 500);
		}

	}

	private void enable18(){
		// "input_device" defaults to 0. The values are 0 for touch only, 1 for stylus only and 2
		// for both. Any other value leaves both flags as they were and still runs the launch
		// below.
		switch (prefs.getInt("input_device", 0)){
		case 0:
			editor.putBoolean("touch_startPref", true).commit();   //enable the touch trigger
			editor.putBoolean("stylus_startPref", false).commit(); //disable the stylus one
			break;
		case 1:
			editor.putBoolean("touch_startPref", false).commit(); //disable the touch trigger
			editor.putBoolean("stylus_startPref", true).commit();//enable the stylus one
			break;
		case 2:
			editor.putBoolean("touch_startPref", true).commit(); //enable the touch trigger
			editor.putBoolean("stylus_startPref", true).commit();//enable the stylus one
			break;
		}

		// Same delayed launch as in enable16, but without the "do_recreate" check.
		mProgressHUD = ProgressHUD.show(getActivity(), getString(com.lornevia.aiogestures.R.string.loading_), true);
		refreshViews();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				launchService();
				if (mProgressHUD != null)
					mProgressHUD.dismiss();
				timer.cancel();
			}
		}, 500);

	}

	/**
	 * Update edges of the window to enable gesture input and open {@link ActionSelection}
	 * activity to let user define an action for the gesture zone.
	 * @param preference the clicked preference
	 * @param newValue the new value of the preference
	 * @param edge the edge to update
	 * @param loationEnabled The enabled preference key
	 * @param loationDisabled the disabled preference key
	 */
	private void updateEdges(Preference preference, Object newValue,HorizontalTrigger.HorizontalTriggerEdge edge, String loationEnabled,String loationDisabled) {
		// Enabling a section pushes the edge on right away when mBinder is bound, then opens
		// ActionSelection to choose the section's action.
		if ((Boolean) newValue) {
			if (mBinder != null)
				mBinder.updateHorizontalEdge(edge, (Boolean) newValue);
			// "firstLoad" defaults to true, so the 500 ms loading HUD shows unless that flag has
			// been stored as false.
			if(prefs.getBoolean("firstLoad", true)){
				mProgressHUD = ProgressHUD.show(getActivity(), getString(com.lornevia.aiogestures.R.string.loading_), true);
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
			// The "Action" extra is the upper-case key. findPreferences shows the string stored
			// under this same key as the section's summary.
			selectionIntent.putExtra("Action", loationEnabled);
			startActivity(selectionIntent);
		} else {
			// only turn the edge off when the other section key is not set
			if (mBinder != null && !prefs.getBoolean(loationDisabled, false)) {
				mBinder.updateHorizontalEdge(edge, (Boolean) newValue);
			}
			// Disabling removes the section's stored action and its "_intent" companion and clears
			// the summary, so a later onResume finds nothing to show.
			editor.remove(loationEnabled).commit();
			editor.remove(loationEnabled + "_intent").commit();
			preference.setSummary(null);
		}
	}

	@SuppressWarnings("deprecation")
	private void startDisabled(){

		// On API 18 and up the stylus flag is cleared as well, so the check below can pass there
		// whenever the status and hard-key flags are off.
		editor.putBoolean("touch_startPref", false).commit(); //disable the touch trigger
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			editor.putBoolean("stylus_startPref", false).commit(); //disable the stylus trigger
		// The service is stopped only when no stylus, status or hard-key trigger remains on. The
		// else-if covers the case where the stylus flag is off but status or hard keys still hold
		// the service: views are destroyed and the service keeps running. On older APIs with the
		// stylus flag on, neither branch runs.
		if(!prefs.getBoolean("stylus_startPref", false) && //if the stylus trigger is off
				!prefs.getBoolean("status_startPref", false) && //if the status trigger is off
				!prefs.getBoolean("hard_startPref", false)){ //if the hard keys trigger is off
			stopService();
			getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
		}else if(!prefs.getBoolean("stylus_startPref", false)){
			getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
		}
	}


	private void startEnabled(){
		if(prefs.getBoolean("do_recreate", false) && prefs.getBoolean("stylus_startPref", false)){
			editor.putBoolean("do_recreate", false).commit();
			getActivity().recreate();
		}else{
			mProgressHUD = ProgressHUD.show(getActivity(), getString(com.lornevia.aiogestures.R.string.loading_), true);
			refreshViews();

			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					launchService();
					if (mProgressHUD != null)
						mProgressHUD.dismiss();
					timer.cancel();
				}
			}, 500);
		}
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		// findPreferences runs on every resume, so summaries pick up an action chosen in
		// ActionSelection when the user comes back.
		super.onResume();
		findPreferences();
		// On API 18 and up the switch shows on if either the touch or the stylus flag is set;
		// below that, only the touch flag counts.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			if(!prefs.getBoolean("touch_startPref", false) && !prefs.getBoolean("stylus_startPref", false))
				startPref.setChecked(false);
			else
				startPref.setChecked(true);
		}
		else{
			if(prefs.getBoolean("touch_startPref", false))
				startPref.setChecked(true);
			else
				startPref.setChecked(false);
		}
		// The HUD is dismissed now and again 500 ms later, which also closes a HUD assigned to
		// mProgressHUD within that window.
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



	private void findPreferences() {

		// Each section's summary is the action string stored under its upper-case key; a null
		// summary shows nothing.
		left1 = (CheckBoxPreference) findPreference(ConstantValues.LEFT_SECTION_1);
		left1.setOnPreferenceChangeListener(mPrefChangeListener);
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

		// These three run last because they read the checkboxes assigned above;
		// summaryForStartPref also assigns startPref for onResume.
		titleAndIcon();
		manageHint();
		summaryForStartPref();
	}

	private void summaryForStartPref() {
		startPref = (SwitchPreference) findPreference(START_PREF);
		startPref.setOnPreferenceChangeListener(mPrefChangeListener);
		// On API 18 and up the summary follows the flags unless "has_hover" is set. For example,
		// stylus on with touch off gives enable_mouse_controls, and both on gives
		// swipe_plus_hover. Below API 18 it is always enable_finger_swipe.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			if(prefs.getBoolean("has_hover", false))
				startPref.setSummary(com.lornevia.aiogestures.R.string.to_switch_between_swipe);
			else{
				if(prefs.getBoolean("stylus_startPref", false) && prefs.getBoolean("touch_startPref", false))
					startPref.setSummary(com.lornevia.aiogestures.R.string.swipe_plus_hover);
				else if(prefs.getBoolean("stylus_startPref", false))
					startPref.setSummary(com.lornevia.aiogestures.R.string.enable_mouse_controls);
				else
					startPref.setSummary(com.lornevia.aiogestures.R.string.enable_finger_swipe);
			}
		}
		else
			startPref.setSummary(com.lornevia.aiogestures.R.string.enable_finger_swipe);
	}

	/**
	 * With diagonal_swipe off (it defaults to on), the sections are plain thirds and get straight
	 * icons. The light theme tints icons through setTintedIcon. In diagonal mode with the dark
	 * theme, the icons are left as they are.
	 */
	private void titleAndIcon() {
		// The middle section of each edge uses its swipe2 icon in both modes; only the outer
		// sections switch between straight and swipe icons.
		if (!prefs.getBoolean("diagonal_swipe", true)) {
			left1.setTitle(com.lornevia.aiogestures.R.string.top_1_3);
			left2.setTitle(com.lornevia.aiogestures.R.string.center_1_3);
			left3.setTitle(com.lornevia.aiogestures.R.string.bottom_1_3);

			right1.setTitle(com.lornevia.aiogestures.R.string.top_1_3);
			right2.setTitle(com.lornevia.aiogestures.R.string.center_1_3);
			right3.setTitle(com.lornevia.aiogestures.R.string.bottom_1_3);

			top1.setTitle(com.lornevia.aiogestures.R.string.left_1_3);
			top2.setTitle(com.lornevia.aiogestures.R.string.center_1_3);
			top3.setTitle(com.lornevia.aiogestures.R.string.right_1_3);

			bottom1.setTitle(com.lornevia.aiogestures.R.string.left_1_3);
			bottom2.setTitle(com.lornevia.aiogestures.R.string.center_1_3);
			bottom3.setTitle(com.lornevia.aiogestures.R.string.right_1_3);

			if (prefs.getBoolean("light_theme", false)) {
				setTintedIcon(left1, com.lornevia.aiogestures.R.drawable.left_straight1);
				setTintedIcon(left2, com.lornevia.aiogestures.R.drawable.left_swipe2);
				setTintedIcon(left3, com.lornevia.aiogestures.R.drawable.left_straight3);

				setTintedIcon(right1, com.lornevia.aiogestures.R.drawable.right_straight1);
				setTintedIcon(right2, com.lornevia.aiogestures.R.drawable.right_swipe2);
				setTintedIcon(right3, com.lornevia.aiogestures.R.drawable.right_straight3);

				setTintedIcon(top1, com.lornevia.aiogestures.R.drawable.top_straight1);
				setTintedIcon(top2, com.lornevia.aiogestures.R.drawable.top_swipe2);
				setTintedIcon(top3, com.lornevia.aiogestures.R.drawable.top_straight3);

				setTintedIcon(bottom1, com.lornevia.aiogestures.R.drawable.bottom_straight1);
				setTintedIcon(bottom2, com.lornevia.aiogestures.R.drawable.bottom_swipe2);
				setTintedIcon(bottom3, com.lornevia.aiogestures.R.drawable.bottom_straight3);
			} else {
				left1.setIcon(com.lornevia.aiogestures.R.drawable.left_straight1);
				left2.setIcon(com.lornevia.aiogestures.R.drawable.left_swipe2);
				left3.setIcon(com.lornevia.aiogestures.R.drawable.left_straight3);

				right1.setIcon(com.lornevia.aiogestures.R.drawable.right_straight1);
				right2.setIcon(com.lornevia.aiogestures.R.drawable.right_swipe2);
				right3.setIcon(com.lornevia.aiogestures.R.drawable.right_straight3);

				top1.setIcon(com.lornevia.aiogestures.R.drawable.top_straight1);
				top2.setIcon(com.lornevia.aiogestures.R.drawable.top_swipe2);
				top3.setIcon(com.lornevia.aiogestures.R.drawable.top_straight3);

				bottom1.setIcon(com.lornevia.aiogestures.R.drawable.bottom_straight1);
				bottom2.setIcon(com.lornevia.aiogestures.R.drawable.bottom_swipe2);
				bottom3.setIcon(com.lornevia.aiogestures.R.drawable.bottom_straight3);
			}
		} else {
			if (prefs.getBoolean("light_theme", false)) {
				setTintedIcon(left1, com.lornevia.aiogestures.R.drawable.left_swipe1);
				setTintedIcon(left2, com.lornevia.aiogestures.R.drawable.left_swipe2);
				setTintedIcon(left3, com.lornevia.aiogestures.R.drawable.left_swipe3);

				setTintedIcon(right1, com.lornevia.aiogestures.R.drawable.right_swipe1);
				setTintedIcon(right2, com.lornevia.aiogestures.R.drawable.right_swipe2);
				setTintedIcon(right3, com.lornevia.aiogestures.R.drawable.right_swipe3);

				setTintedIcon(top1, com.lornevia.aiogestures.R.drawable.top_swipe1);
				setTintedIcon(top2, com.lornevia.aiogestures.R.drawable.top_swipe2);
				setTintedIcon(top3, com.lornevia.aiogestures.R.drawable.top_swipe3);

				setTintedIcon(bottom1, com.lornevia.aiogestures.R.drawable.bottom_swipe1);
				setTintedIcon(bottom2, com.lornevia.aiogestures.R.drawable.bottom_swipe2);
				setTintedIcon(bottom3, com.lornevia.aiogestures.R.drawable.bottom_swipe3);
			}
			
		}
	}
	
	private void setTintedIcon(Preference checkbox , int id){
		// The resource drawable is passed through BitmapUtils.colorize with Color.DKGRAY before it
		// is set as the icon.
		Drawable mDrawable = BitmapUtils.colorize(getResources(), Color.DKGRAY, getResources().getDrawable(id));
		checkbox.setIcon(mDrawable);
	}

	private void manageHint(){
			// A middle section is enabled only while both outer sections are checked. With exactly
			// one outer section checked, it is disabled but keeps its checked state. It is
			// unchecked only when both outer sections are off. For example, top1 on and top3 off
			// leaves top2 disabled and unchanged.
			if (top1.isChecked() && top3.isChecked())
				top2.setEnabled(true);
			else
				top2.setEnabled(false);
			
			if(!top1.isChecked() && !top3.isChecked())
				top2.setChecked(false);

			if (bottom1.isChecked() && bottom3.isChecked())
				bottom2.setEnabled(true);
			else
				bottom2.setEnabled(false);
			
			if(!bottom1.isChecked() && !bottom3.isChecked())
				bottom2.setChecked(false);

			if (left1.isChecked() && left3.isChecked())
				left2.setEnabled(true);
			else
				left2.setEnabled(false);
			
			if(!left1.isChecked() && !left3.isChecked())
				left2.setChecked(false);

			if (right1.isChecked() && right3.isChecked())
				right2.setEnabled(true);
			else
				right2.setEnabled(false);
			
			if(!right1.isChecked() && !right3.isChecked())
				right2.setChecked(false);

	}

	@Override
    @SuppressWarnings("rawtypes")
	public void onStop() {
		super.onStop();
		// dispatchActivityStop is hidden, so it is called through reflection
		try {
			final Class c = PreferenceManager.class;
			// getDeclaredMethod looks only on PreferenceManager itself, and setAccessible is
			// needed because the method is not public.
			final Method m = c.getDeclaredMethod("dispatchActivityStop");
			m.setAccessible(true);
			m.invoke(mPreferenceManager); 
		}
		catch (final Exception e) {
			// The exception is printed and not rethrown, so onStop still finishes when the method
			// is missing or fails.
			e.printStackTrace();
		}		
	}


	
	/**
	 * refresh the widget views depending on prefs
	 */
	public void refreshViews() {
		// if the user chose to use simple 1/3 screen screen division let's
		// remove gesture zones for others types of division (diagonals).
		if (mBinder != null && !prefs.getBoolean("diagonal_swipe", true)) {
			// All four edges are turned off first. The aggregated values below then turn each edge
			// back on if any of its sections is checked.
			mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.LEFT, false);
			mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.TOP, false);
			mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, false);
			mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.RIGHT, false);
		}
		// Refresh views depending on edge section preferences (enabled or
		// not)
		final boolean top = top1.isChecked() | top2.isChecked() | top3.isChecked();
		// The non-short-circuit | reads all three checkboxes. The edge is on when any section is
		// checked, for example only bottom2 checked gives bottom true.
		final boolean bottom = bottom1.isChecked() | bottom2.isChecked() | bottom3.isChecked();
		final boolean left = left1.isChecked() | left2.isChecked() | left3.isChecked();
		final boolean right = right1.isChecked() | right2.isChecked() | right3.isChecked();

		// Without a bound mBinder, the checkbox states are still read but nothing is pushed.
		if (mBinder != null) {
			mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.LEFT, left);
			mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.TOP, top);
			mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, bottom);
			mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.RIGHT, right);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// unbindKM runs after super.onDestroy, as the last step of the fragment's lifecycle.
		unbindKM();

	}



}
