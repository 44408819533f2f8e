/*
 * Runs a preference screen that turns a gesture service on and off and lets the user assign
 * actions to four screen edges and four corners. The master switch and all eight edge and corner
 * checkboxes report to one shared listener. The switch goes to an enable path chosen by API level,
 * or to the disable path. Each checkbox pushes its new state to mBinder and then either opens
 * ActionSelection or clears its stored action. State lives in the inherited prefs/editor, mBinder
 * and mProgressHUD, and onResume rebuilds listeners, summaries and the switch state from
 * preferences each time the screen is shown.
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
import android.util.Log;

import com.home.taskarou.ConstantValues;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.trigger.CornerTrigger;
import com.home.taskarou.trigger.HorizontalTrigger;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.aiogestures.ProgressHUD;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import com.lornevia.aiogestures.R;

/**
 * The lint suppression covers the constructor that takes an argument; when the system recreates
 * the fragment it uses the empty constructor, so onCreate must recover the layout id from the
 * saved bundle.
 */
@SuppressLint("ValidFragment")
public class FragmentSwipe extends BasicFragment {
	
	private boolean fromDialog;
	
	private SwitchPreference startPref;
	/**
	 * Preference key of the master on/off switch, compared against in the shared listener.
	 */
	private String START_PREF = "touch_switcher";
	
	/**
	 * Stores the preference XML resource that onCreate inflates.
	 */
	public FragmentSwipe(int xml) {
		this.xmlId = xml;
	}
	
	public FragmentSwipe() {
		
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// After recreation the empty constructor left xmlId unset, so it is read back from the
		// "xml" entry written in onSaveInstanceState.
		if (savedState != null)
			xmlId = savedState.getInt("xml");
		
		addPreferencesFromResource(xmlId);

	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		outstate.putInt("xml", xmlId);
		super.onSaveInstanceState(outstate);
	}
	
	/**
	 * Shared by the master switch and the eight checkboxes; it always returns true, so every
	 * change is also stored in the preference.
	 */
	private Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String key = preference.getKey();
			
			if(key.equals(START_PREF)) {
				if ((Boolean) newValue) {
					// API 18 and up distinguish touch and stylus input through the "input_device"
					// choice; older levels only have the touch flag.
					if (Build.VERSION.SDK_INT >= 18) {
						enable18();
					} else { //sdk < 18
						enable16();
					}
				} else {
					startDisabled();
				}
			} else {
				if (mBinder != null) {
					Log.i("FragmentSwipe", "mBinder != null");
				}

				// Each branch pushes the new checkbox state to the bound service, when there is
				// one, and then passes the edge's name string to edgeEnabled.
				if (key.equals(ConstantValues.MOUSE_FIRST_LEFT)) {
					if (mBinder != null) {
						mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.LEFT, (Boolean) newValue);
					}
					edgeEnabled(preference, newValue, "MOUSE_FIRST_LEFT");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_RIGHT)) {
					if (mBinder != null)
						mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.RIGHT, (Boolean) newValue);
					edgeEnabled(preference, newValue, "MOUSE_FIRST_RIGHT");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_TOP)) {
					if (mBinder != null) {
						mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.TOP, (Boolean) newValue);
					}
					edgeEnabled(preference, newValue, "MOUSE_FIRST_TOP");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_BOTTOM)) {
					if (mBinder != null) {
						mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, (Boolean) newValue);
					}
					edgeEnabled(preference, newValue, "MOUSE_FIRST_BOTTOM");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_TOPLEFT)) {
					if (mBinder != null) {
						mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.TOPLEFT, (Boolean) newValue);
					}
					edgeEnabled(preference, newValue, "MOUSE_FIRST_TOPLEFT");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_TOPRIGHT)) {
					if (mBinder != null) {
						mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.TOPRIGHT, (Boolean) newValue);
					}
					edgeEnabled(preference, newValue, "MOUSE_FIRST_TOPRIGHT");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_BOTTOMLEFT)) {
					if (mBinder != null) {
						mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.BOTTOMLEFT, (Boolean) newValue);
					}
					edgeEnabled(preference, newValue, "MOUSE_FIRST_BOTTOMLEFT");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_BOTTOMRIGHT)) {
					if (mBinder != null) {
						mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.BOTTOMRIGHT, (Boolean) newValue);
					}
					edgeEnabled(preference, newValue, "MOUSE_FIRST_BOTTOMRIGHT");
				}
				
				if (prefs.getBoolean("show_animation", true)) {
					getActivity().overridePendingTransition(R.anim.show, com.lornevia.aiogestures.R.anim.close);
				}
				
				// Any edge or corner change sets this flag, which enable16 reads to choose between
				// recreating the activity and launching directly.
				editor.putBoolean("do_recreate", true).commit();
			}
			return true;
		}
	};
	
	/**
	 * Sets the touch flag, then either recreates the activity or shows the HUD, pushes the stored
	 * edge states and launches the service 500 ms later. It recreates only when do_recreate and
	 * stylus_startPref are both true, and it clears do_recreate before doing so.
	 */
	private void enable16() {
		editor.putBoolean("touch_startPref", true).commit();
		
		if (!prefs.getBoolean("do_recreate", false)) {
			mProgressHUD = ProgressHUD.show(getActivity(), getString(com.lornevia.aiogestures.R.string.loading_), true);
			refreshViews();
			
			// The TimerTask runs on the timer's background thread; cancel() after the single run
			// stops that thread.
			final Timer launchTimer = new Timer();
			launchTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					launchService();
					
					if (mProgressHUD != null) {
						mProgressHUD.dismiss();
					}
					launchTimer.cancel();
				}

			}, 500);
		} else {
			if (prefs.getBoolean("stylus_startPref", false)) {
				editor.putBoolean("do_recreate", false).commit();
				getActivity().recreate();
			} else {
				mProgressHUD = ProgressHUD.show(getActivity(), getString(com.lornevia.aiogestures.R.string.loading_), true);
				refreshViews();
				
				final Timer launchTimer = new Timer();
				launchTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						launchService();
						
						if (mProgressHUD != null) {
							mProgressHUD.dismiss();
						}
						launchTimer.cancel();
					}

				}, 500);
			}
		}
	}
	
	/**
	 * Maps input_device to the two start flags: 0 gives touch only, 1 gives stylus only, and 2
	 * gives both. Any other value leaves both flags as they were, but the service is still
	 * launched after 500 ms.
	 */
	private void enable18() {
		int selection = prefs.getInt("input_device", 0);
		switch (selection) {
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
			break;
		}
		
		mProgressHUD = ProgressHUD.show(getActivity(), getString(com.lornevia.aiogestures.R.string.loading_), true);
		refreshViews();
		
		final Timer launchTimer = new Timer();
		launchTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				launchService();
				
				if (mProgressHUD != null) {
					mProgressHUD.dismiss();
				}
				launchTimer.cancel();
			}

		}, 500);
	}
	
	/**
	 * The key argument is the edge's name string, such as "MOUSE_FIRST_LEFT". It is sent to
	 * ActionSelection as the "Action" extra, and prefChecker reads the summary stored under it.
	 * Unchecking removes that entry and key + "_intent", then clears the shown summary.
	 */
	private void edgeEnabled(Preference preference, Object newValue, String key) {
		if ((Boolean) newValue) {
			// firstLoad defaults to true, so unless it has been stored as false a loading HUD is
			// shown and dismissed 500 ms later while ActionSelection opens.
			if (prefs.getBoolean("firstLoad", true)) {
				mProgressHUD = ProgressHUD.show(getActivity(), getString(com.lornevia.aiogestures.R.string.loading_), true);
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
			Intent intent = new Intent(getActivity(), ActionSelection.class);
			intent.putExtra("Action", key);
			startActivity(intent);
		} else {
			editor.remove(key).commit();
			editor.remove(key + "_intent").commit();
			preference.setSummary(null);
			return;
		}
	}
	
	/**
	 * Clears the touch flag, and on API 18 and up the stylus flag too. The service is stopped only
	 * when the stylus, status and hard start flags are all false. Both broadcast conditions need
	 * stylus_startPref to be false, so the broadcast goes out exactly when that flag is false,
	 * which on API 18 and up is always.
	 */
	private void startDisabled() {
		editor.putBoolean("touch_startPref", false).commit();
		
		if (Build.VERSION.SDK_INT >= 18) {
			editor.putBoolean("stylus_startPref", false).commit();
		}
			
		if (!prefs.getBoolean("stylus_startPref", false) && !prefs.getBoolean("status_startPref", false) && !prefs.getBoolean("hard_startPref", false))
			stopService();
		
		if (!prefs.getBoolean("stylus_startPref", false) && !prefs.getBoolean("status_startPref", false) && !prefs.getBoolean("hard_startPref", false)) {
			getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
		} else if (!prefs.getBoolean("stylus_startPref", false)) {
			getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		findPreferences();
		
		// The switch shows on if either input flag is set on API 18 and up, and only the touch
		// flag counts below that.
		if (Build.VERSION.SDK_INT >= 18) {
			if (prefs.getBoolean("touch_startPref", false) || prefs.getBoolean("stylus_startPref", false)) {
				startPref.setChecked(true);
			} else {
				startPref.setChecked(false);
			}
		} else {
			if (prefs.getBoolean("touch_startPref", false)) {
				startPref.setChecked(true);
			} else {
				startPref.setChecked(false);
			}
		}
		
		// A HUD left open is dismissed now and again 500 ms later.
		if (mProgressHUD != null) {
			mProgressHUD.dismiss();
		}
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
	
	/**
	 * Runs on every resume, so listeners and summaries are reattached after returning from
	 * ActionSelection and pick up the newly chosen action text.
	 */
	private void findPreferences() {
		summaryForStartPref();
		
		// The first argument is the preference key and the second is the name under which the
		// action summary is stored, matching what edgeEnabled passes on.
		prefChecker(ConstantValues.MOUSE_FIRST_RIGHT, "MOUSE_FIRST_RIGHT");
		prefChecker(ConstantValues.MOUSE_FIRST_TOP, "MOUSE_FIRST_TOP");
		prefChecker(ConstantValues.MOUSE_FIRST_BOTTOM, "MOUSE_FIRST_BOTTOM");
		prefChecker(ConstantValues.MOUSE_FIRST_LEFT, "MOUSE_FIRST_LEFT");
		prefChecker(ConstantValues.MOUSE_FIRST_BOTTOMLEFT, "MOUSE_FIRST_BOTTOMLEFT");
		prefChecker(ConstantValues.MOUSE_FIRST_BOTTOMRIGHT, "MOUSE_FIRST_BOTTOMRIGHT");
		prefChecker(ConstantValues.MOUSE_FIRST_TOPLEFT, "MOUSE_FIRST_TOPLEFT");
		prefChecker(ConstantValues.MOUSE_FIRST_TOPRIGHT, "MOUSE_FIRST_TOPRIGHT");
	}
	
	private void summaryForStartPref() {
		// On API 18 and up, has_hover takes priority; otherwise the summary reflects which of the
		// stylus and touch flags are set, falling back to the finger-swipe text.
		startPref = (SwitchPreference) findPreference(START_PREF);
		startPref.setOnPreferenceChangeListener(mPrefChangeListener);
		if (Build.VERSION.SDK_INT >= 18) {
			if (prefs.getBoolean("has_hover", false)) {
				startPref.setSummary(com.lornevia.aiogestures.R.string.to_switch_between_swipe);
			} else {
				if (prefs.getBoolean("stylus_startPref", false) && prefs.getBoolean("touch_startPref", false)) {
					startPref.setSummary(com.lornevia.aiogestures.R.string.swipe_plus_hover);
				} else if (prefs.getBoolean("stylus_startPref", false)) {
					startPref.setSummary(com.lornevia.aiogestures.R.string.enable_mouse_controls);
				} else {
					startPref.setSummary(com.lornevia.aiogestures.R.string.enable_finger_swipe);
				}
			}
		} else {
			startPref.setSummary(com.lornevia.aiogestures.R.string.enable_finger_swipe);
		}
	}
	
	private void prefChecker(String pref, String summary) {
		// If the XML lacks this key, findPreference yields null and the next call throws
		// NullPointerException.
		CheckBoxPreference box = (CheckBoxPreference) findPreference(pref);
		box.setOnPreferenceChangeListener(mPrefChangeListener);
		box.setSummary(prefs.getString(summary, null));
		
		changeIcon(pref, box);
	}
	
	/**
	 * Tints the edge icon dark gray only under the light theme; otherwise the icon from XML is
	 * kept.
	 */
	private void changeIcon(String key, CheckBoxPreference box) {
		if (prefs.getBoolean("light_theme", false)) {
			Drawable icon = BitmapUtils.colorize(getResources(), Color.DKGRAY, getResources().getDrawable(iconForKey(key)));
			box.setIcon(icon);
		}
	}
	
	/**
	 * Matches the lowercase literal keys also used by refreshViews. An unmatched key returns 0,
	 * which getDrawable rejects with Resources.NotFoundException.
	 */
	private int iconForKey(String key) {
		int image = 0;
		if (key.equals("mouse_first_top")) {
			image = com.lornevia.aiogestures.R.drawable.top_section2;
		} else if (key.equals("mouse_first_left")) {
			image = com.lornevia.aiogestures.R.drawable.left_section2;
		} else if (key.equals("mouse_first_right")) {
			image = com.lornevia.aiogestures.R.drawable.right_section2;
		} else if (key.equals("mouse_first_bottom")) {
			image = com.lornevia.aiogestures.R.drawable.bottom_section2;
		} else if (key.equals("mouse_first_topleft")) {
			image = com.lornevia.aiogestures.R.drawable.upperleft;
		} else if (key.equals("mouse_first_topright")) {
			image = com.lornevia.aiogestures.R.drawable.upperright;
		} else if (key.equals("mouse_first_bottomleft")) {
			image = com.lornevia.aiogestures.R.drawable.lowerleft;
		} else if (key.equals("mouse_first_bottomright")) {
			image = com.lornevia.aiogestures.R.drawable.lowerright;
		}
		return image;
	}
	
	/**
	 * Uses reflection to call PreferenceManager's non-public dispatchActivityStop on the inherited
	 * manager; any failure is only printed.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		try {
			Method m = PreferenceManager.class.getDeclaredMethod("dispatchActivityStop");
			m.setAccessible(true);
			m.invoke(mPreferenceManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pushes the stored on/off state of all eight edges and corners to the service, with missing
	 * entries read as off; nothing happens while mBinder is null.
	 */
	private void refreshViews() {
		updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge.RIGHT, "mouse_first_right");
		updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge.LEFT, "mouse_first_left");
		updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, "mouse_first_bottom");
		updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge.TOP, "mouse_first_top");
		updateCornerViews(CornerTrigger.CornerTriggerEdge.BOTTOMRIGHT, "mouse_first_bottomright");
		updateCornerViews(CornerTrigger.CornerTriggerEdge.TOPLEFT, "mouse_first_topleft");
		updateCornerViews(CornerTrigger.CornerTriggerEdge.TOPRIGHT, "mouse_first_topright");
		updateCornerViews(CornerTrigger.CornerTriggerEdge.BOTTOMLEFT, "mouse_first_bottomleft");
	}
	
	private void updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge location, String key) {
		if (mBinder != null)
			mBinder.updateHorizontalEdge(location, prefs.getBoolean(key, false));
	}
	
	private void updateCornerViews(CornerTrigger.CornerTriggerEdge location, String key) {
		if (mBinder != null)
			mBinder.updateCornerEdgeView(location, prefs.getBoolean(key, false));
	}
	
	/**
	 * Releases the service binding that mBinder depends on once the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unbindKM();
	}
}
