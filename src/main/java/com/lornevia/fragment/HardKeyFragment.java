/*
 * Runs a key settings screen in which each key and press kind (single or long) has a checkbox.
 * Checking a box opens ActionSelection to pick an action for that key, and unchecking it deletes
 * the stored action. The START_PREF switch starts or stops key handling through
 * NotificationService intents and startEnabled/startDisabled, and it refuses to turn on while the
 * accessibility service is off. On each resume, findPreferences hides categories based on device
 * features and stored show_ flags, binds the shared change listener, and rebuilds a category of
 * custom keys from a stored set. Several timers share the inherited mProgressHUD and dismiss it
 * from background threads.
 */
package com.lornevia.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.home.taskarou.common.RootContext;
import com.home.taskarou.service.NotificationService;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.aiogestures.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class HardKeyFragment extends BasicFragment {
    /**
     * Key of the master switch. The custom category at setDependency uses the same string to
     * follow this switch.
     */
    private static String START_PREF = "hard_startPref";
    /**
     * Stored set of custom key names, copied into custom_key_list so addPerKey can reach each one
     * by index.
     */
    private Set<String> custom_key_set;
    private List<String> custom_key_list;
    private PreferenceCategory custom_category;
    /**
     * Polling timer owned by dismissTimer. It is null whenever no poll is active.
     */
    private Timer mTimer;
    private static final String TAG = "HardKeyFragment";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.hard_keys_tab);
    }

    /**
     * Attaches the shared change listener to the checkbox with this key and shows the stored
     * action from prefs[prefAction] as its summary. For example, ("home_long", "HOME_LONG") shows
     * prefs "HOME_LONG". The five listed IDs get no summary. The cast assumes that the key belongs
     * to a CheckBoxPreference.
     */
    private void setListener(String preferenceID, String prefAction) {
        CheckBoxPreference mPreference = (CheckBoxPreference) findPreference(preferenceID);
        if (mPreference != null) {
            mPreference.setOnPreferenceChangeListener(mPrefChangeListener);
            if (!preferenceID.equals("power_single")
                    && !preferenceID.equals("power_long")
                    && !preferenceID.equals("soft_back_single")
                    && !preferenceID.equals("soft_recent_single")
                    && !preferenceID.equals("soft_home_single"))
                mPreference.setSummary(prefs.getString(prefAction, null));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so removed categories and bound listeners follow the current prefs
        // and device state.
        findPreferences();

        // Dismisses any progress HUD half a second after resume, on the timer's own thread, then
        // cancels that one-shot timer.
        final Timer myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mProgressHUD != null)
                    mProgressHUD.dismiss();
                myTimer.cancel();
            }
        }, 500);

        // While the accessibility service is off, the master switch is shown unchecked whatever
        // value is stored.
        if (!com.home.taskarou.common.Common.isAccessibilityServiceEnabled()) {
            SwitchPreference mPreference = (SwitchPreference) findPreference(START_PREF);
            mPreference.setChecked(false);
        }
    }

    /**
     * The category is rebuilt from scratch each time: any existing one is removed first. With an
     * empty set, the work stops there. Otherwise a new category is added with one checkbox per
     * key, in the set's iteration order, which is not sorted.
     */
    private void manageCustomCatagory() {
        custom_key_set = prefs.getStringSet("custom_key_set", new HashSet<String>());
        custom_category = (PreferenceCategory) findPreference("custom_category");
        if (custom_key_set.isEmpty()) {
            if (custom_category != null)
                getPreferenceScreen().removePreference(custom_category);
        } else {
            if (custom_category != null)
                getPreferenceScreen().removePreference(custom_category);
            custom_category = new PreferenceCategory(getActivity());
            custom_category.setKey("custom_category");
            custom_category.setTitle(R.string.custom_keys);
            getPreferenceScreen().addPreference(custom_category);
            // This is set after addPreference so the dependency key can be looked up in the screen
            // the category now belongs to.
            custom_category.setDependency("hard_startPref");

            custom_key_list = new ArrayList<String>(custom_key_set);
            for (int i = 0; i < custom_key_list.size(); i++) {
                addPerKey(i);
            }
        }
    }

    private void addPerKey(int i) {
        String key = custom_key_list.get(i);
        // For example, key "24" gives the title keyToString("24") followed by " (24)".
        String title = com.home.taskarou.common.Common.keyToString(key) + " (" + key + ")";

        CheckBoxPreference mBoxPreference = new CheckBoxPreference(
                getActivity());
        mBoxPreference.setKey(key);
        mBoxPreference.setTitle(title);
        mBoxPreference.setOnPreferenceChangeListener(mPrefChangeListener);
        // The summary reads key + "_SINGLE", such as "24_SINGLE", the same name that the
        // listener's final else branch passes to statusBarEnabled for custom keys.
        mBoxPreference.setSummary(prefs.getString(key + "_SINGLE", null));
        mBoxPreference.setIcon(R.drawable.zeropixel96);
        if (custom_category != null)
            custom_category.addPreference(mBoxPreference);
    }

    /**
     * Maps each preference key to the upper-case action name used in prefs. power_long and the
     * three soft_*_single keys return false, which rejects the change, so the box keeps its state
     * and nothing else runs. Any key not listed, which includes custom keys, falls through to key
     * + "_SINGLE". Only accepted changes reach the animation and the notification update at the
     * end.
     */
    private final Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference,
                                          Object newValue) {
            String pref = preference.getKey();
            if (pref.equals(START_PREF)) {
                if ((Boolean) newValue) {
                    // Turning the switch on without the accessibility service records
                    // "enable_key_once", shows a hint, and returns false so the switch stays off.
                    if (!com.home.taskarou.common.Common.isAccessibilityServiceEnabled()) {
                        editor.putBoolean("enable_key_once", true).commit();
                        com.home.taskarou.common.Common.displayMessage(getActivity(), R.string.hint_you_need_to_enable);
                        return false;
                    }
                    // need_key is sent only when NotificationService is not already asking for
                    // keys; no_key below is sent only when it is.
                    if (!NotificationService.isNeedKeys())
                        getActivity().startService(new Intent(getActivity(), NotificationService.class).setAction("need_key"));
                    startEnabled();
                } else {
                    startDisabled();
                    if (NotificationService.isNeedKeys())
                        getActivity().startService(new Intent(getActivity(), NotificationService.class).setAction("no_key"));
                }
            }
            else if (pref.equals("home_single"))
                statusBarEnabled(preference, newValue, "HOME_SINGLE");
            else if (pref.equals("home_long"))
                statusBarEnabled(preference, newValue, "HOME_LONG");
            else if (pref.equals("recents_single"))
                statusBarEnabled(preference, newValue, "RECENTS_SINGLE");
            else if (pref.equals("recents_long"))
                statusBarEnabled(preference, newValue, "RECENTS_LONG");
            else if (pref.equals("menu_single"))
                statusBarEnabled(preference, newValue, "MENU_SINGLE");
            else if (pref.equals("menu_long"))
                statusBarEnabled(preference, newValue, "MENU_LONG");
            else if (pref.equals("back_single"))
                statusBarEnabled(preference, newValue, "BACK_SINGLE");
            else if (pref.equals("back_long"))
                statusBarEnabled(preference, newValue, "BACK_LONG");
            else if (pref.equals("up_single"))
                statusBarEnabled(preference, newValue, "UP_SINGLE");
            else if (pref.equals("up_long"))
                statusBarEnabled(preference, newValue, "UP_LONG");
            else if (pref.equals("down_single"))
                statusBarEnabled(preference, newValue, "DOWN_SINGLE");
            else if (pref.equals("down_long"))
                statusBarEnabled(preference, newValue, "DOWN_LONG");
            else if (pref.equals("bright_up_single"))
                statusBarEnabled(preference, newValue, "BRIGHT_UP_SINGLE");
            else if (pref.equals("bright_up_long"))
                statusBarEnabled(preference, newValue, "BRIGHT_UP_LONG");
            else if (pref.equals("bright_down_single"))
                statusBarEnabled(preference, newValue, "BRIGHT_DOWN_SINGLE");
            else if (pref.equals("bright_down_long"))
                statusBarEnabled(preference, newValue, "BRIGHT_DOWN_LONG");
            else if (pref.equals("camera_single"))
                statusBarEnabled(preference, newValue, "CAMERA_SINGLE");
            else if (pref.equals("camera_long"))
                statusBarEnabled(preference, newValue, "CAMERA_LONG");
            else if (pref.equals("search_single"))
                statusBarEnabled(preference, newValue, "SEARCH_SINGLE");
            else if (pref.equals("search_long"))
                statusBarEnabled(preference, newValue, "SEARCH_LONG");
            else if (pref.equals("call_single"))
                statusBarEnabled(preference, newValue, "CALL_SINGLE");
            else if (pref.equals("call_long"))
                statusBarEnabled(preference, newValue, "CALL_LONG");
            else if (pref.equals("power_long")) {
                return false;
            }

            else if (pref.equals("soft_back_single")) {
                return false;
            }
            else if (pref.equals("soft_back_long"))
                statusBarEnabled(preference, newValue, "SOFT_BACK_LONG");
            else if (pref.equals("soft_recent_single")) {
                return false;
            }
            else if (pref.equals("soft_recent_long"))
                statusBarEnabled(preference, newValue, "SOFT_RECENT_LONG");
            else if (pref.equals("soft_home_single")) {
                return false;
            } else if (pref.equals("soft_home_long")) {
                // On top of the usual handling, this flag is passed to RootContext when checked
                // and reset to 0 when unchecked.
                statusBarEnabled(preference, newValue, "SOFT_HOME_LONG");
                // 33554432 is the search disable flag
                if ((Boolean) newValue)
                    RootContext.setDisabled(getActivity(), 33554432);
                else
                    RootContext.setDisabled(getActivity(), 0);
            } else
                statusBarEnabled(preference, newValue, preference.getKey() + "_SINGLE");

            // "show_animation" defaults to true when it was never stored.
            if (prefs.getBoolean("show_animation", true))
                getActivity().overridePendingTransition(R.anim.show, R.anim.close);
            com.home.taskarou.common.Common.updateNotificationService(getActivity());
            return true;
        }
    };

    /**
     * When checked, opens ActionSelection with extra "Action" set to the action name. While
     * "firstLoad" is true (its default), a loading HUD is shown and the launch waits 1000 ms on a
     * timer thread. When unchecked, removes both extra and extra + "_intent" from prefs and clears
     * the summary. For example, unchecking home_long removes "HOME_LONG" and "HOME_LONG_intent".
     */
    private void statusBarEnabled(final Preference preference, Object newValue, final String extra) {
        if ((Boolean) newValue) {

            if (prefs.getBoolean("firstLoad", true)) {
                mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
                final Timer mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // By the time the timer fires, the fragment may be detached and
                        // getActivity may return null. The launch is then skipped, but the HUD is
                        // still dismissed.
                        android.app.Activity activity = getActivity();
                        if (activity != null) {
                            Intent mIntent = new Intent(activity, ActionSelection.class);
                            mIntent.putExtra("Action", extra);
                            activity.startActivity(mIntent);
                        }
                        if (mProgressHUD != null)
                            mProgressHUD.dismiss();
                        mTimer.cancel();
                    }
                }, 1000);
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

    private void startDisabled() {
        // The service and views are torn down only when the stylus, touch and status switches are
        // all off too, since they rely on the same service.
        if (!prefs.getBoolean("stylus_startPref", false)
                && !prefs.getBoolean("touch_startPref", false)
                && !prefs.getBoolean("status_startPref", false)) {
            getActivity().sendBroadcast(
                    new Intent(
                            "com.lornevia.aiogestures.DESTROY_VIEWS"));
            stopService();
        }
        if (custom_category != null)
            custom_category.setEnabled(false);
            // This runs whether or not custom_category exists, and only while a root shell is
            // running.
            if (RootContext.isRootShellRunning())
                RootContext.setDisabled(getActivity(), 0);
    }

    /**
     * Shows a loading HUD, starts the service 500 ms later on a timer thread, and enables the
     * custom category. It then relies on dismissTimer's polling to close the HUD once the service
     * is running.
     */
    private void startEnabled() {
        mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
        final Timer mNewTimer = new Timer();
        mNewTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                launchService();
                mNewTimer.cancel();
            }
        }, 500);

        if (custom_category != null)
            custom_category.setEnabled(true);
        dismissTimer();
        // 33554432 is the search disable flag
        if (com.home.taskarou.common.Common.shouldDisableSearch(getActivity(), true))
            RootContext.setDisabled(getActivity(), 33554432);
    }

    /**
     * Starting after 1000 ms and repeating every 1000 ms, checks whether TaskarouService is
     * running. When it is, the timer is cancelled and cleared, and the HUD is dismissed one second
     * later on a new thread. If a poll is already active, the new task goes onto the same timer.
     * The method is synchronized so that two calls cannot each create a timer.
     */
    private synchronized void dismissTimer() {
        if (mTimer == null)
            mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (TaskarouService.isServiceRunning()) {
                    // Uses the same monitor as dismissTimer, so cancelling and clearing mTimer
                    // cannot interleave with a new schedule.
                    synchronized (HardKeyFragment.this) {
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer = null;
                        }
                    }
                    Thread mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            com.home.taskarou.common.Common.sleepThread(1000);
                            if (mProgressHUD != null)
                                mProgressHUD.dismiss();
                        }
                    });
                    mThread.start();
                }
            }
        }, 1000, 1000);
    }

    private void findPreferences() {
        SwitchPreference mPreference = (SwitchPreference) findPreference(START_PREF);
        mPreference.setOnPreferenceChangeListener(mPrefChangeListener);

        boolean hasNavBar = com.home.taskarou.common.Common.hasNavigationBar(getActivity());
        // These key checks only matter on devices without a navigation bar, where recents and menu
        // categories default to visible when the key exists.
        boolean hasRecent = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH);
        boolean hasMenu = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU);

        removeCategory("show_home", "home_category", !hasNavBar);
        removeCategory("show_back", "back_category", !hasNavBar);
        removeCategory("show_recents", "recents_category", !hasNavBar && hasRecent);
        removeCategory("show_menu", "menu_category", !hasNavBar && hasMenu);
        removeCategory("show_up", "up_category", hasNavBar);
        removeCategory("show_down", "down_category", hasNavBar);
        removeCategory("show_camera", "camera_category", false);
        removeCategory("show_search", "search_category", false);
        removeCategory("show_call", "call_category", false);
        removeCategory("show_power", "power_category", false);

        removeCategory("show_soft_back", "soft_back_category", false);

        removeCategory("show_bright_up", "bright_up_category", false);
        removeCategory("show_bright_down", "bright_down_category", false);
        if (RootContext.isRootShellRunning() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
            removeCategory("show_soft_home", "soft_home_category", false);
        else {
            removeCategory("show_soft_home", "soft_home_category", false);
        }
        if (RootContext.isRootShellRunning())
            removeCategory("show_soft_recent", "soft_recent_category", false);
        else {
            // Without a root shell, show_soft_recent is forced to false and committed, so the next
            // call always removes the soft recent category.
            editor.putBoolean("show_soft_recent", false).commit();
            removeCategory("show_soft_recent", "soft_recent_category", false);
        }

            // Preferences inside categories removed above can no longer be found, so setListener
            // skips them through its null check.
            setListener("home_single", "HOME_SINGLE");
            setListener("home_long", "HOME_LONG");
            setListener("recents_single", "RECENTS_SINGLE");
            setListener("recents_long", "RECENTS_LONG");
            setListener("back_single", "BACK_SINGLE");
            setListener("back_long", "BACK_LONG");
            setListener("menu_single", "MENU_SINGLE");
            setListener("menu_long", "MENU_LONG");
            setListener("up_single", "UP_SINGLE");
            setListener("up_long", "UP_LONG");
            setListener("down_single", "DOWN_SINGLE");
            setListener("down_long", "DOWN_LONG");

            setListener("bright_up_single", "BRIGHT_UP_SINGLE");
            setListener("bright_up_long", "BRIGHT_UP_LONG");
            setListener("bright_down_single", "BRIGHT_DOWN_SINGLE");
            setListener("bright_down_long", "BRIGHT_DOWN_LONG");

            setListener("camera_single", "CAMERA_SINGLE");
            setListener("camera_long", "CAMERA_LONG");
            setListener("search_single", "SEARCH_SINGLE");
            setListener("search_long", "SEARCH_LONG");
            setListener("call_single", "CALL_SINGLE");
            setListener("call_long", "CALL_LONG");
            setListener("power_single", "POWER_SINGLE");
            setListener("power_long", "POWER_LONG");
            setListener("soft_home_single", "SOFT_HOME_SINGLE");
            setListener("soft_home_long", "SOFT_HOME_LONG");
            setListener("soft_back_single", "SOFT_BACK_SINGLE");
            setListener("soft_back_long", "SOFT_BACK_LONG");
            setListener("soft_recent_single", "SOFT_RECENT_SINGLE");
            setListener("soft_recent_long", "SOFT_RECENT_LONG");
        // Runs last, so the rebuilt custom category is appended after all fixed categories.
        manageCustomCatagory();
    }

    /**
     * Removes the category when prefs[key] is false, with b as the default when the key was never
     * stored. For example, on a device with a navigation bar and no stored "show_home", b is
     * false, so home_category is removed, while up_category gets b = true and stays.
     */
    private void removeCategory(String key, String categoryName, boolean b) {
        if (!prefs.getBoolean(key, b)) {
            PreferenceCategory category = (PreferenceCategory) findPreference(categoryName);
            if (category != null)
                getPreferenceScreen().removePreference(category);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindKM();
        // Stops any active service poll so it does not keep running after the fragment is
        // destroyed.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
