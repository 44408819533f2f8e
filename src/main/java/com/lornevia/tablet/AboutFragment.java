/*
 * Shows the About preference screen and routes clicks on its four entries to rating, the change
 * log, a purchase flow on the hosting TabletActivity, or uninstallation. onCreate inflates the
 * XML, looks the entries up by key and attaches one shared listener. That listener tells the
 * entries apart by comparing against the stored references. onResume hides the purchase entry when
 * it cannot or need not be used.
 */
package com.lornevia.tablet;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.home.taskarou.Common;
import com.home.taskarou.receiver.AdminReceiver;
import com.lornevia.aiogestures.ChangeLogDialog;
import com.lornevia.aiogestures.R;

import de.fennolio.android.preference.activity.PreferenceFragment;
import de.fennolio.android.preference.activity.TabletActivity;

/**
 * About preferences fragment
 */
public class AboutFragment extends PreferenceFragment {

	/**
	 * Any of these stays null when the XML has no preference with that key; setListener and
	 * onResume check for that.
	 */
	private Preference rate_feedback, changelog, remove_ads, uninstall;
	
	Preference.OnPreferenceClickListener mListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (preference.equals(rate_feedback)) {
				Common.rateUsActivity(getActivity());
			} else if (preference.equals(changelog)) {
				ChangeLogDialog changeLogDialog = new ChangeLogDialog(getActivity());
				changeLogDialog.show();
			} else if (preference.equals(remove_ads)) {
				((TabletActivity)getActivity()).doPurchase(null);
			} else if (preference.equals(uninstall)) {
				deactivateManager();
			}
			// Returns false for every entry, reporting the click as not handled.
			return false;
		}
	};

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.about_preferences);
		initialize();
		setListener();
	}

	private void initialize() {
		rate_feedback = findPreference("rate_feedback");
		changelog = findPreference("changelog");
		remove_ads = findPreference("remove_ads");
		uninstall = findPreference("uninstall");
	}
	
	private void setListener() {
		if (rate_feedback!=null) rate_feedback.setOnPreferenceClickListener(mListener);
		if (changelog!=null) changelog.setOnPreferenceClickListener(mListener);
		if (remove_ads!=null) remove_ads.setOnPreferenceClickListener(mListener);
		if (uninstall!=null) uninstall.setOnPreferenceClickListener(mListener);
	}
	
	/**
	 * If the app is an active device administrator, this tap only removes that status.
	 * Uninstallation starts only when no admin is active, so a second tap is needed in that case.
	 */
	protected void deactivateManager() {
		DevicePolicyManager policyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName componentName = new ComponentName(getActivity(), AdminReceiver.class);
		if (policyManager.isAdminActive(componentName)) policyManager.removeActiveAdmin(componentName);
		else Common.appUninstallation(getActivity());
	}
	
	@Override
    public void onResume() {
        super.onResume();
        if (remove_ads!=null) {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    		// Hidden when Google Play is missing, the user already has premium, or TabletActivity
    		// flagged a problem; the check runs on every resume.
    		if (!Common.hasGooglePlay(getActivity()) || prefs.getBoolean("is_premium", false) || TabletActivity.gotProblem) getPreferenceScreen().removePreference(remove_ads);
        }
    }

}
