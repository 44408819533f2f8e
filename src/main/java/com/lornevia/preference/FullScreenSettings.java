/*
 * Settings screen for the full-screen toggle and popup notifications, with a dialog for removing
 * apps from the popup blacklist. The blacklist is a string set of package names in prefs.
 * popupBlacklist maps each package to an app label and shows a multi-choice list whose checks are
 * tracked in isChecked. The remove button then walks the arrays from the end, drops the checked
 * packages and writes the set back. A static MessageBar hints when the accessibility service is
 * off, and tapping it opens the system accessibility settings.
 */
package com.lornevia.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.home.taskarou.common.Common;
import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.simonvt.messagebar.MessageBar;

public class FullScreenSettings extends CustomPreference implements MessageBar.OnMessageClickListener {

	private CheckBoxPreference popup_notification;
	/**
	 * This field is static so messageBarBack can be called without an instance. It holds this
	 * activity's bar only between findPreferenceKey and onDestroy, and messageBarBack does nothing
	 * while it is null.
	 */
	private static MessageBar mMessageBar;
	private List<String> packageNameList, simpleNameList;
	/**
	 * These are parallel arrays: index i in packageNameArray, simpleNameArray and isChecked refers
	 * to the same blacklisted app.
	 */
	private String packageNameArray[], simpleNameArray[];
	private boolean[] isChecked;
	private Set<String> blackListStringSet;

	public FullScreenSettings() {
	}

	public void popupBlacklist() {
		// The value is null when the key was never written, and then no dialog is shown.
		blackListStringSet = prefs.getStringSet("popup_blacklist", null);
		if (blackListStringSet != null) {
			packageNameList = new ArrayList<String>(blackListStringSet);
			simpleNameList = new ArrayList<String>();
			for (int i = 0; i < blackListStringSet.size(); i++) {
				String packageName = packageNameList.get(i);

				final PackageManager pm = getApplicationContext().getPackageManager();
				ApplicationInfo ai;
				try {
					ai = pm.getApplicationInfo(packageName, 0);
				} catch (final PackageManager.NameNotFoundException e) {
					ai = null;
				}
				// Falls back to the raw package name when the package is not installed, so every
				// entry still gets a label.
				final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : packageName);
				simpleNameList.add(applicationName);
			}
			packageNameArray = packageNameList.toArray(new String[packageNameList.size()]);
			simpleNameArray = simpleNameList.toArray(new String[simpleNameList.size()]);
			// All items start unchecked. The same array is handed to the dialog and updated by
			// onChoice.
			isChecked = new boolean[packageNameList.size()];

			AlertDialog alertDialog = new AlertDialog.Builder(FullScreenSettings.this).setTitle(getString(R.string.popup_blacklist))
					.setMultiChoiceItems(simpleNameArray, isChecked, onChoice)
					.setPositiveButton(getString(R.string.remove), mListener)
					.setNegativeButton(android.R.string.cancel, null).create();
			alertDialog.show();
		}
	}

	private DialogInterface.OnMultiChoiceClickListener onChoice = new DialogInterface.OnMultiChoiceClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int position, boolean checked) {
			isChecked[position] = checked;
		}
	};

	private DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Starts at the last index. For example, three entries give i = 2, and removeLoop
			// visits 2, 1 and 0.
			int i = simpleNameArray.length - 1;
			removeLoop(i);
		}
	};

	public static void messageBarBack() {
		if (mMessageBar == null) return;
		mMessageBar.clear();
		// Clears the bar, then pauses 100 ms on the calling thread before showing the hint, with a
		// token so that a click opens the settings.
		Common.sleepThread(100);
		mMessageBar.show(AppContext.getAppContext().getString(R.string.hint_you_need_to_enable),
				AppContext.getAppContext().getString(R.string.view), 0, new Bundle());
	}

	private Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Only switching the popup on shows the hint, and only while the accessibility service
			// is off. Returning true always stores the value.
			if ((Boolean) newValue) if (!Common.isAccessibilityServiceEnabled()) messageBarBack();
			return true;
		}
	};

	@Override
	public void onMessageClick(Parcelable token) {
		// messageBarBack always passes a non-null Bundle token, so a click on its hint opens the
		// accessibility settings.
		if (token != null) {
			Intent settingsIntent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(settingsIntent);
		}
	}

	private int removeLoop(int i) {
		for (; i >= 0; i--) {
			if (isChecked[i]) {
				blackListStringSet.remove(packageNameArray[i]);
				// Runs once for each checked item, so checking several apps leads to several
				// removes and rewrites of the set.
				editor.remove("popup_blacklist").commit();
				editor.putStringSet("popup_blacklist", blackListStringSet).commit();

			}
		}
		return i;
	}

	@Override
	void findPreferenceKey() {
		popup_notification = (CheckBoxPreference) findPreference("floating_notification");
		popup_notification.setOnPreferenceChangeListener(mPrefChangeListener);
		Preference black_list = findPreference("manage_blacklist");
		black_list.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// An empty default makes a missing key show the empty-list toast instead of
				// opening the dialog.
				Set<String> set = prefs.getStringSet("popup_blacklist", new HashSet<String>());
				if (!set.isEmpty()) {
					popupBlacklist();
				} else Toast.makeText(getBaseContext(), getString(R.string.there_is_no_item_in_the_blacklist_),
						Toast.LENGTH_SHORT).show();

				return true;
			}
		});
		mMessageBar = new MessageBar(this);
		mMessageBar.setOnClickListener(this);
		// The hint also appears when the screen is created whenever the service is off, not only
		// after the toggle is switched on.
		if (!Common.isAccessibilityServiceEnabled()) messageBarBack();
	}

	@Override
	protected void onDestroy() {
		mMessageBar = null;
		super.onDestroy();
	}

	@Override
	void addPreferenceScreen() {
		addPreferencesFromResource(R.xml.settings_full_screen_toggle);
		// Each time this screen is built, toggle_hide_menu is reset to false and committed.
		editor.putBoolean("toggle_hide_menu", false).commit();
	}
}
