/*
 * Runs a settings screen for status-bar tap gestures and keeps its checkboxes, the stored action
 * keys and a background service in step with what the user toggles. onCreate loads the XML and
 * picks a lookup path by SDK level: from 21 up only the single_tap and double_tap rows are wired.
 * onResume then runs the matching init and icon pair and clears any progress HUD. One change
 * listener serves every wired preference: the start toggle starts or stops the service, tap boxes
 * open an action picker or erase stored actions, and the swipe list writes a boolean and messages
 * the service.
 */
package com.lornevia.tablet;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;

import com.home.taskarou.Common;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.activities.BlankActivity;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.aiogestures.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class StatusBarFragment extends BasicFragment {
    /**
     * Set by the listener when a combo checkbox toggles and read by initStatusBar to decide
     * whether the tap rows are added back; they are not saved, so a new fragment starts with both
     * false.
     */
    boolean showSingle, showDouble;

    /**
     * Returning false rejects the change, so the preference keeps its old value; every other path
     * accepts it.
     */
    private Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            // Enabling is refused with a hint while the accessibility service is off, so the
            // toggle stays off until the user grants it.
            if (key.equals(START_PREF)) {
                if ((Boolean) newValue) {
                    if (!Common.isAccessibilityServiceEnabled()) {
                        Common.displayMessage(getActivity(), R.string.hint_you_need_to_enable);
                        return false;
                    }
                    startEnabled();
                } else startDisabled();
            } else {
                if (key.equals("single_tap")) {
                    statusBarEnabled(preference, newValue, "SINGLE_TAP");
                } else if (key.equals("double_tap")) {
                    statusBarEnabled(preference, newValue, "DOUBLE_TAP");
                } else if (key.equals("swipe_status_bar_list")) {
                    // Value "1" stores swipe_status_bar as true and any other value stores false;
                    // the service then gets the "persistentView" action, and this branch returns
                    // before the animation and notification refresh below.
                    if (newValue.toString().equals("1")) {
                        editor.putBoolean("swipe_status_bar", true).commit();
                    } else {
                        editor.putBoolean("swipe_status_bar", false).commit();
                    }
                    getActivity().startService(new Intent(getActivity(), TaskarouService.class).setAction("persistentView"));
                    return true;
                } else if (key.equals("single_tap_checkbox")) {
                    // Checking the single-tap combo unchecks and locks the double-tap combo, so at
                    // most one of the two is active; the hint appears unless the lowercased
                    // Build.MODEL contains "nexus".
                    if ((Boolean) newValue) {
                        double_tap_checkbox.setChecked(false);
                        double_tap_checkbox.setEnabled(false);
                        showSingle = true;
                        showDouble = false;
                        if (!(Build.MODEL.toLowerCase(Locale.US).contains("nexus"))) Common.displayMessage(getActivity(), R.string.hint_for_single_tap_right);
                    } else {
                        // Unchecking clears both single-tap rows and deletes their stored actions
                        // together with the matching "_intent" entries, so nothing stale stays
                        // bound.
                        double_tap_checkbox.setEnabled(true);
                        single_tap.setChecked(false);
                        single_tap_right.setChecked(false);
                        editor.remove("SINGLE_TAP").commit();
                        editor.remove("SINGLE_TAP_intent").commit();
                        editor.remove("SINGLE_TAP_RIGHT").commit();
                        editor.remove("SINGLE_TAP_RIGHT_intent").commit();
                        showSingle = false;
                        showDouble = false;
                    }
                } else if (key.equals("double_tap_checkbox")) {
                    // Mirror of the single-tap combo branch with the roles swapped.
                    if ((Boolean) newValue) {
                        single_tap_checkbox.setChecked(false);
                        single_tap_checkbox.setEnabled(false);
                        showSingle = false;
                        showDouble = true;
                    } else {
                        single_tap_checkbox.setEnabled(true);
                        double_tap.setChecked(false);
                        double_tap_right.setChecked(false);
                        editor.remove("DOUBLE_TAP").commit();
                        editor.remove("DOUBLE_TAP_intent").commit();
                        editor.remove("DOUBLE_TAP_RIGHT").commit();
                        editor.remove("DOUBLE_TAP_RIGHT_intent").commit();
                        showSingle = false;
                        showDouble = false;
                    }
                } else if (key.equals("single_tap_right")) {
                    statusBarEnabled(preference, newValue, "SINGLE_TAP_RIGHT");
                } else if (key.equals("double_tap_right")) {
                    statusBarEnabled(preference, newValue, "DOUBLE_TAP_RIGHT");
                }
                // For every key except the start toggle and the swipe list, BlankActivity is
                // opened about 10 ms later; the timer cancels itself inside run so its thread
                // ends, and the start call is made from that timer thread.
                final Timer mTapTimer = new Timer();
                mTapTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mTapTimer.cancel();
                        startActivity(new Intent(getActivity(), BlankActivity.class));
                    }
                }, 10);
            }
            // The custom transition applies unless show_animation has been set to false; the
            // default is true.
            if (prefs.getBoolean("show_animation", true)) {
                getActivity().overridePendingTransition(wei.mark.standout.R.anim.show, R.anim.close);
            }
            Common.updateNotificationService(getActivity());
            return true;
        }
    };

    /**
     * Key of the master start preference; it is public static and not final.
     */
    public static String START_PREF = "status_startPref";
    private PreferenceCategory status_bar_category, basic_category, combo_category;
    private CheckBoxPreference single_tap_checkbox, single_tap, single_tap_right, double_tap_checkbox, double_tap, double_tap_right;
    private ListPreference swipe_status_bar_list;

    /**
     * The XML must define every key that the lookup methods cast and bind, because a missing key
     * makes those calls throw.
     */
    @SuppressWarnings("deprecation")
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.status_bar_tabs);
        if (Build.VERSION.SDK_INT >= 21) findPreferences21();
        else findPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The init runs on every resume rather than once, so summaries pick up actions chosen in
        // ActionSelection while this screen was paused.
        if (Build.VERSION.SDK_INT >= 21) {
            initStatusBar21();
            changeIcon21();
        } else {
            initStatusBar();
            changeIcon();
        }
        dismissProgress();
    }

    /**
     * unbindKM is released when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy(); 
        unbindKM();
    }

    /**
     * The HUD is dismissed at once and again 500 ms later from a timer thread, to cover a HUD that
     * statusBarEnabled shows just before the picker opens.
     */
    private void dismissProgress() {
        if (mProgressHUD != null) mProgressHUD.dismiss();
        final Timer mDismissTimer = new Timer();
        mDismissTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mDismissTimer.cancel();
                if (mProgressHUD != null) mProgressHUD.dismiss();
            }
        }, 500);
    }
	
	/**
	 * Tinting applies only under light_theme; otherwise the icons from the XML stay as they are.
	 */
	private void changeIcon() {
        if (prefs.getBoolean("light_theme", false)) {
            setTintedIcon(single_tap_checkbox, R.drawable.single_tap);
            setTintedIcon(double_tap_checkbox, R.drawable.doubleclick);
            setTintedIcon(swipe_status_bar_list, R.drawable.ic_perm_group_status_bar);
        }
    }
	
	/**
	 * The drawable is loaded and colorized dark gray before the null check, so a missing
	 * preference still costs the resource load and is then skipped.
	 */
	private void setTintedIcon(Preference mCheckBoxPreference, int id) {
        Drawable mDrawable = BitmapUtils.colorize(getResources(), Color.DKGRAY, getResources().getDrawable(id));
        if (mCheckBoxPreference != null) mCheckBoxPreference.setIcon(mDrawable);
    }
	
	/**
	 * extra is the prefs key the picker writes, for example "SINGLE_TAP". Checking opens
	 * ActionSelection with "Action"=extra. Unchecking removes "SINGLE_TAP" and "SINGLE_TAP_intent"
	 * and clears the summary. While firstLoad is true, a loading HUD is shown and dismissed after
	 * 500 ms.
	 */
	private void statusBarEnabled(Preference preference, Object newValue, String extra) {
        if ((Boolean) newValue) {
            if (prefs.getBoolean("firstLoad", true)) {
                mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true, true);
                Intent mIntent = new Intent(getActivity(), ActionSelection.class);
                mIntent.putExtra("Action", extra);
                startActivity(mIntent);
                final Timer mHudTimer = new Timer();
                mHudTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHudTimer.cancel();
                        if (mProgressHUD != null) mProgressHUD.dismiss();
                    }
                }, 500);
            } else {
                Intent mIntent = new Intent(getActivity(), ActionSelection.class);
                mIntent.putExtra("Action", extra);
                startActivity(mIntent);
            }
        } else {
            editor.remove(extra).commit();
            editor.remove(extra + "_intent").commit();
            preference.setSummary(null);
        }
    }
	
	/**
	 * Views and the service are torn down only if the stylus, touch and hard start preferences are
	 * all false, so turning this screen off leaves the service running while another gesture mode
	 * still needs it.
	 */
	private void startDisabled() {
        if (!prefs.getBoolean("stylus_startPref", false) && !prefs.getBoolean("touch_startPref", false) && !prefs.getBoolean("hard_startPref", false)) {
            getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
            stopService();
        }
    }
	
	/**
	 * The service is launched after a 500 ms delay on a timer thread, and then the local loading
	 * HUD shown here is dismissed.
	 */
	private void startEnabled() {
        final ProgressHUD localProgress = ProgressHUD.show(getActivity(), getString(R.string.loading_), true, true);
        final Timer mStartTimer = new Timer();
        mStartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mStartTimer.cancel();
                launchService(); 
                if (localProgress != null) localProgress.dismiss();
            }
        }, 500);
    }
	
	/**
	 * Runs only below SDK 21. The first branch, for tablets on SDK 18 or 19, shows or hides the
	 * tap rows from showSingle, showDouble and the combo checkbox states, then fills every summary
	 * with its stored action. All other cases take the else branch.
	 */
	private void initStatusBar() {
        if (Common.isTablet(getActivity()) && (Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 20)) {
            if (showSingle) {
                basic_category.addPreference(single_tap);
                basic_category.addPreference(single_tap_right);
            } else if (single_tap_checkbox.isChecked()) {
                double_tap_checkbox.setEnabled(false);
            } else {
                if (single_tap != null) basic_category.removePreference(single_tap);
                if (single_tap_right != null) basic_category.removePreference(single_tap_right);
            }
            if (showDouble) {
                if (double_tap_checkbox.isChecked()) {
                    combo_category.addPreference(double_tap);
                    combo_category.addPreference(double_tap_right);
                }
            } else if (!double_tap_checkbox.isChecked()) {
                if (double_tap != null) combo_category.removePreference(double_tap);
                if (double_tap_right != null) combo_category.removePreference(double_tap_right);
            } else {
                single_tap_checkbox.setEnabled(false);
            }
            single_tap.setSummary(prefs.getString("SINGLE_TAP", null));
            single_tap_right.setSummary(prefs.getString("SINGLE_TAP_RIGHT", null));
            double_tap.setSummary(prefs.getString("DOUBLE_TAP", null));
            double_tap_right.setSummary(prefs.getString("DOUBLE_TAP_RIGHT", null));
        } else {
            // Outside that tablet range, the right-side single tap and its stored action are
            // dropped and single_tap becomes a plain row with its own title and icon.
            editor.remove("SINGLE_TAP_RIGHT").commit();
            editor.remove("SINGLE_TAP_RIGHT_intent").commit();
            basic_category.removePreference(single_tap_checkbox);
            basic_category.removePreference(single_tap_right);
            single_tap.setSummary(prefs.getString("SINGLE_TAP", null));
            single_tap.setTitle(R.string.single_tap);
            if (prefs.getBoolean("light_theme", false)) {
                setTintedIcon(single_tap, R.drawable.single_tap);
            } else single_tap.setIcon(R.drawable.single_tap);
            double_tap.setSummary(prefs.getString("DOUBLE_TAP", null));
            double_tap_right.setSummary(prefs.getString("DOUBLE_TAP_RIGHT", null));
            if (showDouble) {
                if (double_tap_checkbox.isChecked()) {
                    combo_category.addPreference(double_tap);
                    combo_category.addPreference(double_tap_right);
                    single_tap.setEnabled(false);
                }
            } else {
                if (!double_tap_checkbox.isChecked()) {
                    if (double_tap != null) combo_category.removePreference(double_tap);
                    if (double_tap_right != null) combo_category.removePreference(double_tap_right);
                } else {
                    single_tap_checkbox.setEnabled(false);
                }
                single_tap_checkbox.setEnabled(false);
            }
            // Mutual exclusion: a checked single_tap locks the double-tap combo, and a checked
            // double-tap combo locks single_tap, so both cannot be turned on together.
            if (single_tap.isChecked()) double_tap_checkbox.setEnabled(false);
            else double_tap_checkbox.setEnabled(true);
            if (double_tap_checkbox.isChecked()) single_tap.setEnabled(false);
            else single_tap.setEnabled(true);
            if (!double_tap_checkbox.isChecked()) single_tap.setEnabled(true);
        }
        // From SDK 19 the whole swipe category is removed from the screen; below that, the swipe
        // list keeps the shared listener.
        if (Build.VERSION.SDK_INT >= 19) {
            if (swipe_status_bar_list != null) getPreferenceScreen().removePreference(status_bar_category);
        } else if (swipe_status_bar_list != null) swipe_status_bar_list.setOnPreferenceChangeListener(mPrefChangeListener);
    }
	
	@SuppressWarnings("deprecation")
	private void findPreferences() {
        // On a tablet the start preference is cast to CheckBoxPreference, otherwise to
        // SwitchPreference, so its XML type must match this choice or the cast throws.
        if ((Build.VERSION.SDK_INT < 21) && Common.isTablet(getActivity())) {
            CheckBoxPreference startPref = (CheckBoxPreference) findPreference(START_PREF);
            startPref.setOnPreferenceChangeListener(mPrefChangeListener);
        } else {
            SwitchPreference mSwitchPreference = (SwitchPreference) findPreference(START_PREF);
            mSwitchPreference.setOnPreferenceChangeListener(mPrefChangeListener);
        }
        single_tap_checkbox = (CheckBoxPreference) findPreference("single_tap_checkbox");
        single_tap = (CheckBoxPreference) findPreference("single_tap");
        single_tap_right = (CheckBoxPreference) findPreference("single_tap_right");
        double_tap_checkbox = (CheckBoxPreference) findPreference("double_tap_checkbox");
        double_tap = (CheckBoxPreference) findPreference("double_tap");
        double_tap_right = (CheckBoxPreference) findPreference("double_tap_right");
        single_tap_checkbox.setOnPreferenceChangeListener(mPrefChangeListener);
        single_tap.setOnPreferenceChangeListener(mPrefChangeListener);
        single_tap_right.setOnPreferenceChangeListener(mPrefChangeListener);
        double_tap_checkbox.setOnPreferenceChangeListener(mPrefChangeListener);
        double_tap.setOnPreferenceChangeListener(mPrefChangeListener);
        double_tap_right.setOnPreferenceChangeListener(mPrefChangeListener);
        status_bar_category = (PreferenceCategory) findPreference("status_bar_category");
        basic_category = (PreferenceCategory) findPreference("basic_category");
        combo_category = (PreferenceCategory) findPreference("combo_category");
        swipe_status_bar_list = (ListPreference) findPreference("swipe_status_bar_list");
        swipe_status_bar_list.setOnPreferenceChangeListener(mPrefChangeListener);
    }
	
	@SuppressWarnings("deprecation")
    private void changeIcon21() {
        if (prefs.getBoolean("light_theme", false)) {
            setTintedIcon(single_tap, R.drawable.single_tap);
            setTintedIcon(double_tap, R.drawable.doubleclick);
            setTintedIcon(swipe_status_bar_list, R.drawable.ic_perm_group_status_bar);
        }
    }
	
	@SuppressWarnings("deprecation")
	private void initStatusBar21() {
        single_tap.setSummary(prefs.getString("SINGLE_TAP", null));
        single_tap.setTitle(R.string.single_tap);
        if (prefs.getBoolean("light_theme", false)) {
            setTintedIcon(single_tap, R.drawable.single_tap);
        } else single_tap.setIcon(R.drawable.single_tap);
        double_tap.setSummary(prefs.getString("DOUBLE_TAP", null));
        if (Build.VERSION.SDK_INT >= 19) {
            if (swipe_status_bar_list != null) getPreferenceScreen().removePreference(status_bar_category);
        } else if (swipe_status_bar_list != null) swipe_status_bar_list.setOnPreferenceChangeListener(mPrefChangeListener);
        if (Build.VERSION.SDK_INT >= 21 && basic_category != null) basic_category.removePreference(single_tap);
        refreshSingleAndDouble();
    }
	
	@SuppressWarnings("deprecation")
	private void findPreferences21() {
        if ((Build.VERSION.SDK_INT < 21) && Common.isTablet(getActivity())) {
            CheckBoxPreference startPref = (CheckBoxPreference) findPreference(START_PREF);
            startPref.setOnPreferenceChangeListener(mPrefChangeListener);
        } else {
            SwitchPreference mSwitchPreference = (SwitchPreference) findPreference(START_PREF);
            mSwitchPreference.setOnPreferenceChangeListener(mPrefChangeListener);
        }
        single_tap = (CheckBoxPreference) findPreference("single_tap");
        double_tap = (CheckBoxPreference) findPreference("double_tap");
        single_tap.setOnPreferenceChangeListener(mPrefChangeListener);
        double_tap.setOnPreferenceChangeListener(mPrefChangeListener);
        status_bar_category = (PreferenceCategory) findPreference("status_bar_category");
        basic_category = (PreferenceCategory) findPreference("basic_category");
        swipe_status_bar_list = (ListPreference) findPreference("swipe_status_bar_list");
        swipe_status_bar_list.setOnPreferenceChangeListener(mPrefChangeListener);
    }
	
	/**
	 * Both checked resets both to unchecked and enabled. One checked disables and unchecks the
	 * other, for example single on leaves double off and locked. Neither checked enables both.
	 * Calling setChecked here does not run the change listener, so stored action keys are left in
	 * place.
	 */
	private void refreshSingleAndDouble() {
    	if (single_tap.isChecked() && double_tap.isChecked()) {
    		single_tap.setEnabled(true);
            single_tap.setChecked(false);
            double_tap.setEnabled(true);
            double_tap.setChecked(false);
        } else if (single_tap.isChecked() || double_tap.isChecked()) {
        	if (single_tap.isChecked()) {
        		double_tap.setEnabled(false);
                double_tap.setChecked(false);
            } else if (double_tap.isChecked()) {
            	single_tap.setEnabled(false);
                single_tap.setChecked(false);
            }
        } else {
        	single_tap.setEnabled(true);
            double_tap.setEnabled(true);
        }
    }
	
}
