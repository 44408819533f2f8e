/*
 * Builds the immersive-mode settings screen, with an on/off switch in the action bar and a
 * multi-select blacklist of apps. A shared click listener reacts to the status-bar option and to
 * both blacklist preferences by stopping ImmersiveService, calling CommonAction.enableForAll with
 * false and forcing the switch off. A click on the hide-after-home option instead asks
 * NotificationService to run its "update_dot" action. Each onResume rebuilds the blacklist entries
 * and adds or removes preferences depending on Common.hasPermission and Common.hasNavigationBar.
 */
package com.lornevia.preference;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.service.ImmersiveService;
import com.home.taskarou.service.NotificationService;
import com.lornevia.aiogestures.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ImmersiveSettings extends CustomPreference {

    /**
     * Blacklist preference; its entries and entry values are refilled by popupBlacklist21 on each
     * resume when permission is held.
     */
    private MultiSelectListPreference mMulti;
    private String[] packageNameArray;
    private String[] simpleNameArray;
    private List<String> simpleNameList;
    /**
     * Package names kept at the same index as the labels in simpleNameList, so a label and its
     * package share one position in the two parallel arrays.
     */
    private List<String> combinedPackageName;

    private CheckBoxPreference enable_immersive_blacklist;
    private CheckBoxPreference hide_after_home;
    private CheckBoxPreference immersive_statusbar;

    private PreferenceCategory immersive_category;

    /**
     * Shared by several preferences; the key decides the action, and returning true marks the
     * click as handled.
     */
    private Preference.OnPreferenceClickListener mPreferenceClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String prefKey = preference.getKey();
            // A change to any of these preferences turns immersive mode off, so the service is
            // stopped and the switch is set off without reading the current state.
            if (prefKey.equals(mMulti.getKey()) || prefKey.equals(immersive_statusbar.getKey() ) || prefKey.equals(enable_immersive_blacklist.getKey())){
                stopService(new Intent(getBaseContext(), ImmersiveService.class));
                CommonAction.enableForAll(getBaseContext(), false);
                setSwitch(true);
            } else if (prefKey.equals(hide_after_home.getKey())){
                startService(new Intent(getBaseContext(), NotificationService.class).setAction("update_dot"));
            }
            return true;
        }
    };

    /**
     * Null until onCreateOptionsMenu inflates the menu, which is why setSwitch checks it.
     */
    private Switch actionView;

    /**
     * When stop is true the switch is always shown off; otherwise it shows off while
     * Common.immersiveVisibility returns true and on while it returns false.
     */
    private void setSwitch(boolean stop){
        if (actionView!=null) {
            // The listener is removed before setChecked and added back afterwards, so setting the
            // state from code does not call hideBarDetection; only a user toggle does.
            actionView.setOnCheckedChangeListener(null);
            if (Common.immersiveVisibility(this) || stop) {
                actionView.setChecked(false);
                actionView.setText(getString(R.string.off));
            } else {
                actionView.setChecked(true);
                actionView.setText(getString(R.string.on));
            }
            actionView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        buttonView.setText(getString(R.string.on));
                    } else {
                        buttonView.setText(getString(R.string.off));
                    }
                    CommonAction.hideBarDetection(buttonView.getContext());
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one always-shown menu item whose action view is the switch layout, then syncs the
        // switch without forcing it off.
        MenuItem mItem = menu.add(0, 0, 0, "Toggle");
        mItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mItem.setActionView(R.layout.switch_layout);
        actionView = (Switch) (mItem.getActionView().findViewById(R.id.switchForActionBar));
        setSwitch(false);
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("ConstantConditions")
    @SuppressLint({"NewApi", "CutPasteId"})
    private void popupBlacklist21(){
        PackageManager pm = this.getPackageManager();

        simpleNameList = new ArrayList<>();
        combinedPackageName = new ArrayList<>();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Matches every activity that can appear in a launcher, through a MAIN intent with the
        // LAUNCHER category.
        List<ResolveInfo> pkgAppsList = this.getPackageManager().queryIntentActivities( mainIntent, 0);
        List<String> keyboardPackage = Common.getKeyboardList(this);
        List<String> launcherPackage = Common.getLauncherList(this);

        Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(pm));

        for(String packageInfo : keyboardPackage){
            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(packageInfo, 0);
            } catch (final PackageManager.NameNotFoundException e) {
                ai = null;
            }
            final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "Unknown");
            simpleNameList.add(applicationName);
            combinedPackageName.add(packageInfo);
        }

        for(String packageInfo : launcherPackage){
            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(packageInfo, 0);
            } catch (final PackageManager.NameNotFoundException e) {
                ai = null;
            }
            final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "Unknown");
            // For example, a launcher labeled Home becomes "Home (" plus the launcher string plus
            // ")", so it can be told apart in the list.
            simpleNameList.add(applicationName + " (" + getString(R.string.launcher) + ")");
            combinedPackageName.add(packageInfo);
        }

        for (ResolveInfo packageInfo : pkgAppsList) {
            String packageName = packageInfo.activityInfo.packageName;
            String simpleName = packageInfo.loadLabel(pm).toString();
            // Packages already added as keyboards or launchers are skipped, so they are not listed
            // a second time among the ordinary apps.
            if (!launcherPackage.contains(packageName) && !keyboardPackage.contains(packageName)){
                simpleNameList.add(simpleName);
                combinedPackageName.add(packageName);
            }
        }

        packageNameArray = combinedPackageName.toArray(new String[combinedPackageName.size()]);
        simpleNameArray = simpleNameList.toArray(new String[simpleNameList.size()]);
        // The selection saved before the entries change is read first and set as the default
        // value, so chosen packages stay chosen.
        Set<String> mSet = mMulti.getValues();
        mMulti.setEntries(simpleNameArray);
        mMulti.setEntryValues(packageNameArray);
        if (mSet!=null) {
            mMulti.setDefaultValue(mSet);
        }
    }

    @Override
    void findPreferenceKey() {
        immersive_category = (PreferenceCategory)findPreference("immersive_category");
        immersive_statusbar = (CheckBoxPreference)findPreference("immersive_statusbar");
        immersive_statusbar.setOnPreferenceClickListener(mPreferenceClickListener);
        hide_after_home = (CheckBoxPreference)findPreference("hide_after_home");
        mMulti = (MultiSelectListPreference)findPreference("immersive_blacklist_lollipop");
        enable_immersive_blacklist = (CheckBoxPreference)findPreference("enable_immersive_blacklist");
    }

    @Override
    void addPreferenceScreen() {
        //set immersive setting ui
            addPreferencesFromResource(R.xml.settings_immersive_preference);

            // With permission held, the immersive service is stopped as soon as the screen is
            // built.
            if (Common.hasPermission(this)){
                stopService(new Intent(this, com.home.taskarou.service.ImmersiveService.class));
            }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The blacklist is only filled when permission is held; without it the list is hidden
        // further down.
        if (Common.hasPermission(this)){
            popupBlacklist21();
        }

        if (Common.hasPermission(this)){
            immersive_category.addPreference(hide_after_home);
        }else if (hide_after_home!=null){
            immersive_category.removePreference(hide_after_home);
        }
        // Without a navigation bar the option is removed even if permission added it just above,
        // and its stored value is set to false.
        if (!Common.hasNavigationBar(this)){
            immersive_category.removePreference(hide_after_home);
            editor.putBoolean("hide_after_home", false).commit();
        }

        if (mMulti!=null)
            mMulti.setOnPreferenceClickListener(mPreferenceClickListener);
        if (enable_immersive_blacklist!=null)
            enable_immersive_blacklist.setOnPreferenceClickListener(mPreferenceClickListener);

        // With permission, the info entry shows the granted message and both blacklist preferences
        // are put back into the category; without it, both are removed.
        if (Common.hasPermission(this)){
            final Preference known_issues = (findPreference("known_issues"));
            if (Common.hasPermission(this)) {
                known_issues.setTitle(R.string.permission_granted);
                known_issues.setSummary(R.string.now_you_can);
            }
            if (hide_after_home!=null)
                hide_after_home.setOnPreferenceClickListener(mPreferenceClickListener);
            immersive_category.addPreference(enable_immersive_blacklist);
            immersive_category.addPreference(mMulti);
        }else{
            if (enable_immersive_blacklist!=null)
                immersive_category.removePreference(enable_immersive_blacklist);
            if (mMulti!=null)
                immersive_category.removePreference(mMulti);
        }


        // Syncs the switch again after the visibility of immersive mode may have changed while the
        // screen was away.
        setSwitch(false);

    }

}
