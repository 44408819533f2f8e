/*
 * Builds the personalization settings screen and trims it to the device: entries that don't apply
 * are removed, and some feedback flags are forced off. onCreate gets the shared preferences, then
 * findPreferenceKey looks up and wires the entries and trims the advanced category on tablets,
 * then initialize trims the feedback and edge entries. initialize must run second because it uses
 * the fields that findPreferenceKey fills. One click listener opens a dialog or activity for each
 * key. A change listener on the theme switch shows a HUD and restarts the UI after 500 ms through
 * a Handler.
 */
package com.lornevia.tablet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.home.taskarou.Common;
import com.home.taskarou.RootContext;
import com.lornevia.aiogestures.MainActivity;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.aiogestures.R;
import com.lornevia.aiogestures.SplashScreen;
import com.lornevia.preference.ActionPanelPreference;
import com.lornevia.preference.FullScreenSettings;
import com.lornevia.preference.ImmersiveSettings;
import com.lornevia.preference.LgGesturePreference;
import com.lornevia.preference.SeekbarDialog;

import de.fennolio.android.preference.activity.PreferenceFragment;

import java.util.Locale;
import java.util.Map;

/**
 * This {@link PreferenceFragment} holds all the preferences to be
 * shown. We are also inflating the preferences from an xml resource and setting up
 * all other required items
 * 
 */
public class SettingsFragment extends PreferenceFragment{
	
	private Preference edge_preference;
	private Preference vibration_duration;
	private Vibrator vibrator;
	private Handler mhandler;
	/**
	 * Vibration length in milliseconds, shared between the picker's change listener and the
	 * dialog's OK button; it is reset from preferences each time the picker opens.
	 */
	int vibrationValue;
	private PreferenceCategory touch_feedback_category;
	private PreferenceCategory edge_category;
	/**
	 * Set in onCreate; the one editor serves every write in this fragment, and each write commits
	 * at once.
	 */
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor editor;
    private ProgressHUD mProgressHUD;
    private PreferenceCategory advanced_category;
    private Preference advanced_lg_gestures;
    private Preference advanced_action_panel;
    private Preference advanced_full_screen;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_personalization);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = prefs.edit();
		findPreferenceKey();
        initialize();
	}
    private void initialize(){
        // With a vibrator, the sound option is removed and forced off; without one, vibrate
        // feedback is forced off and the duration entry is removed.
        if (Common.hasVibrator(getActivity())) {
            touch_feedback_category.removePreference(findPreference("play_sound"));
            editor.putBoolean("play_sound", false).commit();
        } else {
            editor.putBoolean("vibrate_feedback", false).commit();
            if(vibration_duration != null){
                touch_feedback_category.removePreference(vibration_duration);
            }

        }
        // Edge settings only matter when the touch or stylus start flag is on, so the whole
        // category goes otherwise. If one is on and a root shell is running, only
        // long_press_to_hide is dropped.
        if(!prefs.getBoolean("touch_startPref", false) && !prefs.getBoolean("stylus_startPref", false)){
            if(edge_category != null){
                getPreferenceScreen().removePreference(edge_category);
            }
        } else {
            if(RootContext.isRootShellRunning()){
                removeLongPress("long_press_to_hide");
            }
        }
    }
    private void removeLongPress(String key){
        // Same API 21 split as light_theme: the cast must match the inflated preference type.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            SwitchPreference mPreference = (SwitchPreference) findPreference(key);
            if(mPreference != null && edge_category != null){
                edge_category.removePreference(mPreference);
            }
        } else {
            CheckBoxPreference mPreference = (CheckBoxPreference) findPreference(key);
            if(mPreference != null && edge_category != null){
                edge_category.removePreference(mPreference);
            }
        }
    }

	private void findPreferenceKey() {
        // The theme change listener is attached only on non-tablets; on tablets the theme switch
        // gets no restart handling here.
        if(!Common.isTablet(getActivity())) {
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				SwitchPreference light_theme = (SwitchPreference) findPreference("light_theme");
				light_theme.setOnPreferenceChangeListener(mChangeListener);
			} else {
				CheckBoxPreference light_theme = (CheckBoxPreference) findPreference("light_theme");
				light_theme.setOnPreferenceChangeListener(mChangeListener);
			}
		}
        // The Handler is tied to the thread running onCreate, the main thread, so recreateRunnable
        // runs there.
        mhandler = new Handler();
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		touch_feedback_category = (PreferenceCategory) findPreference("touch_feedback_category");
		edge_category = (PreferenceCategory) findPreference("edge_category");
		// edge_preference and vibration_duration are used without a null check, so both must exist
		// in the XML.
		edge_preference = (Preference) findPreference("edge_preference");
		edge_preference.setOnPreferenceClickListener(mClickListener);
		vibration_duration = (Preference) findPreference("vibration_duration");
		vibration_duration.setOnPreferenceClickListener(mClickListener);
        if(Common.isTablet(getActivity())){
            advanced_category = (PreferenceCategory) findPreference("advanced_category");
            advanced_lg_gestures = findPreference("advanced_lg_gestures");
            advanced_lg_gestures.setOnPreferenceClickListener(mClickListener);
            advanced_action_panel = findPreference("advanced_action_panel");
            advanced_action_panel.setOnPreferenceClickListener(mClickListener);
            advanced_full_screen = findPreference("advanced_full_screen");
            advanced_full_screen.setOnPreferenceClickListener(mClickListener);

            // getAll is used only for containsValue, which tests whether any stored value under
            // any key equals the given string.
            Map<String, ?> keys = prefs.getAll();
            boolean systemUiToggle  =  prefs.getBoolean("systemui_toggle", false);
            boolean immersiveToggle = prefs.getBoolean("immersive_toggle", false);
            boolean showFullScreen = false;
            boolean showActionPanel;
            boolean showLgGestures;
            // Full-screen rules. Below API 19 it needs systemui_toggle plus either hide_at_boot or
            // some stored "isApp_HIDE" value. From 19 it needs immersive_toggle plus an
            // "isApp_HIDE" value. Example: API 18, systemui on, hide_at_boot off, one app set to
            // "isApp_HIDE" means it is shown.
            if(android.os.Build.VERSION.SDK_INT < 19){
                if(systemUiToggle && prefs.getBoolean("hide_at_boot", false)){
                    showFullScreen = true;
                } else if (systemUiToggle && keys.containsValue("isApp_HIDE")) {
                    showFullScreen = true;
                }
            } else {
                if(immersiveToggle && keys.containsValue("isApp_HIDE")){
                    showFullScreen = true;
                }
            }

            // The action panel appears only below API 21, and only if some value equals
            // "isApp_ACTIONS".
            if (keys.containsValue("isApp_ACTIONS") && android.os.Build.VERSION.SDK_INT < 21) {
                showActionPanel = true;
            } else {
                showActionPanel = false;
            }
            // Both checks must pass: the manufacturer string, lowercased with Locale.US so the
            // result doesn't depend on the device locale, contains "lg", and Common.isLG agrees.
            if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("lg") && Common.isLG(getActivity())) {
                showLgGestures = true;
            } else {
                showLgGestures = false;
            }
            if(!showFullScreen){
                advanced_category.removePreference(advanced_full_screen);
            }
            if(!showActionPanel){
                advanced_category.removePreference(advanced_action_panel);
            }
            if(!showLgGestures){
                advanced_category.removePreference(advanced_lg_gestures);
            }
            if(!showFullScreen && !showActionPanel && !showLgGestures){
                if(edge_category != null){
                    getPreferenceScreen().removePreference(advanced_category);
                }
            }
        }

	}

	// Restarts the UI when the theme preference changes.
	private Preference.OnPreferenceChangeListener mChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if(preference.getKey().equals("light_theme")){
				// The restart is scheduled 500 ms later, after this listener has returned true and
				// the new theme value has been stored.
				mProgressHUD = ProgressHUD.show(preference.getContext(), getString(R.string.loading_), true, true);
				mhandler.postDelayed(recreateRunnable, 500);
			}
			return true;
		}
	};

	private Runnable recreateRunnable = new Runnable() {
		
		@Override
		public void run() {
			// The fragment may be detached within the delay; the runnable then exits, leaving any
			// HUD as it is.
			if (getActivity() == null) {
				return;
			}
			if (mProgressHUD != null) {
				mProgressHUD.dismiss();
			}
			// getActivity still returns the finishing activity right after finish, so the tablet
			// branch can start SplashScreen. Phones only set MainActivity's recreate flag.
			getActivity().finish();
			if(Common.isTablet(getActivity())){
				Intent mIntent = new Intent(getActivity(), SplashScreen.class);
				startActivity(mIntent);
			} else {
				MainActivity.setShouldRecreate(true);
			}

		}
	};

	/**
	 * Returns false for every key, including ones that are not matched.
	 */
	private Preference.OnPreferenceClickListener mClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			if(preference.getKey().equals("edge_preference")){
				// The dialog gets an empty Bundle; the 1 is only its initial capacity.
				Bundle dialogArgs = new Bundle(1);
				SeekbarDialog dialogPref = SeekbarDialog.newInstance(dialogArgs);
				dialogPref.show(getFragmentManager(), "Edge Preference"); 
			} else if (preference.getKey().equals("vibration_duration")){
				pickerDialog(getActivity());
            } else if (preference.getKey().equals("advanced_lg_gestures")){
                Intent mIntent = new Intent(getActivity(), LgGesturePreference.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent);
            } else if (preference.getKey().equals("advanced_action_panel")){
                Intent mIntent = new Intent(getActivity(), ActionPanelPreference.class);
                startActivity(mIntent);
            } else if (preference.getKey().equals("advanced_full_screen")){
                // From API 19 this always opens ImmersiveSettings. Below it, FullScreenSettings
                // opens only when systemui_toggle is on; otherwise an unsupported-device message
                // is shown.
                if (android.os.Build.VERSION.SDK_INT >= 19) {
                    startActivity(new Intent(getActivity(), ImmersiveSettings.class));
                } else {
                    if(prefs.getBoolean("systemui_toggle",false)){
                        Intent mIntent = new Intent(getActivity(), FullScreenSettings.class);
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mIntent);
                    } else {
                        Common.displayMessage(getActivity(), R.string.sorry_your_device_is_not_supported_);
                    }
                }
            }
			return false;
		}
	};

	private void pickerDialog(final Context mContext) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		final Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		final View mView = inflater.inflate(R.layout.number_picker, new LinearLayout(mContext));
		NumberPicker mPicker = (NumberPicker) mView.findViewById(R.id.numberPicker1);
		mPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// The minimum stays at NumberPicker's default of 0, so steps 0–9 map to 0–90 ms on tablets
		// and 0–45 ms on phones.
		mPicker.setMaxValue(9);
		// Integer division picks the starting step. The default 20 shows as 2 on a tablet and 4 on
		// a phone; a stored 27 on a tablet truncates to 2.
		vibrationValue = prefs.getInt("vibrate_strength", 20); // Getting the shared preference.
		int displayedValue;
		if (Common.isTablet(mContext)) {
			displayedValue = vibrationValue / 10;
		} else {
			displayedValue = vibrationValue / 5;
		}

		mPicker.setValue(displayedValue);
		mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()  {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				if (Common.isTablet(mContext)) {
					vibrationValue = newVal * 10;
				} else {
					vibrationValue = newVal * 5;
				}
				// Each change plays a test vibration of the new length; step 0 calls vibrate(0).
				vibrator.vibrate(vibrationValue);
			}
		});

		builder.setTitle(R.string.vibration);
		builder.setView(mView);

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Only OK stores the value. Cancel leaves the stored strength unchanged,
						// and the field is reloaded from preferences the next time the picker
						// opens.
						editor.putInt("vibrate_strength", vibrationValue).commit();
						// A length of zero also turns vibrate feedback off; any other value turns
						// it on.
						if(vibrationValue == 0){
							editor.putBoolean("vibrate_feedback", false).commit();
						} else {
							editor.putBoolean("vibrate_feedback", true).commit();
						}
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		// Tapping outside does not close the dialog; only OK, Cancel or back do.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState); 
		if (v != null) {
			ListView lv = (ListView) v.findViewById(android.R.id.list);
			// Phones get the list's padding zeroed; tablets keep whatever padding the parent
			// layout gives.
			if(!Common.isTablet(getActivity())){
				lv.setPadding(0, 0, 0, 0); 
			}
		}
		return v;
	}
}
