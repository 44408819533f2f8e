/*
 * Builds the status-bar gesture settings screen: single tap, double tap, long press at the top,
 * lockscreen tap and navbar double tap, each checked gesture leading to an action picked in
 * ActionSelection. onCreate loads the XML, drops hidden categories and wires one shared change
 * listener; onResume reads the upper-case action keys back as summaries and tints icons. Turning
 * on the master switch runs LongPressAsyncTask, which starts the service, probes for root and
 * shows or hides the root-only entries. Single tap and long press also need a root shell and
 * NookTouchButtonService, which onStop stops when the master switch or both of those gestures are
 * off.
 */
package com.lornevia.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.service.NookTouchButtonService;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.activities.BlankActivity;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.aiogestures.R;
import com.stericson.RootTools.RootTools;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class StatusBarFragment extends BasicFragment {

    private static final String TAG = "StatusBarFragment";
    /**
     * findPreferences21 fills these. navbar_double_tap can be null because onCreate may already
     * have removed its category, which makes findPreference fail to find it.
     */
    private CheckBoxPreference single_tap, double_tap, long_press_top, lockscreen_tap, navbar_double_tap;
    private Timer timer;
    /**
     * Set by the listener when single tap or long press is switched on. The next onResume consumes
     * it to show a loading HUD until the detector thread reports running.
     */
    private boolean checkIfRunning;
    private ListPreference trigger_position;
    /**
     * Key of the master switch. startStatusBarDetector and stopDetectorService read the same key
     * as a literal string, so the two must stay in step.
     */
    private static String START_PREF = "status_startPref";
    /**
     * Category that LongPressAsyncTask adds long_press_top and single_tap to, or removes them
     * from.
     */
    private PreferenceCategory basic_category;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.status_bar_tabs);
        PreferenceCategory navbar_category = (PreferenceCategory) findPreference("navbar_category");
        // On API 21 exactly, the navbar category is removed unconditionally. On other versions it
        // is removed only when the device has no navigation bar. In both removal paths,
        // navbar_double_tap is stored as false so the stored setting reads off for an entry that
        // is not shown.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
            if (!Common.hasNavigationBar(getActivity())) {
                if (navbar_category != null)
                    getPreferenceScreen().removePreference(navbar_category);
                editor.putBoolean("navbar_double_tap", false).commit();
            }
        } else {
            if (navbar_category != null)
                getPreferenceScreen().removePreference(navbar_category);
            editor.putBoolean("navbar_double_tap", false).commit();
        }
        // Must run after the removal above. Once the category is gone, navbar_double_tap comes
        // back null, and findPreferences21 checks for that.
        findPreferences21();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rerun on every resume so values stored under SINGLE_TAP and the other upper-case keys
        // since the last resume show up as summaries.
        initStatusBar21();
        changeIcon21();
        // setChecked persists the unchecked state without calling mPrefChangeListener, so no
        // teardown runs here.
        if (!Common.isAccessibilityServiceEnabled()) {
            SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
            startPref.setChecked(false);
        }
        // One-shot flag: it is cleared first, so a later resume without a new toggle takes the
        // else branch.
        if (checkIfRunning) {
            checkIfRunning = false;
            if (RootContext.isRootShellRunning()) {
                mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Wait until the detector thread is up, or the service is not running,
                        // then hide the progress dialog
                        while (NookTouchButtonService.isServiceRunning && !NookTouchButtonService.ismThreadRunning()) {
                            Common.sleepThread(1000);
                        }
                        // The extra thread keeps the HUD up for one more second after the wait
                        // loop ends.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Common.sleepThread(1000);
                                if (mProgressHUD != null)
                                    mProgressHUD.dismiss();
                            }
                        }).start();
                    }
                }).start();
            }
        } else {
            // Otherwise any HUD left by statusBarEnabled or an earlier screen is dismissed after
            // 500 ms. The timer cancels itself, so its thread ends after this single run.
            final Timer dismissTimer = new Timer();
            dismissTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mProgressHUD != null)
                        mProgressHUD.dismiss();
                    dismissTimer.cancel();
                }
            }, 500);
        }
    }

    /**
     * Runs when the master switch is turned on. It shows its own HUD, then in the background
     * launches the service, decides whether root is present, updates the visible entries on the UI
     * thread and starts the detector if a root gesture is stored on.
     */
    class LongPressAsyncTask extends AsyncTask<URL, Integer, String> {

        /**
         * Written on the worker thread and read later inside the runnable posted to the UI thread.
         */
        private boolean hasRoot;
        private ProgressHUD localProgress;

        public LongPressAsyncTask(Context mContext) {
        }

        @Override
        protected void onPreExecute() {
            localProgress = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
        }

        @Override
        protected String doInBackground(URL... urls) {
            Common.sleepThread(500);
            launchService();
            // Root counts as present if any one source says so. The checks short-circuit left to
            // right, so a stored device_has_root of true skips the live checks.
            if (prefs.getBoolean("device_has_root", false) || RootContext.isRootShellRunning() || Common.isRootAvailable() || RootTools.isRootAvailable()) {
                hasRoot = true;
            }
            Common.sleepThread(500);
            // The long-press entry, and on API 21 and later the single-tap entry, is listed only
            // when root is available or an input device name has been stored.
            // The preference list is changed on the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (hasRoot || prefs.getString("input_device_name", null) != null) {
                        basic_category.addPreference(long_press_top);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            basic_category.addPreference(single_tap);
                    } else {
                        if (long_press_top != null)
                            basic_category.removePreference(long_press_top);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && single_tap != null)
                            basic_category.removePreference(single_tap);
                    }
                }
            });
            // Reads stored values rather than the checkboxes. startStatusBarDetector also requires
            // status_startPref stored as true, and the listener writes that value only after it
            // returns true, which happens after execute() and before these sleeps end.
            boolean anyRootGestureOn = prefs.getBoolean("single_tap", false) || prefs.getBoolean("long_press_top", false);
            if (anyRootGestureOn) startStatusBarDetector();
            Common.sleepThread(500);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // localProgress is separate from the shared mProgressHUD, so this dismissal does not
            // close a HUD opened by onResume or statusBarEnabled.
            if (localProgress != null) localProgress.dismiss();
        }

    }

    @Override
    public void onStop() {
        // Runs before super.onStop and checks stored values, so a service still needed by an
        // enabled gesture keeps running when the screen is left.
        stopDetectorService();
        super.onStop();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindKM();
    }

    /**
     * Starts the service only if it is not already running and the master switch is stored on. A
     * gesture toggled while the master switch is off therefore leaves the service stopped.
     */
    private void startStatusBarDetector() {
        if (!NookTouchButtonService.isServiceRunning) {
            if (prefs.getBoolean("status_startPref", false)) {
                Intent i = new Intent(getActivity(), NookTouchButtonService.class);
                getActivity().startService(i);
            }
        }
    }

    private void stopDetectorService() {
        // Example: master on, single_tap off, long_press_top on gives noRootGestureOn false, so
        // the service is kept. The service's thread flag is cleared before the system is asked to
        // stop it.
        boolean masterSwitchOff = !prefs.getBoolean("status_startPref", false);
        boolean noRootGestureOn = (!prefs.getBoolean("single_tap", false) && !prefs.getBoolean("long_press_top", false));
        if (NookTouchButtonService.isServiceRunning && (masterSwitchOff || noRootGestureOn)) {
            NookTouchButtonService.setmThreadRunning(false);
            Intent i = new Intent(getActivity(), NookTouchButtonService.class);
            try {
                getActivity().stopService(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The drawable is loaded and colourised even when checkbox is null; the null check only skips
     * setting the icon.
     */
    private void setTintedIcon(Preference checkbox, int id) {
        int iconColor = Color.DKGRAY;
        Drawable mDrawable = BitmapUtils.colorize(getResources(), iconColor, ContextCompat.getDrawable(getActivity(), id));
        if (checkbox != null)
            checkbox.setIcon(mDrawable);
    }

    /**
     * Checking a gesture opens ActionSelection with the upper-case key, e.g. "SINGLE_TAP", as the
     * Action extra. Unchecking removes that key and key + "_intent", then clears the summary.
     * While firstLoad is true (its default), the launch is delayed one second behind a loading
     * HUD.
     */
    private void statusBarEnabled(final Preference preference, Object newValue, final String extra) {
        if ((Boolean) newValue) {
            if (prefs.getBoolean("firstLoad", true)) {
                mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
                final Timer selectionTimer = new Timer();
                selectionTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer fires on its own thread and the fragment may have detached by
                        // then, so getActivity can be null.
                        android.app.Activity activity = getActivity();
                        if (activity != null) {
                            Intent selectionIntent = new Intent(activity, ActionSelection.class);
                            selectionIntent.putExtra("Action", extra);
                            activity.startActivity(selectionIntent);
                        }
                        if (mProgressHUD != null)
                            mProgressHUD.dismiss();
                        selectionTimer.cancel();
                    }
                }, 1000);
            } else {
                Intent selectionIntent = new Intent(getActivity(), ActionSelection.class);
                selectionIntent.putExtra("Action", extra);
                startActivity(selectionIntent);
            }
        } else {
            editor.remove(extra).commit();
            editor.remove(extra + "_intent").commit();
            preference.setSummary(null);
        }
    }

    /**
     * Shared by every preference wired in findPreferences21. Returning false rejects the change,
     * so the checkbox keeps its previous state.
     */
    private Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String prefKey = preference.getKey();
            if (prefKey.equals(START_PREF)) {
                // Switching on is refused with a hint unless the accessibility service is enabled.
                // Switching off goes through startDisabled.
                if ((Boolean) newValue) {
                    if (!Common.isAccessibilityServiceEnabled()) {
                        Common.displayMessage(getActivity(), R.string.hint_you_need_to_enable);
                        return false;
                    } else {
                        new LongPressAsyncTask(getActivity()).execute();
                    }
                } else {
                    startDisabled();
                }
            } else {
                // Single tap and long press can be switched on only while a root shell is running,
                // and they start the detector first. Double tap, lockscreen tap and navbar double
                // tap go straight to statusBarEnabled.
                switch (prefKey) {
                    case "single_tap":
                        if ((Boolean) newValue) {
                            if (!RootContext.isRootShellRunning()) {
                                Common.displayMessage(getActivity(), R.string.failed_to_acquire_root_access);
                                return false;
                            }
                            startStatusBarDetector();
                        }
                        statusBarEnabled(preference, newValue, "SINGLE_TAP");
                        if ((Boolean) newValue)
                            checkIfRunning = true;
                        break;
                    case "double_tap":
                        statusBarEnabled(preference, newValue, "DOUBLE_TAP");
                        break;
                    case "long_press_top":
                        if ((Boolean) newValue) {
                            if (!RootContext.isRootShellRunning()) {
                                Common.displayMessage(getActivity(), R.string.failed_to_acquire_root_access);
                                return false;
                            }
                            startStatusBarDetector();
                            statusBarEnabled(preference, newValue, "LONG_PRESS_TOP");
                        }
                        if ((Boolean) newValue)
                            checkIfRunning = true;
                        break;
                    case "lockscreen_tap":
                        statusBarEnabled(preference, newValue, "LOCKSCREEN_TAP");
                        break;
                    case "navbar_double_tap":
                        statusBarEnabled(preference, newValue, "NAVBAR_DOUBLE_TAP");
                        break;
                    case "trigger_position":
                        Log.d(TAG, newValue.toString());
                        // Compares newValue with String literals. Any other value leaves the
                        // summary unchanged.
                        if (newValue.equals("left"))
                            preference.setSummary(getString(R.string.left_side_of));
                        else if (newValue.equals("center"))
                            preference.setSummary(getString(R.string.center_side_of));
                        else if (newValue.equals("right"))
                            preference.setSummary(getString(R.string.right_side_of));
                        break;
                }
                // Every accepted change except the master switch, trigger_position included,
                // starts BlankActivity 10 ms later from the timer thread.
                final Timer blankTimer = new Timer();
                blankTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        blankTimer.cancel();
                        startActivity(new Intent(getActivity(), BlankActivity.class));
                    }
                }, 10);
            }

            // show_animation defaults to true when it was never stored.
            if (prefs.getBoolean("show_animation", true))
                getActivity().overridePendingTransition(R.anim.show, R.anim.close);

            // Called for every accepted change, master switch included.
            Common.updateNotificationService(getActivity());
            return true;
        }
    };
    /**
     * Views are torn down and the service stopped only when the stylus, touch and hard start
     * switches are all stored off. This status switch is already turning off, so it is not
     * checked.
     */
    private void startDisabled() {
        boolean allStartSwitchesOff = !prefs.getBoolean("stylus_startPref", false)
                && !prefs.getBoolean("touch_startPref", false)
                && !prefs.getBoolean("hard_startPref", false);
        if (allStartSwitchesOff) {
            getActivity().sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
            stopService();
        }
    }

    /**
     * single_tap, double_tap and long_press_top are used without null checks, so status_bar_tabs
     * must define them. refreshSingleAndDouble runs last, after the summaries are set.
     */
    private void initStatusBar21() {
        single_tap.setSummary(prefs.getString("SINGLE_TAP", null));
        if (lockscreen_tap != null)
            lockscreen_tap.setSummary(prefs.getString("LOCKSCREEN_TAP", null));
        if (navbar_double_tap != null)
            navbar_double_tap.setSummary(prefs.getString("NAVBAR_DOUBLE_TAP", null));
        double_tap.setSummary(prefs.getString("DOUBLE_TAP", null));
        long_press_top.setSummary(prefs.getString("LONG_PRESS_TOP", null));
        refreshSingleAndDouble();
    }

    private void changeIcon21() {
        // Tinting happens only when light_theme is on; it defaults to true on tablets.
        if (prefs.getBoolean("light_theme", Common.isTablet(getActivity()))) {
            setTintedIcon(single_tap, R.drawable.single_tap);
            setTintedIcon(double_tap, R.drawable.doubleclick);
            setTintedIcon(long_press_top, R.drawable.long_press);
            setTintedIcon(lockscreen_tap, R.drawable.doubleclick);
            setTintedIcon(navbar_double_tap, R.drawable.doubleclick);
        }
    }

    private void findPreferences21() {
        SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
        startPref.setOnPreferenceChangeListener(mPrefChangeListener);

        single_tap = (CheckBoxPreference) findPreference("single_tap");
        single_tap.setOnPreferenceChangeListener(mPrefChangeListener);

        lockscreen_tap = (CheckBoxPreference) findPreference("lockscreen_tap");
        lockscreen_tap.setOnPreferenceChangeListener(mPrefChangeListener);
        // The category is removed after lockscreen_tap is looked up, so lockscreen_tap stays
        // non-null and still gets summary and icon updates while off screen.
        PreferenceCategory lockscreen_category = (PreferenceCategory) findPreference("lockscreen_category");
        if (lockscreen_category != null)
            getPreferenceScreen().removePreference(lockscreen_category);

        navbar_double_tap = (CheckBoxPreference) findPreference("navbar_double_tap");
        if (navbar_double_tap != null)
            navbar_double_tap.setOnPreferenceChangeListener(mPrefChangeListener);

        double_tap = (CheckBoxPreference) findPreference("double_tap");
        double_tap.setOnPreferenceChangeListener(mPrefChangeListener);

        basic_category = (PreferenceCategory) findPreference("basic_category");
        long_press_top = (CheckBoxPreference) findPreference("long_press_top");
        long_press_top.setOnPreferenceChangeListener(mPrefChangeListener);

        trigger_position = (ListPreference) findPreference("trigger_position");
        if (trigger_position != null) {
            trigger_position.setOnPreferenceChangeListener(mPrefChangeListener);
            // Uses the same value-to-summary mapping as the trigger_position case in the listener.
            if (trigger_position.getValue().equals("left"))
                trigger_position.setSummary(getString(R.string.left_side_of));
            else if (trigger_position.getValue().equals("center"))
                trigger_position.setSummary(getString(R.string.center_side_of));
            else if (trigger_position.getValue().equals("right"))
                trigger_position.setSummary(getString(R.string.right_side_of));
        }
    }

    /**
     * Keeps single and double tap mutually exclusive. If both are checked, both become unchecked
     * and enabled. If exactly one is checked, the other is disabled and unchecked. If neither is
     * checked, both are enabled. setChecked bypasses the change listener, so stored action strings
     * are not removed here.
     */
    private void refreshSingleAndDouble() {
        if (single_tap.isChecked() && double_tap.isChecked()) {
            single_tap.setEnabled(true);
            single_tap.setChecked(false);
            double_tap.setEnabled(true);
            double_tap.setChecked(false);
        } else if (!single_tap.isChecked() && !double_tap.isChecked()) {
            single_tap.setEnabled(true);
            double_tap.setEnabled(true);
        } else if (single_tap.isChecked()) {
            double_tap.setEnabled(false);
            double_tap.setChecked(false);
        } else if (double_tap.isChecked()) {
            single_tap.setEnabled(false);
            single_tap.setChecked(false);
        }
    }
}
