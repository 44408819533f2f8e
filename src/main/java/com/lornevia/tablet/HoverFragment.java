/*
 * Shows the stylus hover trigger settings: one start switch plus four edge and four corner trigger
 * checkboxes, and keeps a bound service in step with them. One shared change listener handles
 * every key. The start switch starts or stops the service. A trigger checkbox sends its new state
 * to mBinder when it is bound, then either opens ActionSelection to pick an action or clears the
 * stored action. onResume attaches the listener and reloads the summaries each time the fragment
 * comes back, so each summary shows the string then stored under that trigger's action name.
 * One-shot half-second timers close the loading HUD on several paths.
 */
package com.lornevia.tablet;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.home.taskarou.common.Common;
import com.home.taskarou.ConstantValues;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.trigger.CornerTrigger;
import com.home.taskarou.trigger.HorizontalTrigger;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.fragment.BasicFragment;

import com.lornevia.aiogestures.R;

public class HoverFragment extends BasicFragment {


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only inflates the screen; listeners, summaries and icons are attached later in onResume
        // via findPreferences.
        addPreferencesFromResource(com.lornevia.aiogestures.R.xml.phone_stylus_tab);

    }

	/**
	 * Key of the master start switch; the listener compares against it, and findPreferences looks
	 * it up.
	 */
	private String START_PREF = "stylus_startPref";


	/**
	 * Returns true on every path, so the new value is always stored. The start key is handled on
	 * its own; every other key goes to the trigger branch.
	 */
	private Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String prefKey = preference.getKey();

            // The start switch skips the animation override and the do_recreate flag that every
            // trigger change sets below.
            if(prefKey.equals(START_PREF)){
	            if((Boolean) newValue){
		            startEnabled();
					
				} else {
					startDisabled();
				}
            } else {

                if(prefKey.equals(ConstantValues.MOUSE_FIRST_LEFT)){
                    // mBinder can be null when the service is not bound; only the preference
                    // changes then, and refreshViews later sends all stored states when the start
                    // switch is turned on.
                    if(mBinder != null) mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.LEFT, (Boolean) newValue);
                    // The string passed here is both the "Action" extra for ActionSelection and
                    // the preference name under which that trigger's action is stored and read
                    // back as its summary.
                    edgeEnabled(preference, newValue, "MOUSE_FIRST_LEFT");
                } else if (prefKey.equals(ConstantValues.MOUSE_FIRST_RIGHT)){
                    if(mBinder != null) mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.RIGHT, (Boolean) newValue);
                    edgeEnabled(preference, newValue, "MOUSE_FIRST_RIGHT");
                } else if (prefKey.equals(ConstantValues.MOUSE_FIRST_TOP)){
                    if(mBinder != null) mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.TOP, (Boolean) newValue);
                    edgeEnabled(preference, newValue, "MOUSE_FIRST_TOP");
                } else if (prefKey.equals(ConstantValues.MOUSE_FIRST_BOTTOM)){
                    if(mBinder != null) mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, (Boolean) newValue);
                    edgeEnabled(preference, newValue, "MOUSE_FIRST_BOTTOM");
                } else if(prefKey.equals(ConstantValues.MOUSE_FIRST_TOPLEFT)){
                    if(mBinder != null) mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.TOPLEFT, (Boolean) newValue);
                    edgeEnabled(preference, newValue, "MOUSE_FIRST_TOPLEFT");
                } else if (prefKey.equals(ConstantValues.MOUSE_FIRST_TOPRIGHT)){
                    if(mBinder != null) mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.TOPRIGHT, (Boolean) newValue);
                    edgeEnabled(preference, newValue, "MOUSE_FIRST_TOPRIGHT");
                } else if (prefKey.equals(ConstantValues.MOUSE_FIRST_BOTTOMLEFT)){
                    if(mBinder != null) mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.BOTTOMLEFT, (Boolean) newValue);
                    edgeEnabled(preference, newValue, "MOUSE_FIRST_BOTTOMLEFT");
                } else if (prefKey.equals(ConstantValues.MOUSE_FIRST_BOTTOMRIGHT)){
                    if(mBinder != null) mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.BOTTOMRIGHT, (Boolean) newValue);
                    edgeEnabled(preference, newValue, "MOUSE_FIRST_BOTTOMRIGHT");
                }
                // Reached for every non-start key, including one that matches none of the eight
                // branches above.
                if (prefs.getBoolean("show_animation", true)) {
                    getActivity().overridePendingTransition(R.anim.show, com.lornevia.aiogestures.R.anim.close);
                }
                // startEnabled reads this flag: when touch_startPref is also on, the next start
                // recreates the activity instead of refreshing the views.
                editor.putBoolean("do_recreate", true).commit();
            }
	        return true;
	    }
	};

	/**
	 * When the box is checked, opens ActionSelection for the trigger. When it is unchecked,
	 * deletes the stored action and its "_intent" companion and clears the summary. For example,
	 * unchecking the left edge removes "MOUSE_FIRST_LEFT" and "MOUSE_FIRST_LEFT_intent".
	 */
	private void edgeEnabled(Preference preference, Object newValue, String extra) {
		if((Boolean) newValue){
            // firstLoad defaults to true, so a HUD is shown and closed 500 ms later unless
            // something has stored false; nothing here writes that key.
            if(prefs.getBoolean("firstLoad",true)){
                mProgressHUD = ProgressHUD.show(getActivity(), getString(com.lornevia.aiogestures.R.string.loading_), true);
                Intent selectionIntent = new Intent(getActivity(), ActionSelection.class);
                selectionIntent.putExtra("Action", extra);
                startActivity(selectionIntent);
                final java.util.Timer timer = new java.util.Timer();
                timer.schedule(
                        new java.util.TimerTask() {
                            @Override
                            public void run() {
                                if(mProgressHUD != null){
                                    mProgressHUD.dismiss();
                                }
                                // The Timer's worker thread keeps running after the task unless it
                                // is cancelled, so each one-shot timer cancels itself after its
                                // single run.
                                timer.cancel();
                            }
                        },
                        500
                );
            } else {
                Intent selectionIntent = new Intent(getActivity(), ActionSelection.class);
                selectionIntent.putExtra("Action", extra);
                startActivity(selectionIntent);
            }
			
		} else {
			editor.remove(extra).commit();
			editor.remove(extra+"_intent").commit();
            preference.setSummary(null);
		}
	}


	/**
	 * Stops the service only when the touch, status and hard start flags are all off. Otherwise
	 * the service keeps running, and the views are destroyed only if touch is off. Example: status
	 * on and touch off sends the broadcast but keeps the service; touch on does nothing.
	 */
	private void startDisabled() {
		if(!prefs.getBoolean("touch_startPref", false) && !prefs.getBoolean("status_startPref", false) && !prefs.getBoolean("hard_startPref", false)){
			stopService();
			getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
		} else {
			if(!prefs.getBoolean("touch_startPref", false)){
				getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
			}
		}
		
	}

	/**
	 * If a trigger changed since the last start (do_recreate) and touch is also on, clears the
	 * flag and recreates the activity without launching anything. Otherwise it shows a HUD, sends
	 * the stored states to mBinder, and 500 ms later launches the service and closes the HUD.
	 */
	private void startEnabled() {
		
		if (prefs.getBoolean("do_recreate", false) && prefs.getBoolean("touch_startPref", false)) {
			editor.putBoolean("do_recreate", false).commit();
			getActivity().recreate();
		} else {
            mProgressHUD = ProgressHUD.show(getActivity(), getString(com.lornevia.aiogestures.R.string.loading_), true);
            // Runs before launchService, so if mBinder is still null here, none of the eight
            // states are sent on this start.
            refreshViews();
            final java.util.Timer timer = new java.util.Timer();
            timer.schedule(
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's own thread, not the main thread.
                            launchService();
                            if(mProgressHUD != null){
                                mProgressHUD.dismiss();
                            }
                            timer.cancel();
                        }
                    },500
            );


		}

	}


    @Override
    public void onResume() {
        super.onResume();
        findPreferences();
        if(mProgressHUD != null){
            mProgressHUD.dismiss();
        }
        final java.util.Timer timer = new java.util.Timer();
        timer.schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        if(mProgressHUD != null){
                            mProgressHUD.dismiss();
                        }
                        timer.cancel();
                    }
                },
                500
        );
    }
	private void findPreferences() {
		// The start preference is a CheckBoxPreference below API 21 on tablets and a
		// SwitchPreference otherwise. The cast must match the inflated type or it throws
		// ClassCastException.
		if(android.os.Build.VERSION.SDK_INT < 21 && Common.isTablet(getActivity())){
			CheckBoxPreference startPref = (CheckBoxPreference) findPreference(START_PREF);
			startPref.setOnPreferenceChangeListener(mPrefChangeListener);
		} else {
			SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
			startPref.setOnPreferenceChangeListener(mPrefChangeListener);
		}


        findCheckbox(ConstantValues.MOUSE_FIRST_RIGHT, "MOUSE_FIRST_RIGHT");
        findCheckbox(ConstantValues.MOUSE_FIRST_TOP, "MOUSE_FIRST_TOP");
        findCheckbox(ConstantValues.MOUSE_FIRST_BOTTOM, "MOUSE_FIRST_BOTTOM");
        findCheckbox(ConstantValues.MOUSE_FIRST_LEFT, "MOUSE_FIRST_LEFT");
        findCheckbox(ConstantValues.MOUSE_FIRST_BOTTOMLEFT, "MOUSE_FIRST_BOTTOMLEFT");
        findCheckbox(ConstantValues.MOUSE_FIRST_BOTTOMRIGHT, "MOUSE_FIRST_BOTTOMRIGHT");
        findCheckbox(ConstantValues.MOUSE_FIRST_TOPLEFT, "MOUSE_FIRST_TOPLEFT");
        findCheckbox(ConstantValues.MOUSE_FIRST_TOPRIGHT, "MOUSE_FIRST_TOPRIGHT");
	}

    /**
     * key is the checkbox's preference key. extra is the preference name holding its chosen
     * action, shown as the summary, which is null when no action is stored.
     */
    private void findCheckbox(String key, String extra){
        CheckBoxPreference checkbox = (CheckBoxPreference) findPreference(key);
        checkbox.setOnPreferenceChangeListener(mPrefChangeListener);
        checkbox.setSummary(prefs.getString(extra, null));
        changeIcon(key, checkbox);
    }
	/**
	 * Only under the light theme is the icon replaced with a dark-gray tinted copy; otherwise the
	 * icon from the XML stays.
	 */
	private void changeIcon(String key, CheckBoxPreference checkbox) {
		if(prefs.getBoolean("light_theme", false)){
			Drawable drawable = BitmapUtils.colorize(getResources(), Color.DKGRAY, getResources().getDrawable(iconForKey(key)));
			checkbox.setIcon(drawable);
		}
	}

	/**
	 * Matches lowercase key literals to drawables and returns 0 for any other key.
	 */
	private int iconForKey(String key) {
		if(key.equals("mouse_first_top")){
			return com.lornevia.aiogestures.R.drawable.top_section2;
		} else if(key.equals("mouse_first_left")){
			return com.lornevia.aiogestures.R.drawable.left_section2;
		} else if(key.equals("mouse_first_right")){
			return com.lornevia.aiogestures.R.drawable.right_section2;
		} else if(key.equals("mouse_first_bottom")){
			return com.lornevia.aiogestures.R.drawable.bottom_section2;
		} else if(key.equals("mouse_first_topleft")){
			return com.lornevia.aiogestures.R.drawable.upperleft;
		} else if(key.equals("mouse_first_topright")){
			return com.lornevia.aiogestures.R.drawable.upperright;
		} else if(key.equals("mouse_first_bottomleft")){
			return com.lornevia.aiogestures.R.drawable.lowerleft;
		} else if(key.equals("mouse_first_bottomright")){
			return com.lornevia.aiogestures.R.drawable.lowerright;
		}
		return 0;
	}

	/**
	 * Sends each of the eight stored trigger flags to mBinder, reading false for any key never
	 * set.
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
    /**
     * Does nothing while mBinder is null; the same holds for updateCornerViews.
     */
    private void updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge location, String prefKey) {
        if(mBinder != null){
            mBinder.updateHorizontalEdge(location, prefs.getBoolean(prefKey, false));
        }
    }
    private void updateCornerViews(CornerTrigger.CornerTriggerEdge location, String prefKey){
        if(mBinder != null){
            mBinder.updateCornerEdgeView(location, prefs.getBoolean(prefKey, false));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding happens at destroy rather than pause, so the binding lasts across onResume
        // cycles.
        unbindKM();
    }
}
