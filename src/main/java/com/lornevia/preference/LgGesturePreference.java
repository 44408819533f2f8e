/*
 * Settings screen for LG gestures: it loads the LG gesture preference XML and routes changes on
 * the master switch and the two swipe checkboxes through one listener. Turning the switch on
 * always calls switcherOn, which starts TaskarouService 500 ms later if it isn't running and then
 * dismisses the loading HUD. Checking a swipe opens ActionSelection with the gesture name as the
 * "Action" extra. Unchecking removes the stored label and its "_intent" key. onResume shows the
 * stored labels as summaries, and a MessageBar click opens a system setting through CommonAction.
 */
package com.lornevia.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.home.taskarou.common.CommonAction;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.aiogestures.R;

import java.util.Timer;
import java.util.TimerTask;

import net.simonvt.messagebar.MessageBar;

/**
 * This preference page contains specific settings for LG gestures.
 */
public class LgGesturePreference extends CustomPreference
        implements MessageBar.OnMessageClickListener {

    private SwitchPreference gesture_receiver_enabled;
    private CheckBoxPreference lg_swipe_left;
    private CheckBoxPreference lg_swipe_right;

    /**
     * Shown by switcherOn and dismissed by its timer task.
     */
    private ProgressHUD mProgressHUD;
    /**
     * This is held per instance. findPreferenceKey replaces it with a bar bound
     * to this activity.
     */
    private MessageBar mMessageBar;


    /**
     * Set the value for each preference when a change is requested
     */
    private Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            boolean result = false;
            String key = preference.getKey();
            // Used only in the unchecked branches to remove a gesture's stored keys.
            SharedPreferences.Editor editor = prefs.edit();

            if(key.equals("gesture_receiver_enabled")) {
                boolean activeService = (Boolean) newValue;

                // Unlike the HTC screen, nothing here can veto the switch; turning it off does
                // nothing and is accepted.
                if (activeService) {
                    switcherOn();

                }
            }
            else if (key.equals("lg_swipe_left")) {
                boolean enabled = (Boolean) newValue;
                if(enabled) {
                    Intent selectionIntent = new Intent(LgGesturePreference.this.getBaseContext(),
                            ActionSelection.class);
                    selectionIntent.putExtra("Action", "LG_SWIPE_LEFT");
                    // onResume later shows the "LG_SWIPE_LEFT" string as this checkbox's summary.
                    startActivity(selectionIntent);
                }
                else {
                    // Removes the label and its "LG_SWIPE_LEFT_intent" companion, each committed
                    // separately.
                    editor.remove("LG_SWIPE_LEFT").commit();
                    editor.remove("LG_SWIPE_LEFT_intent").commit();
                    preference.setSummary(null);
                }
            }
            else if (key.equals("lg_swipe_right")) {
                boolean enabled = (Boolean) newValue;
                if(enabled) {
                    Intent selectionIntent = new Intent(LgGesturePreference.this.getBaseContext(),
                            ActionSelection.class);
                    selectionIntent.putExtra("Action", "LG_SWIPE_RIGHT");
                    startActivity(selectionIntent);
                }
                else {
                    editor.remove("LG_SWIPE_RIGHT").commit();
                    editor.remove("LG_SWIPE_RIGHT_intent").commit();
                    preference.setSummary(null);
                }
            }



            // The transition runs for every accepted change unless show_animation is false; the
            // default is true.
            if (prefs.getBoolean("show_animation", true)) {
                overridePendingTransition(R.anim.show, R.anim.close);
            }
            // Every path returns true, so each change the listener sees is accepted.
            result = true;
            return result;
        }
    };


    @Override
    protected void onResume() {
        // Summaries are refreshed before super.onResume() runs. A missing label gives a null
        // summary, which shows no text.
        lg_swipe_left.setSummary(prefs.getString("LG_SWIPE_LEFT", null));
        lg_swipe_right.setSummary(prefs.getString("LG_SWIPE_RIGHT", null));

        super.onResume();
    }

    /**
     * Click listener for MessageBar
     */
    @Override
    public void onMessageClick(Parcelable token) {
        // A non-null token opens a system setting instead of closing the screen.
        if (null != token) {
            CommonAction.launchSystemSetting(this);
        }
    }

    @Override
    void findPreferenceKey() {

        // The casts must match the element types in the XML.
        gesture_receiver_enabled = (SwitchPreference) findPreference("gesture_receiver_enabled");
        gesture_receiver_enabled.setOnPreferenceChangeListener(onPreferenceChangeListener);
        lg_swipe_left = (CheckBoxPreference) findPreference("lg_swipe_left");
        lg_swipe_left.setOnPreferenceChangeListener(onPreferenceChangeListener);
        lg_swipe_right = (CheckBoxPreference) findPreference("lg_swipe_right");
        lg_swipe_right.setOnPreferenceChangeListener(onPreferenceChangeListener);

        // This is rebuilt with this activity each time keys are looked up, replacing the previous
        // instance.
        mMessageBar = new MessageBar(this);
        mMessageBar.setOnClickListener(this);


    }

    @Override
    void addPreferenceScreen() {

        addPreferencesFromResource(R.xml.settings_lg_gestures);

    }


    /**
     * Run the service, if it's not running
     */
    private void switcherOn() {
        // The HUD stays up until the timer task dismisses it, about 500 ms later.
        mProgressHUD = ProgressHUD.show(this, getString(R.string.loading_), true);

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Start the service, if it's not running
                if (!TaskarouService.isServiceRunning()) {
                    Intent serviceIntent = new Intent(getBaseContext(), TaskarouService.class);
                    getBaseContext().startService(serviceIntent);
                }

                if (mProgressHUD!=null) {
                    mProgressHUD.dismiss();
                }
                // Ends the one-shot Timer's thread after its single run.
                timer.cancel();
            }
        };
        timer.schedule(task, 500);
    }


}
