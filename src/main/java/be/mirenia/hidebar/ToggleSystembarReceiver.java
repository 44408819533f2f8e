/*
 * Flips the navigation bar between shown and hidden through the Device singleton, ignoring
 * triggers that arrive within 5 seconds of the last accepted one. The time of each accepted toggle
 * is saved in shared preferences, so the 5-second gap holds across receiver instances.
 */
package be.mirenia.hidebar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;

/**
 * Receives the broadcast signal to toggle the navigation bar.
 */
public class ToggleSystembarReceiver extends BroadcastReceiver {

    private Device          device;

    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = prefs.edit();

        // uptimeMillis restarts at boot, and Math.abs lets an older saved time pass. For example,
        // a saved 100000 with a current 3000 gives a difference of 97000, which is over the limit.
        final long current = SystemClock.uptimeMillis();
        final long gestureTime = prefs.getLong("triggeredTime", 0);
        
        final long difference = current - gestureTime;
        if (device == null) {
            device = Device.getInstance();
        }
        if (Math.abs(difference) >= 5000) {
            withStatusBar(context, prefs);
            // save current time of action of hide/show navigation bar
            edit.putLong("triggeredTime", current).commit();
        }
    }

    private void withStatusBar(Context context, SharedPreferences prefs) {
        // The current visibility picks the opposite action. A toast is shown unless the show_toast
        // preference is false.
        if (device.isNavBarVisible()) {
            // hide system bar 
            if(prefs.getBoolean("show_toast", true))
                AppContext.makeToast(context.getString(R.string.disabling_soft_keys));
            device.showSystembar(false);
        } else {
            // show system bar 
            if(prefs.getBoolean("show_toast", true))
                AppContext.makeToast(context.getString(R.string.enabing_soft_keys));
            device.showSystembar(true);
        }
    }
}
