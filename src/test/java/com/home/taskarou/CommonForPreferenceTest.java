/*
 * Tests what constructing CommonForPreference does to the default shared preferences. It covers
 * first-run defaults, switching off gestures that need the accessibility service, and moving
 * settings from older keys. Common's accessibility flag is static, so tearDown sets it back to
 * off.
 */
package com.home.taskarou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.home.taskarou.common.Common;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonForPreferenceTest {

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        Common.setAccessibilityEnabled(false);
    }

    @Test
    public void firstRunSetsTheDefaultEdgeActionsOnce() {
        new CommonForPreference(RuntimeEnvironment.getApplication());
        assertEquals("isApp_RECENT", prefs.getString("MOUSE_FIRST_LEFT_intent", null));
        assertEquals("isApp_HOME", prefs.getString("BOTTOM_SECTION_2_intent", null));
        assertEquals("large", prefs.getString("panel_size", null));
        assertFalse(prefs.getBoolean("do_first_time", true));

        // Once do_first_time is false, the defaults are not written again, so a value the user
        // changed survives a second construction.
        prefs.edit().putString("MOUSE_FIRST_LEFT_intent", "isApp_BACK").commit();
        new CommonForPreference(RuntimeEnvironment.getApplication());
        assertEquals("isApp_BACK", prefs.getString("MOUSE_FIRST_LEFT_intent", null));
    }

    @Test
    public void statusAndKeyGesturesAreSwitchedOffWithoutTheAccessibilityService() {
        // With the service off, both switches come back false although they were stored as true.
        Common.setAccessibilityEnabled(false);
        prefs.edit().putBoolean("status_startPref", true).putBoolean("hard_startPref", true).commit();
        new CommonForPreference(RuntimeEnvironment.getApplication());
        assertFalse(prefs.getBoolean("status_startPref", true));
        assertFalse(prefs.getBoolean("hard_startPref", true));
    }

    @Test
    public void oldLongPressSettingMovesToLongPressToHide() {
        // The old long_press value carries over to long_press_to_hide.
        prefs.edit().putBoolean("long_press", true).commit();
        new CommonForPreference(RuntimeEnvironment.getApplication());
        assertEquals(true, prefs.getBoolean("long_press_to_hide", false));
    }

    @Test
    public void settingsOfOlderVersionsMoveToTheirCurrentKeysOnce() {
        // Accessibility is on here, so status_startPref is not switched off after it is moved.
        Common.setAccessibilityEnabled(true);
        prefs.edit().putBoolean("mouse_startPref", true).putBoolean("tap_status_bar", true)
                .putString("TAP_STATUS_BAR_intent", "isApp_HOME").putInt("screen_off_sound", 3)
                .putString("panel_size", "small").putBoolean("single_tap", true).commit();
        // Constructing twice checks that the moves happen only once: screen_off_sound 3 must end
        // at 5, and panel_size small at medium.
        new CommonForPreference(RuntimeEnvironment.getApplication());
        new CommonForPreference(RuntimeEnvironment.getApplication());
        // The old mouse_startPref switch moves to stylus_startPref.
        assertTrue(prefs.getBoolean("stylus_startPref", false));
        // The old tap_status_bar switch becomes status_startPref plus double_tap, and its action
        // moves to DOUBLE_TAP_intent.
        assertTrue(prefs.getBoolean("status_startPref", false) && prefs.getBoolean("double_tap", false));
        assertEquals("isApp_HOME", prefs.getString("DOUBLE_TAP_intent", null));
        assertEquals(5, prefs.getInt("screen_off_sound", 0));
        assertEquals("medium", prefs.getString("panel_size", null));
        // The old single_tap flag ends false.
        assertFalse(prefs.getBoolean("single_tap", true));
    }
}
