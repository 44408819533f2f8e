/*
 * Builds an about screen from a preference XML resource and sends taps on four entries (rate and
 * feedback, privacy policy, remove ads, uninstall) through one shared click listener. onCreate
 * inflates the resource, looks up the entries by key in initialize, and then attaches the listener
 * in setListener. onResume hides the remove-ads entry whenever the purchase conditions are not
 * met.
 */
package com.lornevia.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.home.taskarou.common.CommonAction;
import com.lornevia.aiogestures.R;

import de.fennolio.android.preference.sample.TabletActivity;

public class AboutFragment extends de.fennolio.android.preference.activity.PreferenceFragment {

    /**
     * Each field is null when the XML has no preference with that key, so setListener and onResume
     * check for null before using them.
     */
    private Preference privacy_policy, rate_feedback, remove_ads, uninstall;

    private static final String TAG = "PreferenceFragment";

    /**
     * Hands the page address to whatever app handles ACTION_VIEW for it, usually a browser.
     */
    private void showPrivacyPolicy() {
        String url = "https://sites.google.com/view/aiogestures/";
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before initialize, because findPreference only sees preferences that are
        // already added to the screen.
        addPreferencesFromResource(R.xml.about_preferences);

        initialize(getActivity());
        setListener();
    }

    private void initialize(Context context) {

        rate_feedback = findPreference("rate_feedback");
        privacy_policy = findPreference("privacy_policy");
        remove_ads = findPreference("remove_ads");
        uninstall = findPreference("uninstall");

        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    private void setListener() {
        if (rate_feedback != null)
            rate_feedback.setOnPreferenceClickListener(mListener);
        if (privacy_policy != null)
            privacy_policy.setOnPreferenceClickListener(mListener);
        if (remove_ads != null)
            remove_ads.setOnPreferenceClickListener(mListener);
        if (uninstall != null)
            uninstall.setOnPreferenceClickListener(mListener);

    }

    /**
     * Finds the clicked entry by comparing it with the four fields, then runs the matching action.
     * Returning false leaves the platform's default click handling in place.
     */
    private Preference.OnPreferenceClickListener mListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            if (preference.equals(rate_feedback))
                com.home.taskarou.common.Common.rateUsActivity(getActivity());
            else if (preference.equals(privacy_policy))
                showPrivacyPolicy();
            else if (preference.equals(remove_ads))
                ((TabletActivity) getActivity()).doPurchase(null);
            else if (preference.equals(uninstall))
                deactivateManager();

            return false;
        }
    };

    /**
     * Device admin is removed before uninstalling, because Android does not let an app uninstall
     * while it is an active device admin.
     */
    private void deactivateManager() {
        CommonAction.removeDeviceAdmin(getActivity());

        com.home.taskarou.common.Common.appUninstallation(getActivity());

    }

    @Override
    public void onResume() {
        super.onResume();

        // The entry stays only when hasGooglePlay is true, "is_premium" is false (it defaults to
        // false) and TabletActivity.gotProblem is false; in every other case it is removed from
        // the screen.
        if (remove_ads != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (com.home.taskarou.common.Common.hasGooglePlay(getActivity()) && !pref.getBoolean("is_premium", false) && !TabletActivity.gotProblem) {
            } else {
                getPreferenceScreen().removePreference(remove_ads);
            }
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, view.toString());
    }

}
