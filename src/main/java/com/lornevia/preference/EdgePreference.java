/*
 * Settings screen for the edges that saves choices in the default shared preferences and pushes
 * live changes to a bound TaskarouService. onStart binds the service when any of the touch, mouse
 * or stylus start flags is set, and otherwise unbinds and stops it; onStop unbinds. mConnection
 * fills mBinder once connected, and the shared change listener sends each preference key either to
 * derived stored booleans or to a binder call. Seekbar changes also post this Runnable on a
 * Handler, which reapplies the stored edge color 100 ms later.
 */
package com.lornevia.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.home.taskarou.service.TaskarouService;
import com.torriTra.home.taskarou.util.ColorPickerPreference;
import com.lornevia.aiogestures.R;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("deprecation")
public class EdgePreference extends PreferenceActivity implements Runnable {

    /*
     * GLOBAL VARIABLES
     */
    private static final String TAG = "TasKarouSettings";
    String current;
    String second;
    private Handler handler;
    public static final String FULL_SCREEN_PREF = "fullScreenPref";
    public static final String CUSTOM_SHORTCUTS_PREF = "customPieShortcutsPref";
    public static final String FOREGROUND_FLAG = "foregroundFlag";
    public static final boolean FOREGROUND_FLAG_DEFAULT = false;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it is null before the first
     * connection.
     */
    protected TaskarouService.TasKarouServiceBinder mBinder;
    /**
     * A flag indicating whether we have called bind on the service.
     */
    protected AtomicBoolean mBound = new AtomicBoolean(false);
    /**
     * True from a successful bindService until unbindKM runs, so a second bind cannot be requested
     * while the first connection is still pending, a case mBound alone would not catch.
     */
    private boolean mBindRequested;
    /**
     * Class for interacting with the main interface of the service.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        // The compare-and-set stores the binder only on the change from unbound to bound; a
        // repeated connect while already flagged bound keeps the old binder and logs an error.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.
            if (mBound.compareAndSet(false, true)) {
                mBinder = (TaskarouService.TasKarouServiceBinder) service;  //only update if flag is false
            } else {
                Log.e(TAG, "Unable to set service binder! Flag 'mBound' is not 'false'.");
            }
        }

        // Mirrors the connect case: the binder is dropped only if the flag was set. An explicit
        // unbindService does not call this, so unbindKM resets the flag itself.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            if (mBound.compareAndSet(true, false)) {
                mBinder = null;
            } else {
                Log.e(TAG, "Unable to reset service binder. Flag 'mBound' is not 'true'.");
            }
        }
    };
    /**
     * Every mBinder call below needs the service to be connected. mBinder is null until
     * onServiceConnected runs, and the calls are skipped until then.
     */
    Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String prefKey = preference.getKey();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor;
			/* update local value as well */
            editor = prefs.edit();
            // The multiselect value is matched by substring on its string form, so each option
            // becomes its own stored boolean: a selection holding vibration and toast gives
            // vibrate_feedback true, show_toast true and show_animation false. Each put is
            // committed on its own.
            if (prefKey.equals("feedback_multiselect")) {
                if (newValue.toString().contains("vibration")) {
                    editor.putBoolean("vibrate_feedback", true).commit();
                } else {
                    editor.putBoolean("vibrate_feedback", false).commit();
                }
                if (newValue.toString().contains("toast")) {
                    editor.putBoolean("show_toast", true).commit();
                } else {
                    editor.putBoolean("show_toast", false).commit();
                }
                if (newValue.toString().contains("animation")) {
                    editor.putBoolean("show_animation", true).commit();
                } else {
                    editor.putBoolean("show_animation", false).commit();
                }
            } else if (mBinder == null) {
                // The service is not connected: the change is stored, and the edges read it when
                // the service starts.
            } else if (prefKey.equals("seekbar_edge")) {
                // the first decimal of the value tells which edge setting changed
                int value = Math.round((float) newValue);
                // The tenths digit carries the meaning: for 48.2 the rounded value is 48 and diff
                // is round(0.2 × 10) = 2, so the thickness becomes 48. Only tenths 1 to 4 match;
                // from .5 upward rounding goes up and diff turns negative (48.6 gives 49 and -4),
                // so nothing is updated. The cast needs newValue to be a Float.
                int diff = Math.round(((float) newValue - value) * 10);
                if (diff == 1) {
                    mBinder.updateCornerSize(value);
                } else if (diff == 2) {
                    mBinder.updateEdgesThickness(value);
                } else if (diff == 3) {
                    // Cases 3 and 4 pass no value, so the rounded number is ignored for them.
                    mBinder.updateEdgesHeight();
                } else if (diff == 4) {
                    mBinder.updateAllEdges();
                }
                // The color is reapplied through run() 100 ms after any seekbar change, even when
                // no branch above matched.
                handler.postDelayed(EdgePreference.this, 100);
            } else if (prefKey.equals(FOREGROUND_FLAG)) //update foreground status active/inactive
            {
                // The cast requires newValue to be a Boolean.
                mBinder.updateForegroundStatus((Boolean) newValue);
            } else if (prefKey.equals(CUSTOM_SHORTCUTS_PREF)) {
                //update pie menu with shortcuts
                mBinder.updatePieMenu();
            } else if (prefKey.equals("edgeColorPicker")) {
                //change edge color dynamically
                mBinder.updateEdgesColor((int) newValue);
            }

            // Returning true lets the preference store newValue under its key, in every branch
            // including the one that skips the service.
            return true;
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before initPreferences, which looks them up by key and
        // casts them; handler is only used by later change events, so creating it last is enough.
        addPreferencesFromResource(R.xml.settings_edge_preference);
        initPreferences();
        handler = new Handler();
    }

    private void initPreferences() {

        PreferenceManager prefManager = getPreferenceManager();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getBaseContext());
        //color picker dialog
        Preference colorPickerPreference = (Preference) findPreference("edgeColorPicker");
        colorPickerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The picker starts at the stored myColor, or white at alpha 0x66 when none is
                // stored, and is handed mPrefChangeListener, whose edgeColorPicker branch sends an
                // int color to the service.
                int defaultColor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("myColor", 0x66ffffff);
                Bundle args = new Bundle(1);
                args.putInt("default_color", defaultColor);

                ColorPickerPreference dialogFragment = ColorPickerPreference.newInstance(preference, args, mPrefChangeListener);
                setTheme(android.R.style.Theme_DeviceDefault_Dialog);
                dialogFragment.show(getFragmentManager(), "Trigger edges color picker");

                return true;
            }
        });

        MultiSelectListPreference feedback_type = (MultiSelectListPreference) findPreference("feedback_multiselect");
        feedback_type.setOnPreferenceChangeListener(mPrefChangeListener);

        // Shares the listener, whose seekbar_edge branch decodes the value's tenths digit.
        SeekbarActivity cornerSize = (SeekbarActivity) findPreference("seekbar_edge");
        cornerSize.setOnPreferenceChangeListener(mPrefChangeListener);


    }


    protected void launchService() {
        // BIND_AUTO_CREATE in bindKM creates the service if it is not yet running.
        Intent intent = new Intent(getApplicationContext(), TaskarouService.class);
        bindKM(intent);

    }

    /*
     * Stop the service, if running.
     */
    protected void stopService() {
        // Unbinding first matters: a service still bound with BIND_AUTO_CREATE stays alive after
        // stopService.
        unbindKM();
        stopService(new Intent(getApplicationContext(), TaskarouService.class));
    }

    protected void bindKM(Intent intent) {
        // Skips the request when already bound or while an earlier bind is pending.
        if (!mBound.get() && !mBindRequested) {
            mBindRequested = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    protected void unbindKM() {
        if (mBindRequested) {
            // Clearing the flag first keeps a second call from unbinding again, which would throw
            // for a connection that is no longer registered.
            mBindRequested = false;
            unbindService(mConnection);
            mBound.compareAndSet(true, false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with the bind in onStart, so the activity holds no connection while it is not
        // visible.
        unbindKM();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getBaseContext());

        // Any one of the three start flags keeps the service running; with all three false it is
        // unbound and stopped.
        if ((prefs.getBoolean("touch_startPref", false) == true) ||
                (prefs.getBoolean("mouse_startPref", false) == true) ||
                (prefs.getBoolean("stylus_startPref", false) == true)) {
            launchService();
        } else {
            stopService();
        }
    }

    @Override
    public void run() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Reads the stored color instead of taking a value, so it applies whatever myColor holds
        // when the delayed post fires.
        mBinder.updateEdgesColor(prefs.getInt("myColor", 0x66ffffff));
    }

    public void vibrationStrengthDialog() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int selectedNumber = 0;
        // Stored durations map to list positions: 30→1, 50→2, 75→3, 100→4. Any other value,
        // including 10, selects position 0.
        int vibrate_strength = prefs.getInt("vibrate_strength", 30);
        if (vibrate_strength == 30) {
            selectedNumber = 1;
        } else if (vibrate_strength == 50) {
            selectedNumber = 2;
        } else if (vibrate_strength == 75) {
            selectedNumber = 3;
        } else if (vibrate_strength == 100) {
            selectedNumber = 4;
        }

        // Label order must match both the position mapping above and the switch below, with
        // position 0 being 10 ms.
        String[] durationLabels = new String[]{getString(R.string._10_ms),
                getString(R.string._30_ms),
                getString(R.string._50_ms),
                getString(R.string._75_ms),
                getString(R.string._100_ms)
        };

        Dialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.vibration_duration))
                .setSingleChoiceItems(durationLabels, selectedNumber, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        SharedPreferences.Editor editor;
                        editor = prefs.edit();
                        // Maps the tapped position back to milliseconds: tapping position 3 stores
                        // 75, and the preview below then vibrates for 75 ms.
                        switch (which) {
                            case 0:
                                editor.putInt("vibrate_strength", 10).commit();
                                break;
                            case 1:
                                editor.putInt("vibrate_strength", 30).commit();
                                break;
                            case 2:
                                editor.putInt("vibrate_strength", 50).commit();
                                break;
                            case 3:
                                editor.putInt("vibrate_strength", 75).commit();
                                break;
                            case 4:
                                editor.putInt("vibrate_strength", 100).commit();
                                break;
                        }
                        dialog.dismiss();
                        // Reads the value just committed, so the chosen duration is felt as a
                        // preview.
                        vibrator.vibrate(prefs.getInt("vibrate_strength", 30));
                    }
                })
                .create();
        alertDialog.show();


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar home button closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On release, the touch point is tested against the decor view's hit rectangle; a point
        // outside it finishes the activity, and every other event gets the default handling.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Rect dialogBounds = new Rect(0, 0, 0, 0);
            getWindow().getDecorView().getHitRect(dialogBounds);
            boolean clickedOutside = !dialogBounds.contains((int) event.getX(), (int) event.getY());
            if (clickedOutside) {
                finish();
                return true;
            }
        }

        return super.onTouchEvent(event);
    }
}
