package com.home.taskarou.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import be.mirenia.hidebar.Device;
import be.mirenia.hidebar.ToggleSystembarReceiver;

import com.home.taskarou.common.RootContext;

/**
 * Shows a hidden system bar while the phone rings and hides it again when the call ends.
 */
public class PhoneCallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		/* Determine if phone call hiding is allowed */
		boolean systemui_toggle = prefs.getBoolean("systemui_toggle", false);

		/* Only handle SYSTEMBAR when pref is true
		 * AND hide STATUSBAR preference is not checked
		 * AND Build Version is less than KITKAT
		 * AND root shell is available */
		if (systemui_toggle && !prefs.getBoolean("systemui_statusbar", false) && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && RootContext.isRootShellRunning()) {

			// Telephone state
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

			/* Phone is ringing */
			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

				// Remember whether the SYSTEMBAR was visible, otherwise toggle it
				if (Device.getInstance().isSystembarVisible()) {
					// "bar_visible" records the state before the call. commit() writes it
					// synchronously, so the later idle broadcast reads the new value.
					editor.putBoolean("bar_visible", true).commit();
				}
				else {
					toggleNavbar(context);
					editor.putBoolean("bar_visible", false).commit();
				}
			} 
			
			/* Phone is idle again, so restore the previous SYSTEMBAR state */
			else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && !prefs.getBoolean("bar_visible", true) && Device.getInstance().isSystembarVisible()) {
				toggleNavbar(context);
				editor.putBoolean("bar_visible", true).commit();
			}
		}
	}

	private void toggleNavbar(Context context) {
		Intent sToggleIntent = new Intent(context, ToggleSystembarReceiver.class);
		sToggleIntent.putExtra("phone_call", "phone_call");
		context.sendBroadcast(sToggleIntent);
	}
}
