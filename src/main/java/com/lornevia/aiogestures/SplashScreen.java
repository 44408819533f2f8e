package com.lornevia.aiogestures;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.home.taskarou.common.Common;

import de.fennolio.android.preference.sample.TabletActivity;

/**
 * Launcher: opens the tablet or the phone screen, then finishes. It also takes down the
 * "do_not_reload" flag that internal restarts set before they come back through here.
 */
public class SplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("do_not_reload", false).commit();
		startActivity(new Intent(this, Common.isTablet(this) ? TabletActivity.class : MainActivity.class));
		finish();
	}
}
