/*
 * Settings screen for HTC gestures: it loads the HTC gesture preference XML and sends every change
 * on the master switch and the four gesture checkboxes through one shared listener. Checking a
 * gesture opens ActionSelection with an "Action" extra that names it. Unchecking removes the
 * gesture's stored label and its "_intent" entry. Turning the switch on either shows a MessageBar
 * warning and rejects the change, when hard_startPref is set, or starts TaskarouService after a
 * delay behind a progress HUD. onResume reloads the summaries from the stored labels and removes
 * the checkboxes that are hidden on this device.
 */
package com.lornevia.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;

import com.home.taskarou.common.Common;
import com.home.taskarou.service.NotificationService;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.aiogestures.ProgressHUD;
import com.lornevia.aiogestures.R;

import java.util.Timer;
import java.util.TimerTask;

import net.simonvt.messagebar.MessageBar;

/**
 * This preference page contains specific settings for HTC gestures.
 */
public class HtcGesturePreference extends CustomPreference
        implements MessageBar.OnMessageClickListener {

    private SwitchPreference gesture_receiver_enabled;

    private CheckBoxPreference htc_tap;
    private CheckBoxPreference htc_swipe_down;
    private CheckBoxPreference htc_swipe_left;
    private CheckBoxPreference htc_swipe_right;

    /**
     * Parent category; onResume removes the hidden gesture checkboxes from it.
     */
    private PreferenceCategory htc_category;

    /**
     * Shown by switcherOn and dismissed by its timer task.
     */
    private ProgressHUD mProgressHUD;
    /**
     * This is held per instance. findPreferenceKey replaces it with a bar bound to this activity.
     */
    private MessageBar mMessageBar;


    /**
     * Set the value for each preference when a change is requested
     */
    private Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // Starts false, so the early return below rejects the switch change and the switch
            // stays off.
            boolean result = false;
            String key = preference.getKey();
            SharedPreferences.Editor editor = prefs.edit();

            // Turning the switch off changes nothing here, and the change is still accepted at the
            // end.
            if(key.equals("gesture_receiver_enabled")) {
                boolean activeService = (Boolean) newValue;

                if (activeService) {
                    // With hard_startPref set, the user gets the physical-key message and the
                    // switch is not turned on.
                    if (prefs.getBoolean("hard_startPref", false)) {
                        messageForHTC();
                        return result;
                    } else {
                        // When NotificationService.isNeedKeys() is true, that service is also
                        // started with action "no_key" before switcherOn runs.
                        if (NotificationService.isNeedKeys()) {
                            startService(new Intent(getBaseContext(), NotificationService.class)
                                    .setAction("no_key"));
                        }
                        switcherOn();
                    }

                }
            }
            else if (key.equals("htc_tap")) {
                boolean enabled = (Boolean) newValue;
                if(enabled) {
                    // onResume later shows the "HTC_TAP" string as this checkbox's summary.
                    Intent selectionIntent = new Intent(HtcGesturePreference.this.getBaseContext(),
                            ActionSelection.class);
                    selectionIntent.putExtra("Action", "HTC_TAP");
                    startActivity(selectionIntent);
                }
                else {
                    // The label key and its companion are removed and committed one at a time; for
                    // this gesture they are "HTC_TAP" and "HTC_TAP_intent".
                    editor.remove("HTC_TAP").commit();
                    editor.remove("HTC_TAP_intent").commit();
                    preference.setSummary(null);
                }
            }
            else if (key.equals("htc_swipe_down")) {
                boolean enabled = (Boolean) newValue;
                if(enabled) {
                    Intent selectionIntent = new Intent(HtcGesturePreference.this.getBaseContext(),
                            com.home.taskarou.util.ActionSelection.class);
                    selectionIntent.putExtra("Action", "HTC_SWIPE_DOWN");
                    startActivity(selectionIntent);
                }
                else {
                    editor.remove("HTC_SWIPE_DOWN").commit();
                    editor.remove("HTC_SWIPE_DOWN_intent").commit();
                    preference.setSummary(null);
                }
            }
            else if (key.equals("htc_swipe_left")) {
                boolean enabled = (Boolean) newValue;
                if(enabled) {
                    Intent selectionIntent = new Intent(HtcGesturePreference.this.getBaseContext(),
                            com.home.taskarou.util.ActionSelection.class);
                    selectionIntent.putExtra("Action", "HTC_SWIPE_LEFT");
                    startActivity(selectionIntent);
                }
                else {
                    editor.remove("HTC_SWIPE_LEFT").commit();
                    editor.remove("HTC_SWIPE_LEFT_intent").commit();
                    preference.setSummary(null);
                }
            }
            else if (key.equals("htc_swipe_right")) {
                boolean enabled = (Boolean) newValue;
                if(enabled) {
                    Intent selectionIntent = new Intent(HtcGesturePreference.this.getBaseContext(),
                            com.home.taskarou.util.ActionSelection.class);
                    selectionIntent.putExtra("Action", "HTC_SWIPE_RIGHT");
                    startActivity(selectionIntent);
                }
                else {
                    editor.remove("HTC_SWIPE_RIGHT").commit();
                    editor.remove("HTC_SWIPE_RIGHT_intent").commit();
                    preference.setSummary(null);
                }
            }



            // Each accepted change, including keys that match no branch, plays the show/close
            // transition unless show_animation is false; its default is true.
            if (prefs.getBoolean("show_animation", true)) {
                overridePendingTransition(R.anim.show, R.anim.close);
            }
            result = true;
            return result;
        }
    };


    @Override
    protected void onResume() {
        super.onResume();

        if(htc_swipe_down != null) {
            htc_swipe_down.setSummary(prefs.getString("HTC_SWIPE_DOWN", null));
        }
        htc_tap.setSummary(prefs.getString("HTC_TAP", null));

        // The left and right checkboxes are removed on every resume, so they never appear even
        // though findPreferenceKey wires them up.
        if(htc_swipe_left != null) {
            htc_category.removePreference(htc_swipe_left);
        }
        if(htc_swipe_right != null) {
            htc_category.removePreference(htc_swipe_right);
        }
        // On API 21 and later, swipe-down is stored as false and its checkbox is removed. This
        // editor is the inherited one, not the listener's local.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // For Lollipop
            editor.putBoolean("htc_swipe_down", false).commit();
            if(htc_swipe_down != null) {
                htc_category.removePreference(htc_swipe_down);
            }
        }
    }

    /**
     * Click listener for MessageBar
     */
    @Override
    public void onMessageClick(Parcelable token) {
        // A non-null token closes this screen.
        if (null != token) {
            finish();
        }
    }

    private void messageForHTC() {

        // Earlier messages are cleared, with a 100 ms pause through Common.sleepThread, before the
        // new text is shown.
        mMessageBar.clear();
        Common.sleepThread(100);
        mMessageBar.show(getBaseContext().getString(R.string.physical_key_remapping_will_be_turned_off));

    }

    @Override
    void findPreferenceKey() {

        // Each cast must match the element type in the XML, or findPreferenceKey throws
        // ClassCastException.
        gesture_receiver_enabled = (SwitchPreference) findPreference("gesture_receiver_enabled");
        gesture_receiver_enabled.setOnPreferenceChangeListener(onPreferenceChangeListener);
        gesture_receiver_enabled.setSummary(R.string.gesture_option_enabled);

        htc_tap = (CheckBoxPreference) findPreference("htc_tap");
        htc_tap.setOnPreferenceChangeListener(onPreferenceChangeListener);

        htc_swipe_down = (CheckBoxPreference) findPreference("htc_swipe_down");
        htc_swipe_down.setOnPreferenceChangeListener(onPreferenceChangeListener);
        htc_swipe_left = (CheckBoxPreference) findPreference("htc_swipe_left");
        htc_swipe_left.setOnPreferenceChangeListener(onPreferenceChangeListener);
        htc_swipe_right = (CheckBoxPreference) findPreference("htc_swipe_right");
        htc_swipe_right.setOnPreferenceChangeListener(onPreferenceChangeListener);

        htc_category = (PreferenceCategory) findPreference("htc_category");

        // This is rebuilt with this activity each time keys are looked up, replacing the previous
        // instance.
        mMessageBar = new MessageBar(this);
        mMessageBar.setOnClickListener(this);

    }

    @Override
    void addPreferenceScreen() {

        addPreferencesFromResource(R.xml.settings_htc_gestures);

    }

    /**
     * Run the service, if it's not running
     */
    private void switcherOn() {
        // The HUD is shown at once; the service check runs on the Timer's own thread 500 ms later.
        mProgressHUD = ProgressHUD.show(this, getString(R.string.loading_), true);

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Start the service, if it's not running
                if (!TaskarouService.isServiceRunning()) {
                    // Runs only when TaskarouService.isServiceRunning() reports false, so repeated
                    // toggles don't restart a running service.
                    Intent serviceIntent = new Intent(getBaseContext(), TaskarouService.class);
                    getBaseContext().startService(serviceIntent);
                }

                if (mProgressHUD != null) {
                    mProgressHUD.dismiss();
                }
                // A single run is scheduled; cancelling afterwards lets the Timer's background
                // thread end.
                timer.cancel();
            }
        };
        timer.schedule(task, 500);
    }



}
