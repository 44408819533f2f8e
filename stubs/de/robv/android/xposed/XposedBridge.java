package de.robv.android.xposed;

import android.util.Log;

/**
 * Stand-in for the Xposed host's bridge (not served; the host supplies it on a device): log writes
 * to the system log.
 */
public final class XposedBridge {

	public static void log(Throwable t) {
		Log.e("Xposed", Log.getStackTraceString(t));
	}
}
