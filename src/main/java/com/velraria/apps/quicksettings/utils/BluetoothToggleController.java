/*
 * Wraps the default Bluetooth adapter: enable and disable pass straight to it, and the state
 * queries feed isOn and isChanging. isChanging is true only while the adapter reports TURNING_ON
 * or TURNING_OFF. Every method checks for a missing adapter first.
 */
package com.velraria.apps.quicksettings.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.lornevia.aiogestures.R;

/**
 * A device without Bluetooth (no default adapter) reads as off and ignores the switch.
 */
public class BluetoothToggleController extends ToggleController {

    /**
     * Looked up once when the object is built; it is null on hardware without Bluetooth.
     */
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

    public BluetoothToggleController(Context context) {
        super(context, R.drawable.ic_bluetooth_white_36dp, R.drawable.ic_bluetooth_disabled_grey600_36dp, BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    public void enableBluetooth() {
        // enable returns before the radio is on; the adapter passes through TURNING_ON, which
        // isChanging reports meanwhile.
        if (mAdapter != null) mAdapter.enable();
    }

    public void disableBluetooth() {
        if (mAdapter != null) mAdapter.disable();
    }

    public boolean isBluetoothTurnedOn() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public int getBluetoothState() {
        // With no adapter STATE_OFF is returned, so isChanging stays false and the toggle reads as
        // off.
        return mAdapter == null ? BluetoothAdapter.STATE_OFF : mAdapter.getState();
    }

    @Override
    boolean isOn() {
        return isBluetoothTurnedOn();
    }

    @Override
    boolean isChanging() {
        int state = getBluetoothState();
        return state == BluetoothAdapter.STATE_TURNING_ON || state == BluetoothAdapter.STATE_TURNING_OFF;
    }
}
