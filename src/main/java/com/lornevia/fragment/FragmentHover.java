/*
 * Builds a settings screen from the preference XML whose resource id it is given, and ties its
 * switch and eight edge and corner checkboxes to a hover trigger service through the inherited
 * prefs, editor, mBinder and mProgressHUD fields. onCreate loads the XML first, and each onResume
 * then looks up those preferences and attaches one shared change listener. Checking an edge or
 * corner pushes the state to mBinder and opens ActionSelection so an action can be chosen;
 * unchecking erases the stored action. The start switch either recreates the activity or refreshes
 * every trigger view and launches the service 500 ms later, and turning it off stops the service
 * unless another start preference is still on.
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
import com.home.taskarou.trigger.CornerTrigger;
import com.home.taskarou.trigger.HorizontalTrigger;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.aiogestures.ProgressHUD;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import com.lornevia.aiogestures.R;

@SuppressLint("ValidFragment")
public class FragmentHover extends BasicFragment {

	/**
	 * The no-argument constructor is what the system calls when it re-creates the fragment; xmlId
	 * is then read back from the saved bundle in onCreate.
	 */
	public FragmentHover() {}
	
	public FragmentHover(int xmlId) {
		 this.xmlId = xmlId;
	}
	
	private String START_PREF = "stylus_startPref";
	/**
	 * One listener serves the switch and all eight checkboxes and picks its work by key. It always
	 * returns true, so the new value is always stored.
	 */
	private Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener(){

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String key = preference.getKey();
			
			if(key.equals(START_PREF)){
				if((Boolean) newValue == true) {
					startEnabled();
				} else {
					startDisabled();
				}
	
			}else {
				// Each branch first updates the live trigger view if mBinder is bound, then calls
				// edgeEnabled with a name string; that name is also the prefs key that
				// findCheckbox reads the summary from.
				if (key.equals(ConstantValues.MOUSE_FIRST_LEFT)) {
					if (mBinder != null) mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.LEFT,(Boolean) newValue);
					edgeEnabled(preference, newValue, "MOUSE_FIRST_LEFT");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_RIGHT)) {
					if (mBinder != null) mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.RIGHT,(Boolean) newValue);	
					edgeEnabled(preference, newValue, "MOUSE_FIRST_RIGHT");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_TOP)) {
					if (mBinder != null) mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.TOP,(Boolean) newValue);	
					edgeEnabled(preference, newValue, "MOUSE_FIRST_TOP");			
				} else if (key.equals(ConstantValues.MOUSE_FIRST_BOTTOM)) {
					if (mBinder != null) mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM,(Boolean) newValue);	
					edgeEnabled(preference, newValue, "MOUSE_FIRST_BOTTOM");			
				} else if (key.equals(ConstantValues.MOUSE_FIRST_TOPLEFT)) {
					if (mBinder != null) mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.TOPLEFT,(Boolean) newValue);
					edgeEnabled(preference, newValue, "MOUSE_FIRST_TOPLEFT");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_TOPRIGHT)) {
					if (mBinder != null) mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.TOPRIGHT,(Boolean) newValue);	
					edgeEnabled(preference, newValue, "MOUSE_FIRST_TOPRIGHT");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_BOTTOMLEFT)) {
					if (mBinder != null) mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.BOTTOMLEFT,(Boolean) newValue);	
					edgeEnabled(preference, newValue, "MOUSE_FIRST_BOTTOMLEFT");			
				} else if (key.equals(ConstantValues.MOUSE_FIRST_BOTTOMRIGHT)) {
					if (mBinder != null) mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.BOTTOMRIGHT,(Boolean) newValue);		
					edgeEnabled(preference, newValue, "MOUSE_FIRST_BOTTOMRIGHT");
				}
				// The transition override is applied unless "show_animation" has been stored as
				// false.
				if(prefs.getBoolean("show_animation", true)){
					getActivity().overridePendingTransition(R.anim.show, com.lornevia.aiogestures.R.anim.close);
				}
				// Any checkbox change sets this flag. startEnabled reads it, and if the touch
				// start preference is also on it recreates the activity instead of refreshing
				// views.
				editor.putBoolean("do_recreate", true).commit();
			}
			return true;
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// xmlId must be restored before addPreferencesFromResource, or the wrong resource id would
    	// be loaded after the fragment is re-created.
    	if(savedInstanceState != null){
    		xmlId = savedInstanceState.getInt("xml");
    	}
    	addPreferencesFromResource(xmlId);		
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("xml", xmlId);
		super.onSaveInstanceState(outState);
	}	

	/**
	 * When the box is checked, ActionSelection is opened with the name as the "Action" extra, and
	 * on first load a loading HUD is shown for 500 ms. When it is unchecked, both the name key and
	 * the name plus "_intent" key are removed. For example, "MOUSE_FIRST_TOP" removes
	 * "MOUSE_FIRST_TOP" and "MOUSE_FIRST_TOP_intent", and the summary is cleared.
	 */
	private void edgeEnabled(Preference preference, Object newValue, String location){
		if ((Boolean) newValue == true){
				if(prefs.getBoolean("firstLoad", true)){
					mProgressHUD = ProgressHUD.show(getActivity(), getString(com.lornevia.aiogestures.R.string.loading_), true);
					// The timer cancels itself after its one run so that its background thread
					// ends. The HUD is dismissed from that thread, not from the UI thread.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask(){
						public void run(){
							if(mProgressHUD!=null){
								mProgressHUD.dismiss();
							}
							timer.cancel();
						}
					},500);
				}	
				Intent intent = new Intent(getActivity(), ActionSelection.class);
				intent.putExtra("Action", location);
				startActivity(intent);
		} else {
			editor.remove(location).commit();
			editor.remove(location+"_intent").commit();
			preference.setSummary(null);
		}	
	}
	
	/**
	 * If touch, status or hard start is still on, the service keeps running, and the views are
	 * destroyed only when touch is off. For example, status on and touch off sends the broadcast
	 * but does not stop the service. With all three off, the service is stopped and the views are
	 * destroyed.
	 */
	private void startDisabled(){
		if(prefs.getBoolean("touch_startPref", false) || prefs.getBoolean("status_startPref", false)
				|| prefs.getBoolean("hard_startPref", false)){
				if(prefs.getBoolean("touch_startPref", false) == false){
					getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
				} 
			} else {
				stopService();
				getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
			}
	}
	
	private void startEnabled(){
		if(prefs.getBoolean("do_recreate", false)&& prefs.getBoolean("touch_startPref", false)){
			// The flag is cleared before recreate, so the next enable takes the refresh-and-launch
			// path.
			editor.putBoolean("do_recreate", false).commit();
			getActivity().recreate();	
		}else{
			mProgressHUD = ProgressHUD.show(getActivity(), getString(com.lornevia.aiogestures.R.string.loading_), true);
			// The views are refreshed right away, while launchService runs 500 ms later on the
			// timer thread together with the HUD dismissal.
			refreshViews();
			final Timer timer = new Timer();
			timer.schedule(new TimerTask(){
				public void run() {
					launchService();
					if(mProgressHUD!=null){
						mProgressHUD.dismiss();
					}
					timer.cancel();
				}
			}, 500);
		}	
	}
	
    /**
     * The listeners are attached again on every resume. Any HUD left from an earlier action is
     * dismissed now, and once more after 500 ms in case one appeared in between.
     */
    @Override
	public void onResume() {
		super.onResume();
		findPreferences();
		if (mProgressHUD!=null){
			mProgressHUD.dismiss();
		}
		final Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			public void run() {
				if (mProgressHUD!=null){
					mProgressHUD.dismiss();
				}
				timer.cancel();
			}
		}, 500);
	}
	
	/**
	 * The casts require the loaded XML to hold a SwitchPreference under START_PREF and a
	 * CheckBoxPreference under each of the eight keys. Otherwise the cast throws, or
	 * findPreference returns null and the next call throws.
	 */
	private void findPreferences(){
		SwitchPreference pref;
		pref = (SwitchPreference) findPreference(START_PREF);
		pref.setOnPreferenceChangeListener(mPrefChangeListener);
		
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
	 * Reflection calls PreferenceManager's non-public dispatchActivityStop on mPreferenceManager.
	 * Any failure is only printed, so stopping the fragment never throws from here.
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
	 * The summary is the string stored under the name passed as extra, or null if none is stored,
	 * so an edge without a chosen action shows no summary.
	 */
	private void findCheckbox(String key, String extra){
		CheckBoxPreference pref;
		pref = (CheckBoxPreference) findPreference(key);
		pref.setOnPreferenceChangeListener(mPrefChangeListener);
		pref.setSummary(prefs.getString(extra, null));
		changeIcon(key, pref);
	}
	
	/**
	 * Icons are tinted only under the light theme.
	 */
	private void changeIcon(String location, CheckBoxPreference pref){
		if (prefs.getBoolean("light_theme", false)) {
			// Color.DKGRAY, 0xff444444, is ARGB: fully opaque, with red, green and blue all 0x44. Icons are
			// tinted only under the light theme.
			Drawable mDrawable = BitmapUtils.colorize(getResources(),
					Color.DKGRAY, getResources().getDrawable(iconForKey(location)));
			pref.setIcon(mDrawable);		
		}
	}
	
	/**
	 * The location is compared with eight lowercase key strings. Any other value leaves the result
	 * at 0.
	 */
	private int iconForKey(String location){
		int mInt = 0;
		if(location.equals("mouse_first_top")){
			mInt = com.lornevia.aiogestures.R.drawable.top_section2;
		} else if (location.equals("mouse_first_left")){
			mInt = com.lornevia.aiogestures.R.drawable.left_section2;
		} else if (location.equals("mouse_first_right")){
			mInt = com.lornevia.aiogestures.R.drawable.right_section2;
		} else if (location.equals("mouse_first_bottom")){
			mInt = com.lornevia.aiogestures.R.drawable.bottom_section2;
		} else if (location.equals("mouse_first_topleft")) {
            mInt = com.lornevia.aiogestures.R.drawable.upperleft;
        } else if (location.equals("mouse_first_topright")) {
            mInt = com.lornevia.aiogestures.R.drawable.upperright; 
        } else if (location.equals("mouse_first_bottomleft")) {
            mInt = com.lornevia.aiogestures.R.drawable.lowerleft;
        } else if (location.equals("mouse_first_bottomright")) {
            mInt = com.lornevia.aiogestures.R.drawable.lowerright;
        } 
		return mInt;
	}
	
	/**
	 * Each of the four edges and four corners gets its stored boolean, which defaults to false.
	 * Each helper skips the update while mBinder is null.
	 */
	private void refreshViews(){
		updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge.RIGHT, "mouse_first_right");
		updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge.LEFT, "mouse_first_left");
		updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, "mouse_first_bottom");
		updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge.TOP, "mouse_first_top");
        
        updateCornerViews(CornerTrigger.CornerTriggerEdge.BOTTOMRIGHT, "mouse_first_bottomright");
        updateCornerViews(CornerTrigger.CornerTriggerEdge.TOPLEFT, "mouse_first_topleft");
        updateCornerViews(CornerTrigger.CornerTriggerEdge.TOPRIGHT, "mouse_first_topright");
        updateCornerViews(CornerTrigger.CornerTriggerEdge.BOTTOMLEFT,"mouse_first_bottomleft");
	}
	
    private void updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge location,String key){
        if(mBinder!=null){
            mBinder.updateHorizontalEdge(location, prefs.getBoolean(key, false));   
        }
    }
    
    private void updateCornerViews(CornerTrigger.CornerTriggerEdge location,String key){
        if(mBinder!=null){
            mBinder.updateCornerEdgeView(location, prefs.getBoolean(key, false));
        }
    } 
    
	/**
	 * The service binding is released with the fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindKM();
	}
	
}
