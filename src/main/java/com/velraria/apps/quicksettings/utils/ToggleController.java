package com.velraria.apps.quicksettings.utils;

import android.content.Context;
import android.widget.Button;

/**
 * Base of the quick-settings toggles: shows the toggle's state on its buttons (on or off icon,
 * disabled while the state is changing).
 */
public abstract class ToggleController {

    protected final Context mContext;
    private final int mOnIcon, mOffIcon;
    private Button[] mButtons = {};

    ToggleController(Context context, int onIcon, int offIcon) {
        mContext = context;
        mOnIcon = onIcon;
        mOffIcon = offIcon;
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
    }

    abstract boolean isOn();

    boolean isChanging() {
        return false;
    }
}
