/*
 * Shows and switches Wi-Fi through WifiManager, and follows the Wi-Fi state broadcast. While Wi-Fi
 * is enabling or disabling, isChanging makes the base class disable the buttons until the next
 * state arrives.
 */
package com.velraria.apps.quicksettings.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.lornevia.aiogestures.R;

public class WifiToggleController extends ToggleController {

    private final WifiManager mWifiManager;

    public WifiToggleController(Context context) {
        super(context, R.drawable.ic_signal_wifi_4_bar_white_36dp, R.drawable.ic_signal_wifi_off_grey600_36dp, WifiManager.WIFI_STATE_CHANGED_ACTION);
        // The manager is taken from the application context, as Android advises for WifiManager,
        // so it does not keep a shorter-lived context such as an activity alive.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void enableWifi() {
        mWifiManager.setWifiEnabled(true);
    }

    public void disableWifi() {
        mWifiManager.setWifiEnabled(false);
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public int getWifiState() {
        return mWifiManager.getWifiState();
    }

    @Override
    boolean isOn() {
        return isWifiEnabled();
    }

    @Override
    boolean isChanging() {
        // Only the two in-between states count as changing; enabled, disabled and unknown leave
        // the buttons usable.
        int state = getWifiState();
        return state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_DISABLING;
    }
}
