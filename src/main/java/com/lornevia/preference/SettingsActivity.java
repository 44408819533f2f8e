/*
 * Hosts SettingsFragment in a FragmentActivity and shows the action-bar home button as up
 * navigation. A tap on it closes the activity after a short delay.
 */
package com.lornevia.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.home.taskarou.common.Common;
import com.lornevia.aiogestures.R;
import com.lornevia.fragment.SettingsFragment;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends FragmentActivity {

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme is chosen before super.onCreate so it applies to the window; the light theme
        // is the default only on tablets, when nothing is stored.
        if (prefs.getBoolean("light_theme", Common.isTablet(this))) {
            setTheme(R.style.LightTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_layout);
        // Replacing instead of adding fills the container with a single settings fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.preference_container, new SettingsFragment()).commit();
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                // finish runs 100 ms later on the Timer's own thread, not right away from the
                // click.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 100);
                break;
            default:
                // Any item other than home is left to the default handling, and its result is
                // returned.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

}
