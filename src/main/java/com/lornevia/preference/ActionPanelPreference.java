/*
 * Settings screen for the floating action panel. Once the base class has loaded the XML screen, it
 * wires up the customization button and the size and position lists. Tapping customization sets
 * showPopup and reopens the panel window. onResume reopens the panel only while that flag holds,
 * and onStop clears the flag, so the panel comes back only on a resume that follows a
 * customization tap before the screen stopped. Changing either list launches BlankActivity as a
 * new task.
 */
package com.lornevia.preference;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;

import com.lornevia.activities.BlankActivity;
import com.lornevia.aiogestures.R;

import org.zennolor.notifyme.ActionPanelView;

import wei.mark.standout.StandOutWindow;

public class ActionPanelPreference extends CustomPreference {
	private boolean showPopup;
	private ListPreference panel_position, panel_size;
	private Preference button_customization;

	@Override
	protected void onResume() {
		super.onResume();
		// reopen the action panel window if customization was started
		if (showPopup) {
			// Every open panel window is closed before one is shown, so the panel is replaced
			// rather than stacked. The window id comes from uptimeMillis cast to int, giving a new
			// id on each call.
			StandOutWindow.closeAll(getBaseContext(), ActionPanelView.class);
			StandOutWindow.show(getBaseContext(), ActionPanelView.class, (int) SystemClock.uptimeMillis());
		}
		// Nothing in this class updates the list summaries after a change, so each resume sets
		// them from the current entry label.
		panel_size.setSummary(panel_size.getEntry());
		panel_position.setSummary(panel_position.getEntry());
	}

	@Override
	protected void onStop() {
		super.onStop();
		showPopup = false;
	}

	@Override
	void findPreferenceKey() {
		button_customization = findPreference("button_customization");
		button_customization.setOnPreferenceClickListener(mPrefClickListener);

		panel_size = (ListPreference) findPreference("panel_size");
		panel_size.setOnPreferenceChangeListener(onPreferenceChangeListener);

		panel_position = (ListPreference) findPreference("panel_position");
		panel_position.setOnPreferenceChangeListener(onPreferenceChangeListener);
	}

	@Override
	void addPreferenceScreen() {
		addPreferencesFromResource(R.xml.settings_action_panel);
		showPopup = false;
	}

	private Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Returning true lets the new size or position be stored. The activity is started with
			// NEW_TASK because the call goes through the base context.
			Intent openActivityIntent = new Intent(getBaseContext(), BlankActivity.class);
			openActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(openActivityIntent);
			return true;
		}
	};

	private Preference.OnPreferenceClickListener mPrefClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (preference.getKey().equals("button_customization")) {
				showPopup = true;
				StandOutWindow.closeAll(getBaseContext(), ActionPanelView.class);
				StandOutWindow.show(getBaseContext(), ActionPanelView.class, (int) SystemClock.uptimeMillis());
			}
			// Returning false leaves the click to the default preference handling as well.
			return false;
		}
	};
}
