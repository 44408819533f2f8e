/*
 * Brings back a hidden system bar while a call rings and hides it again when the phone goes idle.
 * The "bar_visible" preference records whether the bar was hidden before ringing. It acts only
 * when "systemui_toggle" is on, "systemui_statusbar" is off, the SDK is below KitKat and a root
 * shell is running. The bar is toggled by broadcasting to ToggleSystembarReceiver with a
 * "phone_call" extra.
 */
package com.torriTra.home.taskarou.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import be.mirenia.hidebar.Device;
import be.mirenia.hidebar.ToggleSystembarReceiver;

import com.torriTra.home.taskarou.RootContext;

public class PhoneCallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		if(!prefs.getBoolean("systemui_toggle", false)
				|| prefs.getBoolean("systemui_statusbar", false))
			return;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				|| !RootContext.isRootShellRunning())
			return;

		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

		// Ringing: a bar that is already visible is recorded as true so that idle leaves it alone;
		// otherwise it is toggled visible and recorded as false.
		if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			if (Device.getInstance().isSystembarVisible()) {
				editor.putBoolean("bar_visible", true).commit();
			} else {
				toggleNavbar(context);
				editor.putBoolean("bar_visible", false).commit();
			}
		} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			// Idle: only a bar this receiver brought back (recorded false, default true) is
			// toggled hidden again, and then the flag is reset to true.
			if (!prefs.getBoolean("bar_visible", true))
				if (Device.getInstance().isSystembarVisible()) {
					toggleNavbar(context);
					editor.putBoolean("bar_visible", true).commit();
				}
		}
	}

	private void toggleNavbar(Context context) {
		Intent sToggleIntent = new Intent(context,
				ToggleSystembarReceiver.class);
		sToggleIntent.putExtra("phone_call", "phone_call");
		context.sendBroadcast(sToggleIntent);
	}
}
