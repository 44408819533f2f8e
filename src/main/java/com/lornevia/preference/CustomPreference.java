/*
 * Base preferences activity shared by the settings screens. onCreate loads the default
 * SharedPreferences and an editor for subclasses, and applies a light theme when light_theme is
 * set. It then calls addPreferenceScreen, sets up the action bar's up button and calls
 * findPreferenceKey last. Up and back both close the screen with the same animation pair.
 */
package com.lornevia.preference;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.lornevia.aiogestures.R;

public abstract class CustomPreference extends PreferenceActivity {
	abstract void findPreferenceKey();

	abstract void addPreferenceScreen();

	protected SharedPreferences prefs;
	protected SharedPreferences.Editor editor;

	@SuppressLint("CommitPrefEdits")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();

		// The theme is set before super.onCreate so it takes effect. API 21 and above get
		// Material, and older versions get Holo.
		if(prefs.getBoolean("light_theme", false)) {
			if (Build.VERSION.SDK_INT >= 21) setTheme(android.R.style.Theme_Material_Light_DarkActionBar);
			else setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
		}
		super.onCreate(savedInstanceState);
		// Subclasses look up preferences in findPreferenceKey, so the screen must be added first
		// or those lookups find nothing.
		addPreferenceScreen();
		backButtonOnActionBar();
		findPreferenceKey();
	}

	private void backButtonOnActionBar() {
		if (Build.VERSION.SDK_INT >= 21) {
			getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		else getActionBar().setHomeButtonEnabled(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.open_main, R.anim.close_next);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.open_main, R.anim.close_next);
	}
}
