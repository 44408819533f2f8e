/*
 * Checks that QuickSettingsActivity's wifi button switches wifi through WifiManager, and that its
 * top icon follows WIFI_STATE_CHANGED broadcasts while the activity is resumed but no longer after
 * pause. topIcon reads the resource id the button's top compound drawable was made from.
 * wifiChanged sends the broadcast and idles the main looper so the receiver runs before the icon
 * is read.
 */
package com.lornevia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;

import com.lornevia.aiogestures.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static int topIcon(Button button) {
        // Compound drawables come as left, top, right and bottom, so index 1 is the top icon.
        return shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId();
    }

    private void wifiChanged() {
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiButtonSwitchesWifiAndItsIconFollowsTheStateWhileShown() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        ActivityController<QuickSettingsActivity> controller = Robolectric.buildActivity(QuickSettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Button button = controller.get().findViewById(R.id.btn_togle_wifi);
        assertEquals(R.drawable.ic_signal_wifi_4_bar_white_36dp, topIcon(button));

        button.performClick();
        assertFalse(wifi.isWifiEnabled());
        // Right after the click, and before any state broadcast arrives, the button is disabled.
        assertFalse(button.isEnabled());
        wifiChanged();
        assertEquals(R.drawable.ic_signal_wifi_off_grey600_36dp, topIcon(button));

        // Once paused, the activity leaves the icon on wifi off even though wifi is on again and
        // the broadcast is sent.
        controller.pause();
        wifi.setWifiEnabled(true);
        wifiChanged();
        assertEquals(R.drawable.ic_signal_wifi_off_grey600_36dp, topIcon(button));
    }
}
