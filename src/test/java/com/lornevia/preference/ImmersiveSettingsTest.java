/*
 * Follows the tablet settings to the full screen settings and checks that its action bar switch
 * and its options write the policy_control global setting. The test grants WRITE_SECURE_SETTINGS,
 * opens header 3 of TabletActivity, taps advanced_full_screen and starts ImmersiveSettings with
 * the intent that tap produced. It runs with large screen qualifiers so the tablet layout with
 * headers is used.
 */
package com.lornevia.preference;

import static com.lornevia.Screens.idle;
import static com.lornevia.Screens.started;
import static com.lornevia.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Switch;

import com.home.taskarou.common.Common;
import com.lornevia.aiogestures.R;
import com.lornevia.fragment.SettingsFragment;

import de.fennolio.android.preference.sample.TabletActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The full screen settings, reached from the tablet's settings page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w960dp-h600dp")
public class ImmersiveSettingsTest {

    @After
    public void tearDown() {
        // Turns accessibility back off, since the test turns it on.
        Common.setAccessibilityEnabled(false);
    }

    @Test
    public void switchTurnsFullScreenOnForAllAppsAndAnOptionTurnsItOff() {
        Common.setAccessibilityEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        TabletActivity tablet = Robolectric.buildActivity(TabletActivity.class).setup().get();
        tablet.selectPreferenceHeader(3);
        idle();
        tap((SettingsFragment) tablet.getSupportFragmentManager().findFragmentById(R.id.preference_container), "advanced_full_screen");
        // The captured intent is reused so the activity gets whatever extras the settings page put
        // on it.
        Intent open = started(ImmersiveSettings.class.getName());

        ImmersiveSettings immersive = Robolectric.buildActivity(ImmersiveSettings.class, open).setup().get();
        idle();
        // The switch lives in the action view of menu item 0.
        Switch toggle = shadowOf(immersive).getOptionsMenu().findItem(0).getActionView().findViewById(R.id.switchForActionBar);
        toggle.performClick();
        // Switching on must set full screen for every app through the wildcard.
        assertEquals("immersive.full=*", Settings.Global.getString(immersive.getContentResolver(), "policy_control"));
        assertEquals(immersive.getString(R.string.on), toggle.getText().toString());
        // Checking the status bar option must clear the setting to an empty string and flip the
        // switch text to off.
        tap(immersive.getListView(), "immersive_statusbar");
        assertEquals("", Settings.Global.getString(immersive.getContentResolver(), "policy_control"));
        assertEquals(immersive.getString(R.string.off), toggle.getText().toString());
    }
}
