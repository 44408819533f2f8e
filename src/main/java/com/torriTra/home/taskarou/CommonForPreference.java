/*
 * Prepares default SharedPreferences when the object is created. The constructor seeds first-run
 * defaults, runs one-time migrations, applies settings that are reset on every construction and
 * rewrites a fixed package set, in that order, through one shared editor. Every put is committed
 * at once, so later reads in the same pass see the new values. Gesture actions are stored as
 * pairs: one key holds a display label from string resources, and a matching key ending in
 * "_intent" holds an action code such as "isApp_HOME".
 */
package com.torriTra.home.taskarou;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.lornevia.aiogestures.R;

import java.util.HashSet;
import java.util.Set;

public class CommonForPreference {
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;

	public CommonForPreference(Context context){
		prefs=PreferenceManager.getDefaultSharedPreferences(context);
		// One editor is reused for all writes; commit updates the in-memory values before
		// returning, which the read-after-write checks below depend on.
		editor=prefs.edit();

		doFirstTime(context);
		oldToNew(context);
		longTerm(context);
		createBlackList(context);
	}

	private void doFirstTime(Context context) {

		// The flag defaults to true, so this runs only while the key is absent, and the flag is
		// cleared before any defaults are written.
		if(prefs.getBoolean("do_first_time",true)){
			editor.putBoolean("do_first_time", false).commit();
			initializeEdges(context);
			if(Common.isTablet(context)){
				// The "null" string marks an unset size, so an existing choice is kept; tablets
				// get "extra", and other devices get "large" plus a default single tap action.
				if(prefs.getString("panel_size", "null").equals("null")){
					editor.putString("panel_size", "extra").commit();
				}
			}else{
				if(prefs.getString("panel_size", "null").equals("null")){
					editor.putString("panel_size", "large").commit();
				}
				singleTap(context);
			}
		} 
	}

	private void singleTap(Context context) {
		// A default single tap is set only when the accessibility service is off, the status bar
		// tap option is off and neither key of the SINGLE_TAP pair exists yet.
		if(!Common.isAccessibilityServiceEnabled() && !prefs.getBoolean("tap_status_bar", false)){
			
			if(prefs.getString("SINGLE_TAP", null)==null && prefs.getString("SINGLE_TAP_intent", null)==null){
				editor.putString("SINGLE_TAP", context.getString(R.string.screen_off)).commit();
				editor.putString("SINGLE_TAP_intent", "isApp_SCREEN").commit();
			} 
		}
	}

	private void initializeEdges(Context context) {
		
		// Defaults are written only when all three edges are unset, so any edge already set keeps
		// the stored layout; left gets recents, bottom gets home and right gets back.
		if(prefs.getString("MOUSE_FIRST_LEFT", null)==null && prefs.getString("MOUSE_FIRST_BOTTOM", null)==null && prefs.getString("MOUSE_FIRST_RIGHT", null)==null){
			editor.putString("MOUSE_FIRST_LEFT", context.getString(R.string.recent_app)).commit();
			editor.putString("MOUSE_FIRST_LEFT_intent", "isApp_RECENT").commit();
			
			editor.putString("MOUSE_FIRST_BOTTOM", context.getString(R.string.home)).commit();
			editor.putString("MOUSE_FIRST_BOTTOM_intent", "isApp_HOME").commit();
			
			editor.putString("MOUSE_FIRST_RIGHT", context.getString(R.string.back)).commit();
			editor.putString("MOUSE_FIRST_RIGHT_intent", "isApp_BACK").commit();
		
		} 
		// Bottom sections are numbered the other way round: section 3 gets recents, section 2 home
		// and section 1 back.
		if(prefs.getString("BOTTOM_SECTION_1", null)==null && prefs.getString("BOTTOM_SECTION_2", null)==null && prefs.getString("BOTTOM_SECTION_3", null)==null){
			editor.putString("BOTTOM_SECTION_3", context.getString(R.string.recent_app)).commit();
			editor.putString("BOTTOM_SECTION_3_intent", "isApp_RECENT").commit();
			
			editor.putString("BOTTOM_SECTION_2", context.getString(R.string.home)).commit();
			editor.putString("BOTTOM_SECTION_2_intent", "isApp_HOME").commit();
			
			editor.putString("BOTTOM_SECTION_1", context.getString(R.string.back)).commit();
			editor.putString("BOTTOM_SECTION_1_intent", "isApp_BACK").commit();
			
		}
		
	}

	private void oldToNew(Context context) {

		// Each block below is guarded by its own flag, which defaults to true and is then set
		// false, so it runs once. doFirstTime sets none of these flags, so a fresh install runs
		// every block as well.
		if(prefs.getBoolean("v2_6_restore_prefs",true)){
			editor.putBoolean("v2_6_restore_prefs", false).commit();

			try{
				// getInt throws ClassCastException when the key holds another type, so the catch
				// removes the value too; a stored 99, the same as the default returned for an
				// absent key, is also removed.
				if(prefs.getInt("swipe_distance", 99)==99){
					editor.remove("swipe_distance").commit();
				}
			}catch(Exception e){
				editor.remove("swipe_distance").commit();
				e.printStackTrace();
			}
			
			if(prefs.getBoolean("toggle_visibile", false) && !prefs.getBoolean("built_in_toggle", false)){
				editor.putBoolean("systemui_toggle", true).commit();
				editor.putBoolean("toggle_visibile", false).commit();
			}
			if(prefs.getBoolean("alternative_notification", false)){
				editor.putBoolean("floating_notification", true).commit();
				editor.putBoolean("alternative_notification", false).commit();
			}
			
			// Copy the stored set so that the change is detected and written on commit
			Set<String> reminder = new HashSet<String>(prefs.getStringSet("auto_restore",new HashSet<String>()));
			if(reminder.contains("battery")){
				reminder.remove("battery");
				editor.putStringSet("auto_restore", reminder).commit();
				editor.putBoolean("restore_on_screen_off", true).commit();
			}
		}
		// This block clears its flag only after its writes, unlike the others. notification_panel
		// defaults to true, so an absent key selects "notification_panel".
		if(prefs.getBoolean("v2_8_restore_prefs",true)){
			if(prefs.getBoolean("notification_panel", true)){
				editor.putString("action_status_bar", "notification_panel").commit();
			}else{
				editor.putString("action_status_bar", "quick_settings").commit();
			}
			if(prefs.getBoolean("phone_ui", false)){
				editor.putBoolean("tablet_ui", true).commit();
				editor.putBoolean("phone_ui", false).commit();
			}
			editor.putBoolean("v2_8_restore_prefs", false).commit();
		}
		if(prefs.getBoolean("v3_0_restore_prefs",true)){
			editor.putBoolean("v3_0_restore_prefs", false).commit();
			if(prefs.getBoolean("mouse_startPref", false)){
				editor.putBoolean("mouse_startPref", false).commit();
				editor.putBoolean("stylus_startPref", true).commit();
			}
			// The status bar tap becomes a double tap only when the accessibility service is
			// enabled. The TAP_STATUS_BAR label and action are copied into the DOUBLE_TAP pair,
			// each read at the moment of its put.
			if(Common.isAccessibilityServiceEnabled() && prefs.getBoolean("tap_status_bar", false)){
				editor.putBoolean("tap_status_bar", false).commit();
				editor.putBoolean("status_startPref", true).commit();
				editor.putBoolean("double_tap", true).commit();
				editor.putString("DOUBLE_TAP_intent", prefs.getString("TAP_STATUS_BAR_intent",null)).commit();
				editor.putString("DOUBLE_TAP", prefs.getString("TAP_STATUS_BAR",null)).commit();
			}
		} 
		if(prefs.getBoolean("v4.1_prefs",true)){
			editor.putBoolean("v4.1_prefs", false).commit();
			if(prefs.getBoolean("systemui_statusbar", false)){
				editor.putBoolean("systemui_toggle", false).commit();
			}
		}
		if(prefs.getBoolean("v4.6_prefs",true)){
			editor.putBoolean("v4.6_prefs", false).commit();
			// Any "small" panel size is raised to "medium".
			if(prefs.getString("panel_size", "null").equals("small")){
				editor.putString("panel_size", "medium").commit();
			}
			if(prefs.getString("panel_size", "null").equals("small")){
				editor.putString("panel_size", "medium").commit();
			}
		}
		if(prefs.getBoolean("v4.7_prefs",true)){
			editor.putBoolean("v4.7_prefs", false).commit();
			if(prefs.getString("panel_size", "null").equals("small")){
				editor.putString("panel_size", "medium").commit();
			}
			if(prefs.getString("panel_size", "null").equals("small")){
				editor.putString("panel_size", "medium").commit();
			}
			// Popup modes "floating" and "dialog" both turn floating_notification on; the absent
			// default "disable" leaves it unchanged.
			String popup=prefs.getString("popup_notification", "disable");
			Boolean notification_state=popup.equals("floating") || popup.equals("dialog") ;
			if(notification_state){
				editor.putBoolean("floating_notification", true).commit();
			}
			if(Build.VERSION.SDK_INT>=21){
				editor.putBoolean("enable_immersive_blacklist", false).commit();
			}
			// If any of the three vibration flags is on, two of them are switched on together;
			// none are turned off.
			if(prefs.getBoolean("vibrate_feedback", false) || prefs.getBoolean("vibrate_before", false) || prefs.getBoolean("vibrate_for_action", false) ){
				editor.putBoolean("vibrate_for_action", true).commit();
				editor.putBoolean("vibrate_feedback", true).commit();
			}
		}		
		if(prefs.getBoolean("v4.8_prefs",true)){
			editor.putBoolean("v4.8_prefs", false).commit();

			boolean first=prefs.getBoolean("single_tap", false);
			boolean second=prefs.getBoolean("single_tap_right", false);
			boolean third=prefs.getBoolean("double_tap", false);
			boolean fourth=prefs.getBoolean("double_tap_right", false);
			boolean fifth=prefs.getBoolean("single_tap_checkbox", false);
			boolean sixth=prefs.getBoolean("double_tap_checkbox", false);

			// has_left_right is true when any of the six tap options is on and false otherwise.
			if(first||second || third||fourth || fifth||sixth){
				editor.putBoolean("has_left_right", true).commit();
			}else{
				editor.putBoolean("has_left_right", false).commit();
			}
			// getAll returns every stored value of any type, so this flag is true when any
			// preference holds the "isApp_ACTIONS" code.
			if(prefs.getAll().containsValue("isApp_ACTIONS")){
				editor.putBoolean("has_action_panel", true).commit();
			}else{
				editor.putBoolean("has_action_panel", false).commit();
			}
		}
		if(prefs.getBoolean("v4.9_prefs",true)){
			editor.putBoolean("v4.9_prefs", false).commit();

			// Values 3 and 5 swap places, so 3 becomes 5 and 5 becomes 3; every other value,
			// including the default 0, is kept.
			int sound=prefs.getInt("screen_off_sound", 0);
			if(sound==3){
				editor.putInt("screen_off_sound", 5).commit();
			}else if(sound==5){
				editor.putInt("screen_off_sound", 3).commit();
			}
			
			// API 17 and API 21 or later clear single_tap_right; API 21 or later also clears
			// has_left_right.
			if(Build.VERSION.SDK_INT==17){
				editor.putBoolean("single_tap_right", false).commit();
			}
			if(Build.VERSION.SDK_INT>=21){
				editor.putBoolean("has_left_right", false).commit();
				editor.putBoolean("single_tap_right", false).commit();
			}
		}
		
	}

	/**
	 * Runs on every construction, unlike the guarded steps. Without the accessibility service the
	 * status bar and hardware key inputs are switched off, firstLoad and do_recreate are reset
	 * each time, and options tied to the API level are cleared below.
	 */
	private void longTerm(Context context) {	
		if(!Common.isAccessibilityServiceEnabled()){
			editor.putBoolean("status_startPref", false).commit();
			editor.putBoolean("hard_startPref", false).commit();
		}
		
		editor.putBoolean("firstLoad", true).commit();
		editor.putBoolean("do_recreate", false).commit();
		
		if(Build.VERSION.SDK_INT>=19){
			editor.putBoolean("systemui_toggle", false).commit();
		}
		
		if(Build.VERSION.SDK_INT<18){
			editor.putBoolean("hard_startPref", false).commit();
		}
		
		// has_hover is only ever set to true here; turning the stylus option off does not clear
		// it.
		if(prefs.getBoolean("stylus_startPref", false)){
			editor.putBoolean("has_hover", true).commit();
		}
	}
	
	/**
	 * Overwrites blacklist_community with the same five package names every time, replacing
	 * whatever set was stored.
	 */
	private void createBlackList(Context context) {
		Set<String> blacklist = new HashSet<String>();
		blacklist.add("com.android.vending");
		blacklist.add("android");
		blacklist.add("com.google.android.googlequicksearchbox");
		blacklist.add("com.google.android.youtube");  
		blacklist.add("com.google.android.gsf.login"); 

		editor.putStringSet("blacklist_community", blacklist).commit();
	}
}
