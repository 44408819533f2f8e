/*
 * Builds the settings screen where hardware and on-screen keys are assigned actions, from a
 * preference XML resource whose id survives recreation through the saved bundle. On every resume
 * it hides key categories according to saved show flags and the navigation bar, attaches one
 * shared change listener to each key checkbox, and rebuilds a category of custom keys from a saved
 * string set. The listener gates the master switch on the accessibility service and conflicting
 * gesture flags, starts or stops the service, and for key checkboxes either opens an action picker
 * or deletes the saved action. It relies on the prefs, editor, progress indicator and preference
 * manager fields inherited from the base class.
 */
package com.lornevia.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.home.taskarou.common.Common;
import com.home.taskarou.service.NotificationService;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.aiogestures.MainActivity;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.aiogestures.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lint's fragment check is suppressed because of the int constructor; the framework recreates
 * fragments with the no-arg constructor, so the XML id has to travel through the saved bundle.
 */
@SuppressLint("ValidFragment")
public class FragmentHardwareKeys extends BasicFragment {
		
	/**
	 * Takes the preference XML resource that onCreate inflates.
	 */
	public FragmentHardwareKeys (int xml) {
		this.xmlId = xml;
	}
	
	/**
	 * Used on recreation; xmlId is then taken from the saved bundle in onCreate.
	 */
	public FragmentHardwareKeys () {}
	
	/**
	 * Key of the master switch; the same literal is the dependency of the custom category.
	 */
	public static String START_PREF = "hard_startPref";
	
	private CheckBoxPreference home_single;
	private CheckBoxPreference home_long;
	private CheckBoxPreference back_single;
	private CheckBoxPreference back_long;
	private CheckBoxPreference up_single;
	private CheckBoxPreference up_long;
	private CheckBoxPreference down_single;
	private CheckBoxPreference down_long;
	private CheckBoxPreference recents_single;
	private CheckBoxPreference recents_long;
	private CheckBoxPreference menu_single;
	private CheckBoxPreference menu_long;
	private CheckBoxPreference camera_single;
	private CheckBoxPreference camera_long;
	private CheckBoxPreference search_single;
	private CheckBoxPreference search_long;
	private CheckBoxPreference call_single;
	private CheckBoxPreference call_long;
	private CheckBoxPreference power_single;
	private CheckBoxPreference power_long;
	private CheckBoxPreference soft_back_single;
	private CheckBoxPreference soft_back_long;
	private CheckBoxPreference soft_recent_single;
	private CheckBoxPreference soft_recent_long;

	/**
	 * Rebuilt from scratch on every resume; the list copies the saved set so addPerKey can index
	 * into it, in the set's iteration order.
	 */
	private PreferenceCategory custom_category;
	private Set<String> custom_key_set;
	private List<String> custom_key_list;
	
	
	//listens on keys prefs
	final Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {
		// Returning false rejects the change so the checkbox keeps its old state; true lets it
		// persist and refreshes the notification service.
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
// ***************************** hard_startPref *******************************
			String prefKey = preference.getKey();
			if (prefKey.equals(START_PREF)) {
				//turning prefs on and checking for the needed stuff
				if((Boolean)newValue) {
					//accessibility service not enabled yet
					if (!Common.isAccessibilityServiceEnabled()) {
						//to warn the user abot the usability
						editor.putBoolean("enable_key_once", true).commit();
						//don't let it start if the needed permission is missing
		    			MainActivity.showMessage(getString(R.string.hint_you_need_to_enable),R.string.hint_you_need_to_enable);
		                // Before refusing, enable_key_once is stored so the usability warning can
		                // be shown later.
		                return false;
					}
	                //checks if gesture_receiver_enabled and waking up needed prefs or are enabled
	                if (prefs.getBoolean("gesture_receiver_enabled", false) && 
	                		(prefs.getBoolean("htc_tap", false) || 
	                        prefs.getBoolean("htc_swipe_down", false))) {
	                    // The switch cannot turn on while the gesture receiver is on together with
	                    // htc_tap or htc_swipe_down.
	                    MainActivity.showMessage(getString(R.string.htc_gestures_will_be_turned_off),R.string.htc_gestures_will_be_turned_off);
	                    return false;
	                }
	                //asks the service for the keys if they aren't needed yet
					if(!NotificationService.isNeedKeys()){
		        		// The service is only sent the need_key action when it does not already
		        		// report needing keys, so repeated toggles do not resend it.
		        		getActivity().startService(new Intent(getActivity(), NotificationService.class).setAction("need_key"));
					}
					// The service itself starts 500 ms later, on the timer thread.
					startEnabled();
				} else {
					startDisabled();
				}
// ***************************** otherkeys prefs *******************************				
			} else if (prefKey.equals("home_single")) {
				// Each checkbox key maps to the upper-case action key under which the chosen
				// action, and its summary text, are stored.
				statusBarEnabled(preference, newValue, "HOME_SINGLE");
				
			} else if (prefKey.equals("home_long")) {
				statusBarEnabled(preference, newValue, "HOME_LONG");
			
			} else if (prefKey.equals("recents_single")) {
				statusBarEnabled(preference, newValue, "RECENTS_SINGLE");
			
			} else if (prefKey.equals("recents_long")) {
				statusBarEnabled(preference, newValue, "RECENTS_LONG");
			
			} else if (prefKey.equals("menu_single")) {
				statusBarEnabled(preference, newValue, "MENU_SINGLE");
			 
			} else if (prefKey.equals("menu_long")) {
				statusBarEnabled(preference, newValue, "MENU_LONG");
			
			} else if (prefKey.equals("single_tap")) {
				statusBarEnabled(preference, newValue, "SINGLE_TAP");
			
			} else if (prefKey.equals("back_single")) {
				statusBarEnabled(preference, newValue, "BACK_SINGLE");
			
			} else if (prefKey.equals("back_long")) {
				statusBarEnabled(preference, newValue, "BACK_LONG");
			
			} else if (prefKey.equals("up_single")) {
				statusBarEnabled(preference, newValue, "UP_SINGLE");
			
			} else if (prefKey.equals("up_long")) {
				statusBarEnabled(preference, newValue, "UP_LONG");
			
			} else if (prefKey.equals("down_single")) {
				statusBarEnabled(preference, newValue, "DOWN_SINGLE");
			
			} else if (prefKey.equals("down_long")) {
				statusBarEnabled(preference, newValue, "DOWN_LONG");

			} else if (prefKey.equals("camera_single")) {
				statusBarEnabled(preference, newValue, "CAMERA_SINGLE");
			
			} else if (prefKey.equals("camera_long")) {
				statusBarEnabled(preference, newValue, "CAMERA_LONG");
			
			} else if (prefKey.equals("search_single")) {
				statusBarEnabled(preference, newValue, "SEARCH_SINGLE");
			
			} else if (prefKey.equals("search_long")) {
				statusBarEnabled(preference, newValue, "SEARCH_LONG");
			
			} else if (prefKey.equals("call_single")) {
				statusBarEnabled(preference, newValue, "CALL_SINGLE");
			
			} else if (prefKey.equals("call_long")) {
				statusBarEnabled(preference, newValue, "CALL_LONG");
			
			} else if (prefKey.equals("soft_back_single")) {
				// These keys refuse every change, so their checkboxes never toggle and the
				// notification service is not refreshed.
				return false;
			
			} else if (prefKey.equals("soft_back_long")) {
				statusBarEnabled(preference, newValue, "SOFT_BACK_LONG");
			
			} else if (prefKey.equals("soft_recent_single")) {
				return false;
			
			} else if (prefKey.equals("soft_recent_long")) {
				statusBarEnabled(preference, newValue, "SOFT_RECENT_LONG");
				
			} else if (prefKey.equals("power_long")) {
				return false;
				
			} else {
				// Any other key, such as a custom key added by addPerKey, stores its action under
				// the key plus _SINGLE: a custom key "foo" uses "foo_SINGLE", the same key its
				// summary is read from.
				statusBarEnabled(preference, newValue, preference.getKey() + "_SINGLE");
			}
			
			// show_animation defaults to true, so the transition runs unless the user turned it
			// off.
			if (prefs.getBoolean("show_animation", true))
				getActivity().overridePendingTransition(R.anim.show, R.anim.close);	
			Common.updateNotificationService(getActivity());
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Only on recreation; a first creation keeps the id given to the constructor.
	    if (savedInstanceState != null) {
	    	xmlId = savedInstanceState.getInt("xml");
	    }
	    addPreferencesFromResource(xmlId);
	  }
	
	/**
	 * Finds the checkbox by its preference key and does nothing if the current XML lacks it;
	 * otherwise it gets the shared listener and, except for the power and soft single keys, a
	 * summary holding the saved action under the upper-case key, or none if unset.
	 */
	private void setListener(CheckBoxPreference prefs, String prefKey, String key) {
        prefs = (CheckBoxPreference) findPreference(prefKey);			          
		if (prefs != null) {
			prefs.setOnPreferenceChangeListener(mPrefChangeListener);
			//power and soft single keys don't show a saved summary
			if (!prefKey.equals("power_single") && !prefKey.equals("power_long") 
					&& !prefKey.equals("soft_back_single") && !prefKey.equals("soft_recent_single"))
				prefs.setSummary(this.prefs.getString(key, null));
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	      // Stores the XML id so the no-arg constructor path can inflate the same resource.
	      savedInstanceState.putInt("xml", xmlId);
	      super.onSaveInstanceState(savedInstanceState);
	  }

	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so summaries pick up an action just chosen in the picker when the
		// user returns.
		findPreferences();
		//dismisses the ProgressHUD used before resuming this fragment
        if (mProgressHUD != null) {
        	mProgressHUD.dismiss();
        }
		// A one-shot backup dismissal after 500 ms; the task cancels its own timer so the timer
		// thread ends after one run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	        	//dismisses the ProgressHUD if still holding on
	              if (mProgressHUD != null) {
	              	mProgressHUD.dismiss();
	              }
	              timer.cancel();
	          }
	        }, 500);
	}
	
	/**
	 * The old category is always removed first, so repeated resumes never stack duplicate
	 * categories; an empty set leaves no custom category at all.
	 */
	private void manageCustomCatagory(){
		//manages the custom keys
        custom_key_set = prefs.getStringSet("custom_key_set", new HashSet<String>());
        custom_category = (PreferenceCategory) findPreference("custom_category");
        if (custom_key_set.isEmpty()) {
            if (custom_category != null) {
                getPreferenceScreen().removePreference(custom_category);
            }
        } else {
            if (custom_category != null) {
                getPreferenceScreen().removePreference(custom_category);
            }
            custom_category = new PreferenceCategory(getActivity());
            custom_category.setKey("custom_category");
            custom_category.setTitle(R.string.custom_keys);
            getPreferenceScreen().addPreference(custom_category);
            // Ties the category's enabled state to the master switch, set after the category is on
            // the screen.
            custom_category.setDependency("hard_startPref");
            custom_key_list = new ArrayList<>(custom_key_set);
            for (int i = 0; i < custom_key_list.size(); i++) {
                addPerKey(i);
            }
        }
	}
	
	/**
	 * The checkbox key is the raw custom key, which no branch of the listener matches, so changes
	 * fall through to the key plus _SINGLE action key.
	 */
	private void addPerKey(int i) {
        String key = custom_key_list.get(i);
        String title = Common.keyToString(key) + " (" + key + ")";
        CheckBoxPreference mBoxPreference = new CheckBoxPreference(getActivity());
        mBoxPreference.setKey(key);
        mBoxPreference.setTitle(title);
        mBoxPreference.setOnPreferenceChangeListener(mPrefChangeListener);
        mBoxPreference.setSummary(prefs.getString(key + "_SINGLE", null));
        mBoxPreference.setIcon(R.drawable.zeropixel96);        
        if (custom_category != null) {
            custom_category.addPreference(mBoxPreference);
        }
	}
	
    /**
     * Checking a box opens the action picker with the action key as the "Action" extra while the
     * checkbox stays checked; unchecking deletes both the action and its _intent entry and clears
     * the summary.
     */
    private void statusBarEnabled(Preference preference, Object newValue, String key){
        if ((Boolean) newValue) {
            //on the first load show the loading indicator
            if (prefs.getBoolean("firstLoad", true)) {
				mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
				//dismisses the indicator after 500 ms
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						//dismisses the ProgressHUD if still holding on
						if (mProgressHUD != null) {
							mProgressHUD.dismiss();
						}
						timer.cancel();
					}
				}, 500);
			}
            Intent mIntent = new Intent(getActivity(), ActionSelection.class);
            mIntent.putExtra("Action", key);
            startActivity(mIntent);
        } else {
            editor.remove(key).commit();
            editor.remove(key + "_intent").commit();
            preference.setSummary(null);
        }
	}
	
	/**
	 * The views are destroyed and the service stopped only when the stylus, touch and status start
	 * prefs are also off; the custom category is disabled either way.
	 */
	private void startDisabled(){
        if (!prefs.getBoolean("stylus_startPref", false) && !
        		prefs.getBoolean("touch_startPref", false)) {
        	if (!prefs.getBoolean("status_startPref", false)) {
                //stop Service if No other prefs is turned on
        		getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
                stopService();
            }
        }
        if (custom_category != null)
        	custom_category.setEnabled(false);
	}
	
	/**
	 * The custom category is enabled at once, while launchService and the dismissal run on the
	 * timer thread after 500 ms.
	 */
	private void startEnabled(){
		//shows the loading indicator and launches the service after 500 ms
		mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				launchService();
				if (mProgressHUD != null) {
					mProgressHUD.dismiss();
				}
				timer.cancel();
			}
		}, 500);
        if (custom_category != null)
            custom_category.setEnabled(true);
	}
	
	private void findPreferences(){
		
		// The XML must contain the master switch, or the next line throws a NullPointerException.
		SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
		startPref.setOnPreferenceChangeListener(mPrefChangeListener);
		
		//changes the cat according to device features
		boolean hasNav = Common.hasNavigationBar(getActivity());
		removeCategory("show_home", "home_category", !hasNav);
		removeCategory("show_back", "back_category", !hasNav);
		removeCategory("show_recents", "recents_category", false);
		removeCategory("show_menu", "menu_category", false);
		removeCategory("show_up", "up_category", hasNav);
		removeCategory("show_down", "down_category", hasNav);
		removeCategory("show_camera", "camera_category", false);
		removeCategory("show_search", "search_category", false);
		removeCategory("show_call", "call_category", false);
		removeCategory("show_power", "power_category", false);
		removeCategory("show_soft_back", "soft_back_category", false);
		removeCategory("show_soft_recent", "soft_recent_category", false);
		
		setListener(home_single, "home_single", "HOME_SINGLE");
		setListener(home_long, "home_long", "HOME_LONG");
		setListener(recents_single, "recents_single", "RECENTS_SINGLE");
		setListener(recents_long, "recents_long", "RECENTS_LONG");
		setListener(back_single, "back_single", "BACK_SINGLE");
		setListener(back_long, "back_long", "BACK_LONG");
		setListener(menu_single, "menu_single", "MENU_SINGLE");
		setListener(menu_long, "menu_long", "MENU_LONG");
		setListener(up_single, "up_single", "UP_SINGLE");
		setListener(up_long, "up_long", "UP_LONG");
		setListener(down_single, "down_single", "DOWN_SINGLE");
		setListener(down_long, "down_long", "DOWN_LONG");
		setListener(camera_single, "camera_single", "CAMERA_SINGLE");
		setListener(camera_long, "camera_long", "CAMERA_LONG");
		setListener(power_single, "power_single", "POWER_SINGLE");
		setListener(power_long, "power_long", "POWER_LONG");
		setListener(search_single, "search_single", "SEARCH_SINGLE");
		setListener(search_long, "search_long", "SEARCH_LONG");
		setListener(call_single, "call_single", "CALL_SINGLE");
		setListener(call_long, "call_long", "CALL_LONG");
		setListener(power_single, "power_single", "POWER_SINGLE");
		setListener(power_long, "power_long", "POWER_LONG");
		setListener(soft_back_single, "soft_back_single", "SOFT_BACK_SINGLE");
		setListener(soft_back_long, "soft_back_long", "SOFT_BACK_LONG");
		setListener(soft_recent_single, "soft_recent_single", "SOFT_RECENT_SINGLE");
		setListener(soft_recent_long, "soft_recent_long", "SOFT_RECENT_LONG");
		
		// Built after the fixed categories are settled, so the custom category is added at the end
		// of the screen.
		manageCustomCatagory();
	}
	
	/**
	 * Removes the category when the show flag, read with b as its default, is false; a category
	 * already absent is ignored.
	 */
	private void removeCategory(String which, String cat, boolean b){
        if (!prefs.getBoolean(which, b)) {
            PreferenceCategory mCategory = (PreferenceCategory) findPreference(cat);
            if (mCategory != null) {
                getPreferenceScreen().removePreference(mCategory);
            }
        }
	}
	
    //calls PreferenceManager.dispatchActivityStop through reflection
    @Override
    public void onStop(){
        super.onStop();
        try {
            // getDeclaredMethod and setAccessible reach the non-public method; any failure is only
            // printed and the stop continues.
            Method m = PreferenceManager.class.getDeclaredMethod("dispatchActivityStop");
            m.setAccessible(true);
            m.invoke(mPreferenceManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after the framework's own destroy handling.
		unbindKM();
	}

}
