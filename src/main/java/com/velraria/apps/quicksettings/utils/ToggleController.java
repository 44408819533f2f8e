package com.velraria.apps.quicksettings.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;

/**
 * Base of the quick-settings toggles: shows the toggle's state on its buttons (on or off icon,
 * disabled while the state is changing). Between doOnActivityResume and doOnActivityPause it also
 * follows the broadcast the system sends when the state changes, if there is one.
 */
public abstract class ToggleController {

    protected final Context mContext;
    private final int mOnIcon, mOffIcon;
    private final String mStateAction;
    private Button[] mButtons = {};
    private BroadcastReceiver mReceiver;

    ToggleController(Context context, int onIcon, int offIcon, String stateAction) {
        mContext = context;
        mOnIcon = onIcon;
        mOffIcon = offIcon;
        mStateAction = stateAction;
    }

    public void initToggleButton(Button[] buttons) {
        mButtons = buttons;
        doOnActivityResume();
    }

    /**
     * Shows the current state on the buttons. The quick-settings service calls it every second.
     */
    public void doOnActivityResume() {
        boolean on = isOn(), changing = isChanging();
        for (Button button : mButtons) {
            button.setEnabled(!changing);
            button.setCompoundDrawablesWithIntrinsicBounds(0, on ? mOnIcon : mOffIcon, 0, 0);
        }
        if (mReceiver == null && mStateAction != null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    doOnActivityResume();
                }
            };
            mContext.registerReceiver(mReceiver, new IntentFilter(mStateAction));
        }
    }

    public void doOnActivityPause() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    abstract boolean isOn();

    boolean isChanging() {
        return false;
    }
}
