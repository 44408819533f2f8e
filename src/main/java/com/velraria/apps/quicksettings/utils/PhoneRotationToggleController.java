/*
 * Shows and sets screen auto-rotation through the system setting ACCELEROMETER_ROTATION. No state
 * broadcast is passed to the base class, so the buttons change only when doOnActivityResume runs.
 */
package com.velraria.apps.quicksettings.utils;

import android.content.Context;
import android.provider.Settings;

import com.lornevia.aiogestures.R;

public class PhoneRotationToggleController extends ToggleController {

    public PhoneRotationToggleController(Context context) {
        super(context, R.drawable.ic_screen_rotation_white_36dp, R.drawable.ic_screen_lock_rotation_grey600_36dp, null);
    }

    /**
     * The ACCELEROMETER_ROTATION value: 0 when auto-rotation is off.
     */
    public int isPhoneRotationTurnedOn() {
        return Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    public void setPhoneRotationState(boolean on) {
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on ? 1 : 0);
        // Redraws the buttons at once, because no broadcast will report the new value.
        doOnActivityResume();
    }

    @Override
    boolean isOn() {
        // Any nonzero stored value counts as on, and a missing setting reads as 0, which is off.
        return isPhoneRotationTurnedOn() != 0;
    }
}
