/*
 * Builds a settings screen from an XML preference resource, removes entries that don't apply to
 * the device or current state, and connects the remaining ones to two shared listeners. onCreate
 * loads the resource, opens the default SharedPreferences and one editor that is reused for every
 * write, then findPreferenceKey fills the fields and attaches listeners before initialize removes
 * entries. Clicks lead to number-picker dialogs, a seekbar dialog, a browser intent or the
 * immersive settings screen, and each choice is written through the shared editor with commit.
 * Changing the theme shows a progress HUD and posts recreateRunnable on mHandler to restart the
 * activity or flag it for recreation.
 */
package com.lornevia.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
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

import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.lornevia.aiogestures.MainActivity;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.aiogestures.R;
import com.lornevia.aiogestures.SplashScreen;
import com.lornevia.preference.ImmersiveSettings;
import com.lornevia.preference.SeekbarDialog;

import de.fennolio.android.preference.activity.PreferenceFragment;

import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends PreferenceFragment {
	private Preference long_press_duration, vibration_duration, edge_preference, privacy_policy, advanced_full_screen;
	private PreferenceCategory touch_feedback_category, edge_category;
	
	private Handler mHandler;
	private ProgressHUD mProgressHUD;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Scratch value shared by both picker dialogs: each dialog reseeds it from prefs when built,
	 * its change listener overwrites it, and OK commits it, so two pickers open together would
	 * overwrite each other's value.
	 */
	private int pickerValue;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings_personalization);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = prefs.edit();

		/* Find Preference */
		findPreferenceKey();

		initialize();
    }

	private void initialize() {
		// Without a vibrator, feedback is forced off and the duration picker is hidden, so the
		// dialog that writes vibrate_strength can't be reached.
		if (!Common.hasVibrator(getActivity())) {
			editor.putBoolean("vibrate_feedback", false).commit();
			if (vibration_duration !=null)
				touch_feedback_category.removePreference(vibration_duration);
		}

		// Edge options only matter when touch or stylus start is enabled; with both false the
		// whole category is dropped.
		if (!prefs.getBoolean("touch_startPref", false) && !prefs.getBoolean("stylus_startPref", false)) {
			if (edge_category != null)
				getPreferenceScreen().removePreference(edge_category);
		} else {
			// In this branch long_press_to_hide is hidden, and keyboard_detection gets its change
			// listener, so its change broadcast fires only when this condition held at creation.
			if (RootContext.isRootShellRunning() || prefs.getBoolean("disable_long_press", false)) {
				removePreference(edge_category, "long_press_to_hide");

				SwitchPreference keyboard_detection = (SwitchPreference) findPreference("keyboard_detection");
				keyboard_detection.setOnPreferenceChangeListener(mChangeListener);
			}
		}

		// On tablets rotation is always on: the switch is removed and its value forced to true.
		if (Common.isTablet(getActivity())) {
			// Auto rotation
			removePreference(edge_category, "auto_rotation");
			editor.putBoolean("auto_rotation", true).commit();
		}
	}

	/**
	 * Casts to SwitchPreference, so the key must name a switch; a missing key or a null category
	 * makes this a silent no-op.
	 */
	private void removePreference(PreferenceCategory category, String key) {
		SwitchPreference preference = (SwitchPreference) findPreference(key);
		if (preference != null && category != null)
			category.removePreference(preference);
	}

	private void findPreferenceKey() {
		mHandler = new Handler();

		touch_feedback_category = (PreferenceCategory) findPreference("touch_feedback_category");
		edge_category = (PreferenceCategory) findPreference("edge_category");

		edge_preference = findPreference("edge_preference");
		// These three preferences are used without a null check, unlike privacy_policy, so the XML
		// must define them.
		edge_preference.setOnPreferenceClickListener(mClickListener);

		vibration_duration = findPreference("vibration_duration");
		vibration_duration.setOnPreferenceClickListener(mClickListener);

		long_press_duration = findPreference("long_press_duration");
		long_press_duration.setOnPreferenceClickListener(mClickListener);

		privacy_policy = findPreference("privacy_policy");
		if (privacy_policy != null)
			privacy_policy.setOnPreferenceClickListener(mClickListener);

		// The two tablet checks are complementary, so a phone gets the theme listener and a tablet
		// gets the full-screen click handler, never both.
		if (!Common.isTablet(getActivity())) {
			SwitchPreference light_theme = (SwitchPreference) findPreference("light_theme");
			light_theme.setOnPreferenceChangeListener(mChangeListener);
		}

		if (Common.isTablet(getActivity())) {
			advanced_full_screen = findPreference("advanced_full_screen");
			advanced_full_screen.setOnPreferenceClickListener(mClickListener);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (v != null) {
			ListView lv = (ListView) v.findViewById(android.R.id.list);
			// Phones drop the list's padding; tablets keep the layout's own padding.
			if (!Common.isTablet(getActivity()))
				lv.setPadding(0, 0, 0, 0);
		}
		return v;
	}

	private void vibrationPicker(final Context mContext) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		final Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

		LayoutInflater inflater = LayoutInflater.from(mContext);
		View mView = inflater.inflate(R.layout.number_picker, new LinearLayout(mContext));
		NumberPicker mPicker = (NumberPicker) mView.findViewById(R.id.numberPicker1);
		mPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mPicker.setMaxValue(9);
        // Stored strength is the displayed digit times 10 on tablets or times 5 on phones; a phone
        // with the default 20 shows 20 / 5 = 4, and integer division truncates, so a stored 23
        // also shows 4.
        pickerValue = prefs.getInt("vibrate_strength", 20);

		int displayedValue;
        if (Common.isTablet(mContext))
        	displayedValue = pickerValue / 10;
        else
        	displayedValue = pickerValue / 5;
		mPicker.setValue(displayedValue);
		mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Example: choosing 6 on a phone sets pickerValue to 30 and plays a 30 ms
				// vibration as a preview of the new strength.
				if (Common.isTablet(mContext))
					pickerValue = newVal * 10;
				else
					pickerValue = newVal * 5;
				vibrator.vibrate(pickerValue);
			}
		});

		builder.setTitle(R.string.vibration);
		builder.setView(mView);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editor.putInt("vibrate_strength", pickerValue).commit();

				// A strength of 0 also serves as switching feedback off, so vibrate_feedback
				// follows the chosen value.
				if (pickerValue == 0) {
					editor.putBoolean("vibrate_feedback", false).commit();
				} else {
					editor.putBoolean("vibrate_feedback", true).commit();
				}
			}
		});

		builder.setNeutralButton(R.string.default_action, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int newValue;
				// Default writes its own value directly, ignoring pickerValue: 40 on tablets, 20
				// on phones.
				if (Common.isTablet(getActivity()))
					newValue = 40;
				else
					newValue = 20;
				editor.putInt("vibrate_strength", newValue).commit();
				editor.putBoolean("vibrate_feedback", true).commit();
			}
		});

		// Cancel leaves prefs untouched; since outside touches don't dismiss, the buttons are the
		// only way out.
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void showPrivacyPolicy() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/"));
		startActivity(intent);
	}

	private void longPressPicker(Context mContext) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		LayoutInflater inflater = LayoutInflater.from(mContext);
		View mView = inflater.inflate(R.layout.number_picker, new LinearLayout(mContext));

		// Picker indices 0 to 4 show these millisecond labels; the switch below maps each index
		// back to the same number.
		String[] displayedValues = {"300", "400", "500", "1000", "1500"};
		NumberPicker mPicker = (NumberPicker) mView.findViewById(R.id.numberPicker1);
		mPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mPicker.setMinValue(0);
		mPicker.setMaxValue(4);
		mPicker.setDisplayedValues(displayedValues);
		pickerValue = prefs.getInt("long_press_for_button", 400);
		List<String> myOptions = Arrays.asList(displayedValues);
		// The stored value is found by its text among the labels, so the default 400 selects index
		// 1.
		int index = myOptions.indexOf(Integer.toString(pickerValue));
		mPicker.setValue(index);
		mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// If the user never moves the picker, pickerValue keeps the stored value read
				// above and OK writes it back unchanged.
				switch (newVal) {
					case 0:
						pickerValue = 300;
						break;
					case 1:
						pickerValue = 400;
						break;
					case 2:
						pickerValue = 500;
						break;
					case 3:
						pickerValue = 1000;
						break;
					case 4:
						pickerValue = 1500;
						break;
				}
			}
		});

		builder.setTitle(R.string.milliseconds);
		builder.setView(mView);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editor.putInt("long_press_for_button", pickerValue).commit();
			}
		});

		builder.setNeutralButton(R.string.default_action, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editor.putInt("long_press_for_button", 400).commit();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	private Runnable recreateRunnable = new Runnable() {
        @Override
        public void run() {
        	// The runnable fires 500 ms after posting, so the fragment may already be detached; it
        	// then does nothing.
        	if (getActivity() == null)
        		return;
        	if (mProgressHUD != null)
        		mProgressHUD.dismiss();
        	// do_not_reload is committed before finishing so the restarted activity can read it.
        	editor.putBoolean("do_not_reload", true).commit();
            // finish only schedules destruction, so getActivity still returns the activity for the
            // lines that follow.
            getActivity().finish();
    		// Tablets restart through SplashScreen; phones only set a static flag on MainActivity
    		// for it to act on.
    		if (Common.isTablet(getActivity())) {
                Intent mIntent = new Intent(getActivity(), SplashScreen.class);
                startActivity(mIntent);
    		} else {
    			MainActivity.setShouldRecreate(true);
    		}
        }
    };

	private Preference.OnPreferenceChangeListener mChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			final String mKey = preference.getKey();

			if (mKey.equals("light_theme")) {
				mProgressHUD = ProgressHUD.show(preference.getContext(), getString(R.string.loading_), true);
				// The delay gives the HUD a chance to appear before the runnable tears the
				// activity down.
				mHandler.postDelayed(recreateRunnable, 500);
			} else if (mKey.equals("keyboard_detection")) {
				getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.CREATE_VIEWS"));
			}

			// Returning true lets the preference store the new value.
			return true;
		}
	};

	private Preference.OnPreferenceClickListener mClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (preference.getKey().equals("edge_preference")) {
				// The seekbar dialog gets an empty argument bundle.
				Bundle dialogArgs = new Bundle(1);

				SeekbarDialog dialogPref = SeekbarDialog.newInstance(dialogArgs);
				dialogPref.show(getFragmentManager(), "Edge Preference");
			} else if (preference.getKey().equals("vibration_duration")) {
				vibrationPicker(getActivity());
			} else if (preference.getKey().equals("long_press_duration")) {
				longPressPicker(getActivity());
			} else if (preference.getKey().equals("privacy_policy")) {
				showPrivacyPolicy();
			} else if (preference.getKey().equals("advanced_full_screen")) {
				// Immersive settings open only while the accessibility service is on; otherwise a
				// hint message is shown.
				if (Common.isAccessibilityServiceEnabled())
					startActivity(new Intent(getActivity(), ImmersiveSettings.class));
				else
					Common.displayMessage(getActivity(), R.string.hint_you_need_to_enable);
				}

			// Returning false reports the click as unhandled, so the preference's own click
			// handling still runs.
			return false;
		}
	};
}
