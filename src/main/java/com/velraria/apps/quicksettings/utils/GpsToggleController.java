/*
 * Shows on the toggle's buttons whether the GPS location provider is enabled, and redraws them
 * when the system broadcasts that location providers changed.
 */
package com.velraria.apps.quicksettings.utils;

import android.content.Context;
import android.location.LocationManager;

import com.lornevia.aiogestures.R;

public class GpsToggleController extends ToggleController {

    public GpsToggleController(Context context) {
        super(context, R.drawable.ic_location_on_white_36dp, R.drawable.ic_location_off_grey600_36dp, LocationManager.PROVIDERS_CHANGED_ACTION);
    }

    /**
     * Fetches LocationManager and asks it on every call, so each refresh reads the current
     * setting.
     */
    public boolean isGpsTurnedOn() {
        return ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    boolean isOn() {
        return isGpsTurnedOn();
    }
}
