/*
 * Builds a personalization settings screen from an XML resource and routes changes to four
 * preferences through one shared listener. On each resume it removes entries that don't apply,
 * based on the start flags, whether a root shell is running, and whether the device has a
 * vibrator. A theme change shows a progress dialog and then closes the screen after a delay. A new
 * vibration length is played once and then stored, and the multi-select feedback choices become
 * separate boolean flags. The listener relies on vibrator and mhandler, which are assigned only in
 * findPreferenceKey.
 */
package com.lornevia.preference;

import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;

import com.home.taskarou.common.RootContext;
import com.lornevia.aiogestures.MainActivity;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.aiogestures.R;

public class PersonalizationPreference extends CustomPreference {
    private Vibrator vibrator;
    private ProgressHUD mProgressHUD;
    private ListPreference vibration_duration;
    private MultiSelectListPreference touch_feedback, sound_feedback;
    private Handler mhandler;
    /**
     * The listener posts this 500 ms after a theme change. It sets MainActivity's recreate flag,
     * closes this screen, and adds the open_main/close_next transition only below API 20.
     */
    private Runnable recreateRunnable = new Runnable(){
        public void run() {
            MainActivity.setShouldRecreate(true);
            finish();
            if (Build.VERSION.SDK_INT < 20)
                overridePendingTransition(R.anim.open_main, R.anim.close_next);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // If neither touch nor stylus is started, both entries are removed; otherwise a running
        // root shell removes long_press. The hard_startPref check below is independent. With touch
        // on, root off and hard off, long_press is still removed.
        if (!prefs.getBoolean("touch_startPref", false) &&
                !prefs.getBoolean("stylus_startPref", false)) {
            removePreference("auto_rotation");
            removePreference("long_press");
        } else if (RootContext.isRootShellRunning()){
            removePreference("long_press");
        }

        if (!prefs.getBoolean("hard_startPref", false)) {
            removePreference("long_press");
        }

        // A device with a vibrator drops sound_feedback. A device without one forces
        // vibrate_feedback off and drops vibration_duration and touch_feedback.
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        if (vibrator.hasVibrator()) {
            if (touch_feedback != null) {
                getPreferenceScreen().removePreference(sound_feedback);
            }
        } else {
            editor.putBoolean("vibrate_feedback", false).commit();
            if (vibration_duration != null)
                getPreferenceScreen().removePreference(vibration_duration);
            if (sound_feedback != null) {
                getPreferenceScreen().removePreference(touch_feedback);
            }
        }

        // An unset vibrate_feedback counts as true, so the duration list stays enabled unless the
        // flag was stored as false.
        if (prefs.getBoolean("vibrate_feedback", true)) {
            if (vibration_duration != null) vibration_duration.setEnabled(true);
        } else if (vibration_duration != null)
            vibration_duration.setEnabled(false);
    }

    /**
     * A key that is not found is ignored, so removing the same key twice within onResume does
     * nothing the second time.
     */
    private void removePreference(String mString) {
        CheckBoxPreference mPreference = (CheckBoxPreference) findPreference(mString);
        if (mPreference != null) {
            getPreferenceScreen().removePreference(mPreference);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the dialog shown by a theme change, if one was shown; the field keeps its
        // reference afterwards.
        if (mProgressHUD != null) {
            mProgressHUD.dismiss();
        }
    }

    private Preference.OnPreferenceChangeListener mChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            String mKey = preference.getKey();

            if (mKey.equals("light_theme")) {
                mProgressHUD = ProgressHUD.show(preference.getContext(), getString(R.string.loading_), true);
                mhandler.postDelayed(recreateRunnable, 500);
            } else if (mKey.equals("vibration_duration")) {
                // The value is read as milliseconds: "50" vibrates for 50 ms and stores 50 under
                // vibrate_strength, not under this preference's key.
                int value = Integer.parseInt(newValue.toString());
                vibrator.vibrate(value);
                editor.putInt("vibrate_strength", value).commit();
            } else if (mKey.equals("touch_feedback") || mKey.endsWith("sound_feedback")) {
                // The tests search the selected set's string form. The set {"1","3"} prints as
                // "[1, 3]", which turns show_toast on, show_animation off, and option 3 on.
                if (newValue.toString().contains("1")) {
                    editor.putBoolean("show_toast", true).commit();
                } else {
                    editor.putBoolean("show_toast", false).commit();
                }

                if (newValue.toString().contains("2")) {
                    editor.putBoolean("show_animation", true).commit();
                } else {
                    editor.putBoolean("show_animation", false).commit();
                }

                // On a device with a vibrator, option 3 sets vibrate_feedback; otherwise it sets
                // play_sound. It also enables or disables the duration list.
                if (newValue.toString().contains("3")) {
                    if (vibrator.hasVibrator()) {
                        editor.putBoolean("vibrate_feedback", true).commit();
                    } else {
                        editor.putBoolean("play_sound", true).commit();
                    }
                    if (vibration_duration != null) vibration_duration.setEnabled(true);
                } else {
                    if (vibrator.hasVibrator()) {
                        editor.putBoolean("vibrate_feedback", false).commit();
                    } else {
                        editor.putBoolean("play_sound", false).commit();
                    }
                    if (vibration_duration != null) vibration_duration.setEnabled(false);
                }
            }

            // Returning true lets the framework save the new value as well.
            return true;
        }
    };

    @Override
    void findPreferenceKey() {
        // The results are cast and used without null checks, so a key missing from the XML throws
        // a NullPointerException here.
        CheckBoxPreference light_theme = (CheckBoxPreference) findPreference("light_theme");
        light_theme.setOnPreferenceChangeListener(mChangeListener);
        vibration_duration = (ListPreference) findPreference("vibration_duration");
        vibration_duration.setOnPreferenceChangeListener(mChangeListener);
        touch_feedback = (MultiSelectListPreference) findPreference("touch_feedback");
        touch_feedback.setOnPreferenceChangeListener(mChangeListener);
        sound_feedback = (MultiSelectListPreference) findPreference("sound_feedback");
        sound_feedback.setOnPreferenceChangeListener(mChangeListener);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mhandler = new Handler();
    }

    @Override
    void addPreferenceScreen() {
        // Must run before findPreferenceKey, since the lookups there need these preferences
        // inflated.
        addPreferencesFromResource(R.xml.settings_personalization);
    }
}
