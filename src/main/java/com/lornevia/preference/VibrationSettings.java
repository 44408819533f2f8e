/*
 * Settings screen for the vibration duration; each newly chosen duration is previewed by vibrating
 * and copied as an int into the default preferences.
 */
package com.lornevia.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.lornevia.aiogestures.R;

public class VibrationSettings extends PreferenceActivity {
	private Preference.OnPreferenceChangeListener mListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// The new list value is parsed as milliseconds for Vibrator.vibrate; an entry value
			// that is not a number makes parseInt throw.
			int vibrateStrength = Integer.parseInt((String) newValue);
			v.vibrate(vibrateStrength);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// The int copy goes under its own key, apart from the string the ListPreference saves;
			// returning true lets that save go ahead.
			prefs.edit().putInt("vibrate_strength", vibrateStrength).commit();
			return true;
		}

	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(VibrationSettings.this);
		// The theme is set before super.onCreate so the window is built with it.
		if (prefs.getBoolean("light_theme", false) == true)
			this.setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog);
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings_vibration_preference);

		ListPreference vibration_duration = (ListPreference) findPreference("vibration_duration");

		vibration_duration.setOnPreferenceChangeListener(mListener);
		setFinishOnTouchOutside(true);
	}

}
