/*
 * isOn reads the global airplane setting, where any nonzero value means on. Switching writes 1 or
 * 0 and then sends ACTION_AIRPLANE_MODE_CHANGED with a "state" extra. The constructor gives
 * ToggleController the on and off icons and that same action.
 */
package com.velraria.apps.quicksettings.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.lornevia.aiogestures.R;

/**
 * Writing the setting needs WRITE_SECURE_SETTINGS and the broadcast is a system one, so switching
 * throws SecurityException unless the app is allowed both.
 */
public class AirplaneToggleController extends ToggleController {

    public AirplaneToggleController(Context context) {
        super(context, R.drawable.ic_airplanemode_on_white_36dp, R.drawable.ic_airplanemode_off_grey600_36dp, Intent.ACTION_AIRPLANE_MODE_CHANGED);
    }

    public boolean isAirplaneTurnedOn() {
        // A missing setting defaults to 0 and reads as off.
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public void enableAirplane() {
        setAirplane(true);
    }

    public void disableAirplane() {
        setAirplane(false);
    }

    private void setAirplane(boolean on) {
        // The setting is written before the broadcast, so receivers that read it again see the new
        // value.
        Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        mContext.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
    }

    @Override
    boolean isOn() {
        return isAirplaneTurnedOn();
    }
}
