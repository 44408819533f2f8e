/*
 * Brings the app's default SharedPreferences up to date each time it is constructed, through four
 * steps the constructor runs in a fixed order. oldToNew runs one-time migrations, each gated by a
 * flag key that reads as true until the block writes it false. longTerm resets session values and
 * disables inputs when the accessibility service is off. checkSize records the device model for
 * large screens, and checkInput writes a summary of the enabled inputs. Because longTerm may clear
 * status_startPref and hard_startPref before checkInput reads them, the summary reflects the
 * cleared values. Every write is committed at once through one shared editor.
 */
package com.home.taskarou;

import com.home.taskarou.common.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.lornevia.aiogestures.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Migrates and initializes stored preferences.
 */
public class CommonForPreference {

    /**
     * Obtained once in the constructor and reused by every step. Each put is followed by commit,
     * so later reads through prefs already see it.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    public CommonForPreference(Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        // The order matters: the v3_0 migration can turn on stylus_startPref, which longTerm then
        // reads for has_hover, and longTerm's changes feed checkInput.
        oldToNew(context);
        longTerm(context);
        checkSize(context);
        checkInput(context);
    }

    private void oldToNew(Context context) {
        // First-install setup. It seeds edge and bottom-section actions and picks a panel size,
        // using extra for tablets and large otherwise, but only if panel_size is unset. The
        // single-tap default is applied on phones only.
        if (prefs.getBoolean("do_first_time", true)) {
            editor.putBoolean("do_first_time", false).commit();
            initializeEdges(context);

            if (Common.isTablet(context)) {
                if (prefs.getString("panel_size", "null").equals("null")) {
                    editor.putString("panel_size", "extra").commit();
                }
            } else {
                if (prefs.getString("panel_size", "null").equals("null")) {
                    editor.putString("panel_size", "large").commit();
                }
                singleTap(context);
            }
        }

        // A flag that is missing reads as true, so the block runs once; the flag is committed
        // false before the migration steps.
        if (prefs.getBoolean("v2_6_restore_prefs", true)) {
            editor.putBoolean("v2_6_restore_prefs", false).commit();

            // swipe_distance may be stored with a different type
            try {
                // getInt throws when the key holds another type, so that path also drops the
                // value. A stored 99, or an absent key returning the default 99, is removed too.
                if (prefs.getInt("swipe_distance", 99) == 99) {
                    editor.remove("swipe_distance").commit();
                }
            } catch (Exception e) {
                editor.remove("swipe_distance").commit();
                e.printStackTrace();
            }


            // change toggle_visibility to false if built-in toggle is disabled
            if (prefs.getBoolean("toggle_visibile", false)
                    && !prefs.getBoolean("built_in_toggle", false)) {
                editor.putBoolean("toggle_visibile", false).commit();
            }


            if (prefs.getBoolean("alternative_notification", false)) {
                editor.putBoolean("floating_notification", true).commit();
                editor.putBoolean("alternative_notification", false).commit();
            }

            //change battery to screenOff
            Set<String> reminder = prefs.getStringSet("auto_restore", new HashSet<String>());
            // The battery entry in auto_restore is replaced by the separate restore_on_screen_off
            // flag.
            if (reminder.contains("battery")) {
                reminder.remove("battery");
                editor.putStringSet("auto_restore", reminder).commit();
                editor.putBoolean("restore_on_screen_off", true).commit();
            }
        }

        // Unlike the other blocks, this one commits its flag only after the phone_ui value has
        // been moved to tablet_ui.
        if (prefs.getBoolean("v2_8_restore_prefs", true)) {
            if (prefs.getBoolean("phone_ui", false)) {
                editor.putBoolean("tablet_ui", true).commit();
                editor.putBoolean("phone_ui", false).commit();
            }

            editor.putBoolean("v2_8_restore_prefs", false).commit();
        }

        if (prefs.getBoolean("v3_0_restore_prefs", true)) {
            editor.putBoolean("v3_0_restore_prefs", false).commit();
            if (prefs.getBoolean("mouse_startPref", false)) {
                editor.putBoolean("mouse_startPref", false).commit();
                editor.putBoolean("stylus_startPref", true).commit();
            }
            // Moves the tap-status-bar gesture onto the status bar input's double tap, copying
            // both its label and its intent string. This happens only while the accessibility
            // service reports enabled.
            if (Common.isAccessibilityServiceEnabled()
                    && prefs.getBoolean("tap_status_bar", false)) {
                editor.putBoolean("tap_status_bar", false).commit();
                editor.putBoolean("status_startPref", true).commit();
                editor.putBoolean("double_tap", true).commit();
                editor.putString("DOUBLE_TAP_intent", prefs.getString("TAP_STATUS_BAR_intent", null))
                        .commit();
                editor.putString("DOUBLE_TAP", prefs.getString("TAP_STATUS_BAR", null)).commit();

            }

        }

        if (prefs.getBoolean("v4.1_prefs", true)) {
            editor.putBoolean("v4.1_prefs", false).commit();
        }

        if (prefs.getBoolean("v4.6_prefs", true)) {
            editor.putBoolean("v4.6_prefs", false).commit();
            // Any stored small panel size is raised to medium.
            if (prefs.getString("panel_size","null").equals("small"))
                editor.putString("panel_size","medium").commit();
            if (prefs.getString("panel_size","null").equals("small"))
                editor.putString("panel_size","medium").commit();
        }

        if (prefs.getBoolean("v4.7_prefs", true)){
            editor.putBoolean("v4.7_prefs", false).commit();
            if (prefs.getString("panel_size","null").equals("small"))
                editor.putString("panel_size","medium").commit();
            if (prefs.getString("panel_size","null").equals("small"))
                editor.putString("panel_size","medium").commit();

            // A popup_notification value of floating or dialog turns on floating_notification. The
            // default disable and any other value leave floating_notification unchanged.
            String popup = prefs.getString("popup_notification","disable");
            Boolean notification_state = popup.equals("floating") ||
                    popup.equals("dialog");
            if (notification_state)
                editor.putBoolean("floating_notification", true).commit();

            // On Lollipop and later this migration turns enable_immersive_blacklist off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                editor.putBoolean("enable_immersive_blacklist", false).commit();

            // any old vibration setting enables both vibrate_for_action and vibrate_feedback
            if (prefs.getBoolean("vibrate_feedback", false)
                    || prefs.getBoolean("vibrate_before", false)
                    || prefs.getBoolean("vibrate_for_action", false)) {
                editor.putBoolean("vibrate_for_action", true).commit();
                editor.putBoolean("vibrate_feedback", true).commit();
            }
        }

        if (prefs.getBoolean("v4.9_prefs", true)){
            editor.putBoolean("v4.9_prefs", false).commit();
            // Swaps the stored codes 3 and 5 and leaves every other value as it is. For example, a
            // stored 3 becomes 5 and a stored 5 becomes 3.
            int sound = prefs.getInt("screen_off_sound",0);
            if (sound == 3)
                editor.putInt("screen_off_sound", 5).commit();
            else if (sound == 5)
                editor.putInt("screen_off_sound", 3).commit();
        }

        if (prefs.getBoolean("v5.1_prefs", true)) {
            editor.putBoolean("v5.1_prefs", false).commit();
            forPysicalKey();
        }

        if (prefs.getBoolean("v5.2_prefs", true)){
            editor.putBoolean("v5.2_prefs", false).commit();

            // Carries an old long_press setting over to long_press_to_hide. A false long_press
            // leaves the new key untouched.
            if (prefs.getBoolean("long_press",false))
                editor.putBoolean("long_press_to_hide",true).commit();
        }


        if (prefs.getBoolean("statusbar_checker", true)) {
            editor.putBoolean("statusbar_checker", false).commit();

            // only set a default when neither preference has been stored yet
            if (!prefs.contains("immersive_toggle")
                    && !prefs.contains("immersive_statusbar")) {
                // The default for immersive_statusbar follows whether the device has a navigation
                // bar.
                if (Common.hasNavigationBar(context))
                    editor.putBoolean("immersive_statusbar", true).commit();
                else
                    editor.putBoolean("immersive_statusbar", false).commit();
            }
        }

        if (prefs.getBoolean("v5.4_prefs",true)) {
            editor.putBoolean("v5.4_prefs", false).commit();
            // A default vibration strength of 40 for tablets and 20 otherwise is written only if
            // the user never stored one.
            if (!prefs.contains("vibrate_strength")) {
                if (Common.isTablet(context))
                    editor.putInt("vibrate_strength",40).commit();
                else
                    editor.putInt("vibrate_strength",20).commit();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                editor.putBoolean("single_tap",false).commit();
        }
		
    }

    /**
     * Seeds the single-tap action with the screen-off label and its action token. It does so only
     * when the accessibility service is off, tap_status_bar is false, and neither SINGLE_TAP key
     * is stored yet.
     */
    private void singleTap(Context context) {
        if (!Common.isAccessibilityServiceEnabled()
                && !prefs.getBoolean("tap_status_bar", false)) {
            if (prefs.getString("SINGLE_TAP", null) == null
                    && prefs.getString("SINGLE_TAP_intent", null) == null) {
                editor.putString("SINGLE_TAP", context.getString(R.string.screen_off)).commit();
                editor.putString("SINGLE_TAP_intent", "isApp_SCREEN").commit();
            }
        }
    }

    /**
     * Each group is filled only when all three of its slots are empty, so any user assignment
     * keeps the whole group as it is. Every label key gets a matching _intent key holding its
     * action token. The hover left, bottom and right edges get recents, home and back, and bottom
     * sections 3, 2 and 1 get the same actions.
     */
    private void initializeEdges(Context context) {
        if (prefs.getString("MOUSE_FIRST_LEFT", null) == null
                && prefs.getString("MOUSE_FIRST_BOTTOM", null) == null
                && prefs.getString("MOUSE_FIRST_RIGHT", null) == null) {
            editor.putString("MOUSE_FIRST_LEFT", context.getString(R.string.recent_app))
                    .commit();
            editor.putString("MOUSE_FIRST_LEFT_intent", "isApp_RECENT")
                    .commit();
            editor.putString("MOUSE_FIRST_BOTTOM", context.getString(R.string.home))
                    .commit();
            editor.putString("MOUSE_FIRST_BOTTOM_intent", "isApp_HOME").commit();
            editor.putString("MOUSE_FIRST_RIGHT", context.getString(R.string.back))
                    .commit();
            editor.putString("MOUSE_FIRST_RIGHT_intent", "isApp_BACK").commit();
        }

        if (prefs.getString("BOTTOM_SECTION_1", null) == null
                && prefs.getString("BOTTOM_SECTION_2", null) == null
                && prefs.getString("BOTTOM_SECTION_3", null) == null) {
            editor.putString("BOTTOM_SECTION_3",
                    context.getString(R.string.recent_app)).commit();
            editor.putString("BOTTOM_SECTION_3_intent", "isApp_RECENT").commit();
            editor.putString("BOTTOM_SECTION_2", context.getString(R.string.home))
                    .commit();
            editor.putString("BOTTOM_SECTION_2_intent", "isApp_HOME").commit();
            editor.putString("BOTTOM_SECTION_1", context.getString(R.string.back))
                    .commit();
            editor.putString("BOTTOM_SECTION_1_intent", "isApp_BACK").commit();
        }
    }

    // hides key options for keys the device does not have
    private void forPysicalKey() {
        // Each check asks the key character maps whether any input device reports that key code.
        boolean has_home = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        boolean has_back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean has_recent = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH);
        boolean has_menu = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU);
        boolean has_camera = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
        boolean has_search = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_SEARCH);
        boolean has_call = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CALL);

        // show_focus is switched off unconditionally whenever this migration runs.
        editor.putBoolean("show_focus", false).commit();

        // Only keys the device lacks are changed. Options for keys that exist keep whatever value
        // they had.
        if (!has_home) editor.putBoolean("show_home", false).commit();
        if (!has_back) editor.putBoolean("show_back", false).commit();
        if (!has_recent) editor.putBoolean("show_recents", false).commit();
        if (!has_menu) editor.putBoolean("show_menu", false).commit();
        if (!has_camera) editor.putBoolean("show_camera", false).commit();
        if (!has_search) editor.putBoolean("show_search", false).commit();
        if (!has_call) editor.putBoolean("show_call", false).commit();
    }

    // executed each time this class is constructed
    private void longTerm(Context context) {

        // status bar and hard key inputs need the accessibility service
        if (!Common.isAccessibilityServiceEnabled()) {
            // Without the accessibility service, the status bar and hardware key inputs are
            // switched off on every start.
            editor.putBoolean("status_startPref", false).commit();
            editor.putBoolean("hard_startPref", false).commit();
        }

        // Reset on every construction: firstLoad back to true and do_recreate back to false.
        editor.putBoolean("firstLoad", true).commit();

        editor.putBoolean("do_recreate", false).commit();

        if (prefs.getBoolean("stylus_startPref", false)) {
            // Turning stylus input on also sets has_hover. Turning it off never clears has_hover
            // here.
            editor.putBoolean("has_hover", true).commit();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On Marshmallow and later, gesture_receiver_enabled is forced off on every
                // construction.
                editor.putBoolean("gesture_receiver_enabled", false).commit();
        }
    }

    private void checkSize(Context context) {
        // Masks screenLayout down to its size bits, giving one of the SCREENLAYOUT_SIZE constants.
        int size = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                // Large and xlarge screens record the device model. If MODEL is null, the
                // previously stored value is kept.
                if ((Build.MODEL != null)) {
                    editor.putString("tablet_device", Build.MODEL).commit();
                }
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                if ((Build.MODEL != null))
                    editor.putString("tablet_device", Build.MODEL).commit();
                break;
            default:
                // Every other size, including undefined, records the literal "Unknown".
                editor.putString("tablet_device", "Unknown").commit();
                break;
        }

    }

    private void checkInput(Context context) {

        // get list of enabled input devices
        boolean swipe = prefs.getBoolean("touch_startPref", false);
        boolean mouse = prefs.getBoolean("stylus_startPref", false);
        boolean status = prefs.getBoolean("status_startPref", false);
        boolean key = prefs.getBoolean("hard_startPref", false);

        // The names are added in a fixed order and stored through List.toString. For example,
        // swipe and status enabled gives "[Swipe, Statusbar]".
        List<String> mList = new ArrayList<String>();

        if (swipe)
            mList.add("Swipe");
        if (mouse)
            mList.add("Hover");
        if (status)
            mList.add("Statusbar");
        if (key)
            mList.add("Keys");

        // With nothing enabled, the previous input_devices value is left in place rather than
        // cleared.
        if (!mList.isEmpty())
            editor.putString("input_devices", mList.toString()).commit();
    }

}
