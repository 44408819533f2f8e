/*
 * Builds the vibration feedback settings screen and adapts it to whether the device has a
 * vibrator. With a vibrator, the sound option is removed and forced off. Without one, the
 * vibration options are removed and forced off. Picking a vibration duration vibrates for that
 * long as a preview and also stores it as an int.
 */
package com.lornevia.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.lornevia.aiogestures.R;

public class FeedbackSettings extends CustomPreference {
	private Preference.OnPreferenceChangeListener mListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Get the selected time.
			int strength = Integer.parseInt((String) newValue);
			// Vibrate
			vibrator.vibrate(strength);
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			// Store the changes
			prefs.edit().putInt("vibrate_strength", strength).commit();
			// Returning true also lets the ListPreference save its own string value under its key.
			return true;
		}
	};

	@Override
	void findPreferenceKey() {
		Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		boolean hasVibrator = mVibrator.hasVibrator();

		ListPreference vibration_duration = (ListPreference) findPreference("vibration_duration");
		if (hasVibrator) {
			CheckBoxPreference play_sound = (CheckBoxPreference) findPreference("play_sound");
			getPreferenceScreen().removePreference(play_sound);
			if (vibration_duration != null) {
				vibration_duration.setOnPreferenceChangeListener(mListener);
			}
			// Writing false keeps the removed option from staying enabled from an earlier setting.
			editor.putBoolean("play_sound", false).commit();
		} else {
			CheckBoxPreference vibrate_feedback = (CheckBoxPreference) findPreference("vibrate_feedback");
			getPreferenceScreen().removePreference(vibrate_feedback);
			getPreferenceScreen().removePreference(vibration_duration);
			editor.putBoolean("vibrate_feedback", false).commit();
		}
	}

	@Override
	void addPreferenceScreen() {
		addPreferencesFromResource(R.xml.settings_vibration_preference);
	}
}
