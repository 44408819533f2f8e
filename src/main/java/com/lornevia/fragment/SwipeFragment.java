/*
 * Drives a settings screen for a swipe feature, with one start switch and four edge and four
 * corner checkboxes that share a single change listener. Each time the screen resumes, the
 * listener is attached and the switch state, summaries and icons are set from the stored
 * preferences. Turning the switch on needs the accessibility service. It then writes touch and
 * stylus start flags from the input_device value, pushes the edge and corner states to the bound
 * service, launches the service after 500 ms and polls once a second until the service runs, then
 * hides the progress HUD. Checking an edge or corner opens ActionSelection to pick an action, and
 * unchecking it removes the stored action. The prefs, editor, mBinder and mProgressHUD members are
 * inherited from BasicFragment.
 */
package com.lornevia.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v4.content.ContextCompat;

import com.home.taskarou.common.Common;
import com.home.taskarou.ConstantValues;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.trigger.CornerTrigger;
import com.home.taskarou.trigger.HorizontalTrigger;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.aiogestures.R;

import java.util.Timer;
import java.util.TimerTask;

public class SwipeFragment extends BasicFragment {
	/**
	 * Polling timer created by dismissTimer; it is read and replaced under the fragment's monitor
	 * and set to null once the service is seen running or in onDestroy.
	 */
	private Timer mTimer;
	
	/**
	 * Key of the start switch; the listener tests it before any edge or corner key.
	 */
	private String START_PREF = "touch_switcher"; 
	
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.phone_touch_tab);
	}

	// Handles the start switch and the edge / corner checkboxes
	private Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Stays true unless the switch is turned on without accessibility; returning false
			// makes the Preference reject the change, so the switch stays off.
			boolean result = true;
			final String key = preference.getKey();

			// The start switch returns early here, so it skips the transition animation and the
			// do_recreate flag set below.
			if (key.equals(START_PREF)) {	
				final boolean checked = (Boolean) newValue;
				if (checked) {
					if (!Common.isAccessibilityServiceEnabled()) {
						Common.displayMessage(getActivity(), R.string.hint_you_need_to_enable);
						result = false;
					} else {
						enable18();
					}
				} else {  // NOT checked
					startDisabled();
				}
				return result;
			}

			// For each edge or corner the new value goes to the service only while mBinder is
			// bound. The upper-case name passed on is also the prefs key under which that
			// checkbox's chosen action is stored (findCheckBox reads it back as the summary).
			if (key.equals(ConstantValues.MOUSE_FIRST_LEFT)) {
				if (mBinder != null)
					mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.LEFT, (Boolean)newValue);
				edgeEnabled(preference, newValue, "MOUSE_FIRST_LEFT");
			} else if (key.equals(ConstantValues.MOUSE_FIRST_RIGHT)) {
				if (mBinder != null)
					mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.RIGHT, (Boolean)newValue);
				edgeEnabled(preference, newValue, "MOUSE_FIRST_RIGHT");
			} else if (key.equals(ConstantValues.MOUSE_FIRST_TOP)) {
				if (mBinder != null)
					mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.TOP, (Boolean)newValue);
				edgeEnabled(preference, newValue, "MOUSE_FIRST_TOP");
			} else if (key.equals(ConstantValues.MOUSE_FIRST_BOTTOM)) {
				if (mBinder != null)
					mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, (Boolean) newValue);
				edgeEnabled(preference, newValue, "MOUSE_FIRST_BOTTOM");
			} else if (key.equals(ConstantValues.MOUSE_FIRST_TOPLEFT)) {
				if (mBinder != null)
					mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.TOPLEFT, (Boolean) newValue);
				edgeEnabled(preference, newValue, "MOUSE_FIRST_TOPLEFT");
			} else if (key.equals(ConstantValues.MOUSE_FIRST_TOPRIGHT)) {
				if (mBinder != null)
					mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.TOPRIGHT, (Boolean)newValue);
				edgeEnabled(preference, newValue, "MOUSE_FIRST_TOPRIGHT");
			} else if (key.equals(ConstantValues.MOUSE_FIRST_BOTTOMLEFT)) {
				if (mBinder != null)
					mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.BOTTOMLEFT, (Boolean)newValue);
				edgeEnabled(preference, newValue, "MOUSE_FIRST_BOTTOMLEFT");
			} else if (key.equals(ConstantValues.MOUSE_FIRST_BOTTOMRIGHT)) {
				if (mBinder != null)
					mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.BOTTOMRIGHT, (Boolean)newValue);
				edgeEnabled(preference, newValue, "MOUSE_FIRST_BOTTOMRIGHT");
			}

			if (prefs.getBoolean("show_animation", true)) {
				getActivity().overridePendingTransition(R.anim.show, R.anim.close);
			}

			// Set after every non-start change, including keys that match no branch above.
			editor.putBoolean("do_recreate", true).commit();
			return result;
		}
	};
	
	/**
	 * Enables the swipe feature for the selected input device
	 */
	private void enable18() {
		// input_device 0 enables touch only, 1 stylus only and 2 both; any other value leaves both
		// flags as they were, yet the service is still launched.
		switch (prefs.getInt("input_device", 0)) {
		case 0:
			editor.putBoolean("touch_startPref", true).commit();
			editor.putBoolean("stylus_startPref", false).commit();
			break;
		case 1:
			editor.putBoolean("touch_startPref", false).commit();
			editor.putBoolean("stylus_startPref", true).commit();
			break;
		case 2:
			editor.putBoolean("touch_startPref", true).commit();
			editor.putBoolean("stylus_startPref", true).commit();
		}

		// The HUD is shown before the trigger views are pushed; dismissTimer hides it later.
		mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
		refreshViews();
		
		/* Start the service after a short delay */
		final Timer swipeTimer = new Timer();
		// One-shot delay: after 500 ms launchService runs on the timer's own thread, which is then
		// cancelled so it does not linger.
		swipeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				launchService();
				swipeTimer.cancel();
			}
		}, 500);

		// Polling starts now; its first check comes at 1000 ms, after the 500 ms launch has fired.
		dismissTimer();
	}
	
	/**
	 * Polls every second until the service runs, then dismisses the ProgressHUD
	 **/
	private synchronized void dismissTimer() {
		// An existing poll timer is reused, so a second enable while polling adds another task to
		// the same Timer.
		if (mTimer == null)
			mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Cancelling and nulling under the same lock that dismissTimer holds makes a later
				// dismissTimer build a fresh Timer; scheduling on a cancelled Timer would throw
				// IllegalStateException.
				if (TaskarouService.isServiceRunning()) {
					synchronized (SwipeFragment.this) {
						if (mTimer != null) {
							mTimer.cancel();
							mTimer = null;
						}
					}

					// The HUD is hidden on a separate thread one second after detection. Example:
					// if the first poll at 1000 ms sees the service running, the HUD disappears at
					// about 2000 ms.
					new Thread(new Runnable() {
						@Override
						public void run() {
							Common.sleepThread(1000);
							if (mProgressHUD != null)
								mProgressHUD.dismiss();
						}
					}).start();
				}
			}
		}, 1000, 1000);
	}
	
	/**
	 * extra is the upper-case action key: it is sent to ActionSelection on enable and removed from
	 * prefs on disable.
	 */
	private void edgeEnabled (Preference mPref, final Object newValue, final String extra) {
		boolean enabled = (Boolean) newValue;
		if (enabled) {
			// firstLoad defaults to true and is not written here, so the delayed path with a HUD
			// is taken until something else clears it.
			if (prefs.getBoolean("firstLoad", true)) {
				mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
				final Timer mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The fragment may have been detached during the one-second wait; then no
						// activity is started, but the HUD is still dismissed.
						android.app.Activity activity = getActivity();
						if (activity != null) {
							Intent actions = new Intent(activity, ActionSelection.class);
							actions.putExtra("Action", extra);
							activity.startActivity(actions);
						}
						if (mProgressHUD != null)
							mProgressHUD.dismiss();
						mTimer.cancel();
					}
				}, 1000);
			} else {
				Intent actions = new Intent(getActivity(), ActionSelection.class);
				actions.putExtra("Action", extra);
				startActivity(actions);
			}
		} else {
			// Both the stored action and its "_intent" companion are removed, and the summary is
			// cleared so the row no longer shows the old action.
			editor.remove(extra).commit();
			editor.remove(extra + "_intent").commit();
			mPref.setSummary(null);
		}
	}

	private void startDisabled() {
		editor.putBoolean("touch_startPref", false).commit();
		editor.putBoolean("stylus_startPref", false).commit();
		// stopService and the DESTROY_VIEWS broadcast run only when the stylus, status and hard
		// start flags all read false; otherwise the views may be torn down while the service keeps
		// running.
		if (!prefs.getBoolean("stylus_startPref", false) && !prefs.getBoolean("status_startPref", false) 
				&& !prefs.getBoolean("hard_startPref", false)) {
			stopService();
			getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
		} else {
			if (!prefs.getBoolean("stylus_startPref", false)) {
				getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The listener is attached again on every resume, together with summaries and icons.
		findPreferences();
		SwitchPreference mStart = (SwitchPreference) findPreference(START_PREF);
		mStart.setOnPreferenceChangeListener(mPrefChangeListener);
		// The switch is on if either the touch or the stylus flag is set; setChecked does not call
		// the change listener, so nothing is started here.
		if (!prefs.getBoolean("touch_startPref", false) && !prefs.getBoolean("stylus_startPref", false)) { 
			mStart.setChecked(false);
		} else { 
			mStart.setChecked(true);
		}
		// The switch stays off without the accessibility service
		if (!Common.isAccessibilityServiceEnabled())
			mStart.setChecked(false);

		// Dismiss any ProgressHUD still showing
		final Timer mLoadTimer = new Timer();
		// After 500 ms any HUD left over, for example from edgeEnabled before ActionSelection
		// opened, is dismissed on the timer thread, which then cancels itself.
		mLoadTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mProgressHUD != null)
					mProgressHUD.dismiss();
				mLoadTimer.cancel();
			}
		}, 500);
	}

	private void findPreferences () {
		summaryForStartPref();
		findCheckBox(ConstantValues.MOUSE_FIRST_RIGHT, "MOUSE_FIRST_RIGHT");
		findCheckBox(ConstantValues.MOUSE_FIRST_TOP, "MOUSE_FIRST_TOP");
		findCheckBox(ConstantValues.MOUSE_FIRST_BOTTOM, "MOUSE_FIRST_BOTTOM");
		findCheckBox(ConstantValues.MOUSE_FIRST_LEFT, "MOUSE_FIRST_LEFT");
		findCheckBox(ConstantValues.MOUSE_FIRST_BOTTOMLEFT, "MOUSE_FIRST_BOTTOMLEFT");
		findCheckBox(ConstantValues.MOUSE_FIRST_BOTTOMRIGHT, "MOUSE_FIRST_BOTTOMRIGHT");
		findCheckBox(ConstantValues.MOUSE_FIRST_TOPLEFT, "MOUSE_FIRST_TOPLEFT");
		findCheckBox(ConstantValues.MOUSE_FIRST_TOPRIGHT, "MOUSE_FIRST_TOPRIGHT");
	}

	@SuppressWarnings("deprecation")
	private void summaryForStartPref() {
		SwitchPreference mStartPref = (SwitchPreference) findPreference(START_PREF);
		mStartPref.setOnPreferenceChangeListener(mPrefChangeListener);
		// setting summary for the Start Preference according to the selection
		if (prefs.getBoolean("stylus_startPref", false) && prefs.getBoolean("touch_startPref", false)) {
			mStartPref.setSummary(R.string.swipe_plus_hover);
		} else if (prefs.getBoolean("stylus_startPref", false)) {
			mStartPref.setSummary(R.string.enable_mouse_controls);
		} else {
			mStartPref.setSummary(R.string.enable_finger_swipe);
		}
	}

	@SuppressWarnings("deprecation")
	private void findCheckBox (String key, String key2) {
		// key is the checkbox's preference key, while key2 names the stored action string; when
		// none is stored the summary becomes null.
		CheckBoxPreference mPref = (CheckBoxPreference) findPreference(key);
		mPref.setOnPreferenceChangeListener(mPrefChangeListener);
		mPref.setSummary(prefs.getString(key2, null));
		changeIcon(key, mPref);
	}

	@SuppressWarnings("deprecation")
	private void changeIcon(String key, CheckBoxPreference mPref) {
		// Icons are tinted dark gray only under the light theme, which defaults to on for tablets.
		if (prefs.getBoolean("light_theme", Common.isTablet(getActivity()))) {
			Drawable d0 = ContextCompat.getDrawable(getActivity(), iconForKey(key));
			Drawable d = BitmapUtils.colorize(getResources(), Color.DKGRAY, d0);
			mPref.setIcon(d);
		}
	}

	private int iconForKey(String prefKey) {
		int drawableId = 0;
		// Matches the lower-case preference keys; any other key leaves drawableId at 0.
		switch (prefKey) {
		case "mouse_first_top":
			drawableId = R.drawable.top_section2;
			break;
		case "mouse_first_left":
			drawableId = R.drawable.left_section2;
			break;
		case "mouse_first_right":
			drawableId = R.drawable.right_section2;
			break;
		case "mouse_first_bottom":
			drawableId = R.drawable.bottom_section2;
			break;
		case "mouse_first_topleft":
			drawableId = R.drawable.upperleft;
			break;
		case "mouse_first_topright":
			drawableId = R.drawable.upperright;
			break;
		case "mouse_first_bottomleft":
			drawableId = R.drawable.lowerleft;
			break;
		case "mouse_first_bottomright":
			drawableId = R.drawable.lowerright;
			break;
		}
		return drawableId;
	}

	/**
	 * Refresh views after swipe handheld enable
	 **/
	private void refreshViews() {
		// Each edge and corner gets its stored checkbox state, or false if none was saved; nothing
		// is sent while mBinder is null.
		updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge.RIGHT, "mouse_first_right");
		updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge.LEFT, "mouse_first_left");
		updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, "mouse_first_bottom");
		updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge.TOP, "mouse_first_top");

		updateCornerViews(CornerTrigger.CornerTriggerEdge.BOTTOMRIGHT, "mouse_first_bottomright");
		updateCornerViews(CornerTrigger.CornerTriggerEdge.TOPLEFT, "mouse_first_topleft");
		updateCornerViews(CornerTrigger.CornerTriggerEdge.TOPRIGHT, "mouse_first_topright");
		updateCornerViews(CornerTrigger.CornerTriggerEdge.BOTTOMLEFT, "mouse_first_bottomleft");
	}

	private void updateEdgeViews (HorizontalTrigger.HorizontalTriggerEdge location, String mString) {
		if (mBinder != null)
			mBinder.updateHorizontalEdge(location, prefs.getBoolean(mString, false));
	}

	private void updateCornerViews (CornerTrigger.CornerTriggerEdge location, String mString) {
		if (mBinder != null)
			mBinder.updateCornerEdgeView(location, prefs.getBoolean(mString, false));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The poll timer is cancelled after unbinding so no poll task runs against a destroyed
		// fragment.
		unbindKM();
		
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
}
