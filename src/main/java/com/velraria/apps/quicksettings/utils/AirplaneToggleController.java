package com.velraria.apps.quicksettings.utils;

import android.content.Context;
import android.provider.Settings;

import com.lornevia.aiogestures.R;

public class AirplaneToggleController extends ToggleController {

    public AirplaneToggleController(Context context) {
        super(context, R.drawable.ic_airplanemode_on_white_36dp, R.drawable.ic_airplanemode_off_grey600_36dp);
    }

    @Override
    boolean isOn() {
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
