/*
 * A floating quick-settings panel of nine buttons that switch or open system settings for Wi-Fi,
 * Bluetooth, flashlight (or sound), brightness, mobile data (or account sync), rotation, location,
 * airplane mode and the settings app. A short click acts through a toggle controller, a root shell
 * command or a settings screen. It then queues refreshRunnable at 1, 2, 4 and 8 seconds so the
 * icons catch up with changes that finish later. A long click vibrates and opens the matching
 * settings screen. refreshRunnable also runs on resume and redraws every button, the clock title
 * and, through a battery broadcast receiver, the left window icon.
 */
package com.lornevia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.velraria.apps.quicksettings.utils.AirplaneToggleController;
import com.velraria.apps.quicksettings.utils.BluetoothToggleController;
import com.velraria.apps.quicksettings.utils.DataConManager;
import com.velraria.apps.quicksettings.utils.GpsToggleController;
import com.velraria.apps.quicksettings.utils.PhoneRotationToggleController;
import com.velraria.apps.quicksettings.utils.WifiToggleController;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.common.RootContext;
import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class QuickSettingsActivity extends Activity {

    /**
     * Read once per instance; the airplane branch compares it with 17 and the GPS helpers compare
     * it with 19.
     */
    private final int SDK_INT = Build.VERSION.SDK_INT;

    /**
     * Each controller is built from the application context in onCreate, bound to its button by
     * initToggleButton, refreshed by refreshRunnable and paused in onPause.
     */
    private BluetoothToggleController mBluetoothToggleController;

    private WifiToggleController mWifiToggleController;

    private GpsToggleController mGpsToggleController;

    private PhoneRotationToggleController mPhoneRotationToggleController;

    private AirplaneToggleController mAirplaneToggleController;

    /**
     * Used both to read the mobile-data state for the icon and, below Lollipop, to switch it from
     * a background thread.
     */
    private DataConManager mDataConManager;

    /**
     * All buttons are looked up and wired in onCreate, so they are non-null for every listener and
     * refresh that runs later.
     */
    private Button btnToggleWifi;

    private Button btnToggleBluetooth;

    /**
     * Shows the sound state instead of the torch on devices without a flashlight.
     */
    private Button btnToggleFlashlight;

    private Button btnTogglePhoneBrightness;

    /**
     * Shows account sync instead of mobile data when Common.hasMobileConnection is false.
     */
    private Button btnToggleMobileNetwork;

    private Button btnTogglePhoneRotation;

    private Button btnToggleSettings;

    private Button btnToggleGpsSettings;

    private Button btnToggleAirPlane;

    /**
     * Only used to give a short buzz on long click.
     */
    private Vibrator vt;

    /**
     * Created on the main thread in onCreate, so every runnable posted here runs on the UI thread
     * and may touch views.
     */
    private Handler mhandler;

    /**
     * Static like mCamera, so the torch state survives the activity being recreated while the
     * camera stays open.
     */
    private static boolean flashEnabled;

    /**
     * Flips GPS based on the live provider state rather than a cached value. Writing secure
     * settings can throw, so each branch shows a toast instead of crashing.
     */
    final private Runnable gpsRunnable = new Runnable() {
        @Override
        public void run() {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean isTurnOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isTurnOn) {
                try {
                    turnGpsOff();
                } catch (Exception ex) {
                    AppContext.makeToast(QuickSettingsActivity.this.getString(R.string.cannot_start_action));
                }
            } else {
                try {
                    turnGpsOn();
                } catch (Exception ex) {
                    AppContext.makeToast(QuickSettingsActivity.this.getString(R.string.cannot_start_action));
                }
            }
        }
    };

    /**
     * Re-reads every setting and redraws all buttons, the title and the battery icon; safe to run
     * repeatedly.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            mBluetoothToggleController.doOnActivityResume();
            mWifiToggleController.doOnActivityResume();
            mGpsToggleController.doOnActivityResume();
            mPhoneRotationToggleController.doOnActivityResume();
            mAirplaneToggleController.doOnActivityResume();
            updateDataNetworkButtonUI();
            flashlightRunnable();
            updateBrightness();
            setTitleAndIcon();
        }
    };

    private OnClickListener viewOnClickListener = new OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            // Dropping earlier pending refreshes first keeps at most one batch queued, so rapid
            // taps don't stack up redraws. The doubling delays cover toggles such as Wi-Fi or
            // Bluetooth that take seconds to settle.
            mhandler.removeCallbacks(refreshRunnable);
            mhandler.postDelayed(refreshRunnable, 1000);
            mhandler.postDelayed(refreshRunnable, 2000);
            mhandler.postDelayed(refreshRunnable, 4000);
            mhandler.postDelayed(refreshRunnable, 8000);
            switch (v.getId()) {
            case R.id.btn_togle_wifi:
                // Taps during ENABLING or DISABLING are ignored. After a request is sent the
                // button is disabled, so a second tap cannot issue an opposite request
                // mid-transition.
                if (mWifiToggleController.getWifiState() != WifiManager.WIFI_STATE_ENABLING && mWifiToggleController.getWifiState() != WifiManager.WIFI_STATE_DISABLING) {
                    if (mWifiToggleController.isWifiEnabled()) {
                        mWifiToggleController.disableWifi();
                    } else {
                        mWifiToggleController.enableWifi();
                    }
                    btnToggleWifi.setEnabled(false);
                }
                break;
            case R.id.btn_togle_bluetooth:
                // Same guard as Wi-Fi: a request is only sent from a settled Bluetooth state, and
                // the button is disabled until a refresh redraws it.
                if (mBluetoothToggleController.getBluetoothState() != BluetoothAdapter.STATE_TURNING_ON && mBluetoothToggleController.getBluetoothState() != BluetoothAdapter.STATE_TURNING_OFF) {
                    if (mBluetoothToggleController.isBluetoothTurnedOn()) {
                        mBluetoothToggleController.disableBluetooth();
                    } else {
                        mBluetoothToggleController.enableBluetooth();
                    }
                    btnToggleBluetooth.setEnabled(false);
                }
                break;
            case R.id.btn_togle_flashlight:
                // Without a flashlight the same button toggles mute. Only the flashlight path can
                // fail and skip the icon update through the inner break.
                if (CommonAction.hasFlashlight(getBaseContext())) {
                    // The flag is flipped before switchFlash because switchFlash reads it to
                    // decide between opening the torch and releasing the camera.
                    flashEnabled = !flashEnabled;
                    try {
                        switchFlash();
                    } catch (Exception e) {
                        Toast.makeText(getBaseContext(), R.string.camera_not_found_, Toast.LENGTH_SHORT).show();
                        // Undoes the flip above so the flag matches the torch, which switchFlash
                        // has already released on failure.
                        flashEnabled = !flashEnabled ? true : false;
                        e.printStackTrace();
                        break;
                    }
                } else {
                    soundIcon(getBaseContext());
                    CommonAction.toggleMute(getBaseContext(), false);
                }
                flashlightRunnable();
                break;
            case R.id.btn_togle_airplane:
                // Below API 17 the controller writes airplane mode itself. From 17 on, it is only
                // toggled while a root shell is running; otherwise the user is sent to the
                // settings screen.
                if (SDK_INT < 17) {
                    if (mAirplaneToggleController.isAirplaneTurnedOn())
                        mAirplaneToggleController.disableAirplane();
                    else
                        mAirplaneToggleController.enableAirplane();

                } else {
                    if (!RootContext.isRootShellRunning())
                        goToAirplaneSetting();
                    else {
                        try {
                            // The result is unused; the call only tests whether this package is
                            // installed. If it is present the controller is used, and if not the
                            // NameNotFoundException branch drives the setting through shell
                            // commands.
                            getPackageManager().getPackageInfo("lv.id.dm.airplanemhx", 0);
                            try {
                                if (mAirplaneToggleController.isAirplaneTurnedOn())
                                    mAirplaneToggleController.disableAirplane();
                                else
                                    mAirplaneToggleController.enableAirplane();
                            } catch (Exception e) {
                                goToAirplaneSetting();
                                e.printStackTrace();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            try {
                                if (mAirplaneToggleController.isAirplaneTurnedOn()) {
                                    // The global value is written before the broadcast so
                                    // receivers of AIRPLANE_MODE read the new state.
                                    RootContext.commandCapture(getBaseContext(), "settings put global airplane_mode_on 0");
                                    RootContext.commandCapture(getBaseContext(), "am broadcast -a android.intent.action.AIRPLANE_MODE");
                                } else {
                                    RootContext.commandCapture(getBaseContext(), "settings put global airplane_mode_on 1");
                                    RootContext.commandCapture(getBaseContext(), "am broadcast -a android.intent.action.AIRPLANE_MODE");
                                }
                            } catch (Exception ex) {
                                goToAirplaneSetting();
                                ex.printStackTrace();
                            }
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case R.id.btn_togle_mobile_data:
                // Without a mobile connection the button toggles the master auto-sync flag instead
                // of data.
                if (Common.hasMobileConnection(getBaseContext())) {
                    if (mDataConManager.getMobileDataEnabled()) {
                        // On Lollipop and later without root, the data-usage screen is opened for
                        // the user. Otherwise the switch runs on a new thread so the root command
                        // or manager call does not block the UI thread.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && !RootContext.isRootShellRunning()) {
                            launchMobileData();
                        } else {
                            new Thread(new Runnable() {
                                public void run() {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        manageData21(0);
                                    else
                                        mDataConManager.switchMobileEnableState(false);
                                }
                            }).start();
                        }
                    } else { // mobile data disabled
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && !RootContext.isRootShellRunning()) {
                            launchMobileData();
                        } else {
                            new Thread(new Runnable() {
                                public void run() {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        manageData21(1);
                                    else
                                        mDataConManager.switchMobileEnableState(true);
                                }
                            }).start();
                        }
                    }
                } else {
                    // Flips master sync and redraws at once, because syncIcon reads this same
                    // flag.
                    if (ContentResolver.getMasterSyncAutomatically()) {
                        ContentResolver.setMasterSyncAutomatically(false);
                    } else {
                        ContentResolver.setMasterSyncAutomatically(true);
                    }
                    syncIcon();
                }
                break;
            case R.id.btn_togle_brightness:
                toggleAutoBrightness();
                break;
            case R.id.btn_togle_gps_settings:
                Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // Location is switched directly only with a running root shell and
                // Common.hasPermission true; every other case opens the location settings screen.
                if (RootContext.isRootShellRunning()) {
                    if (Common.hasPermission(getBaseContext())) {
                        // Removing a still-pending gpsRunnable before posting keeps two quick taps
                        // from toggling twice.
                        mhandler.removeCallbacks(gpsRunnable);
                        mhandler.post(gpsRunnable);
                    } else
                        try {
                            startActivity(mIntent);
                        } catch (Exception e) {
                            AppContext.makeToast(getString(R.string.cannot_start_action));
                        }
                } else {
                    try {
                        startActivity(mIntent);
                    } catch (Exception e) {
                        AppContext.makeToast(getString(R.string.cannot_start_action));
                    }
                }
                break;
            case R.id.btn_togle_phone_rotation:
                // The controller returns an int where 0 means rotation is off, so 0 turns it on
                // and any other value turns it off.
                if (mPhoneRotationToggleController.isPhoneRotationTurnedOn() == 0)
                    mPhoneRotationToggleController.setPhoneRotationState(true);
                else
                    mPhoneRotationToggleController.setPhoneRotationState(false);
                break;
            case R.id.btn_togle_settings:
                CommonAction.launchSystemSetting(getBaseContext());
                break;
            default:
                AppContext.makeToast("Cannot find any event handling for this button clicked!");
                break;
            }
        }
    };

    private OnLongClickListener viewOnLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Vibration length in milliseconds comes from the shared preference, 20 ms if unset.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(QuickSettingsActivity.this.getBaseContext());
            int size = prefs.getInt("vibrate_strength", 20);
            vt.vibrate(size);
            switch (v.getId()) {
            case R.id.btn_togle_wifi:
                Intent mIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                try {
                    startActivity(mIntent);
                } catch (android.content.ActivityNotFoundException e) {
                    AppContext.makeToast(getString(R.string.cannot_start_action));
                }
                break;
            case R.id.btn_togle_bluetooth:
                Intent mIntent2 = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                mIntent2.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                try {
                    startActivity(mIntent2);
                } catch (android.content.ActivityNotFoundException e) {
                    AppContext.makeToast(getString(R.string.cannot_start_action));
                }
                break;
            // Unlike the other buttons, a long press on the torch still toggles it; without a
            // flashlight it opens sound settings. On failure the break leaves the switch and the
            // listener still returns true.
            case R.id.btn_togle_flashlight:
                if (CommonAction.hasFlashlight(getBaseContext())) {
                    flashEnabled = !flashEnabled;
                    try {
                        switchFlash();
                    } catch (Exception e) {
                        Toast.makeText(getBaseContext(), R.string.camera_not_found_, Toast.LENGTH_SHORT).show();
                        flashEnabled = !flashEnabled ? true : false;
                        e.printStackTrace();
                        break;
                    }
                } else {
                    launchSoundSettings();
                }
                flashlightRunnable();
                return true;
            case R.id.btn_togle_brightness:
                Intent mIntent31 = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                mIntent31.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                try {
                    startActivity(mIntent31);
                } catch (android.content.ActivityNotFoundException e) {
                    AppContext.makeToast(getString(R.string.cannot_start_action));
                }
                break;

            case R.id.btn_togle_phone_rotation:
                Intent mIntent41 = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                mIntent41.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                try {
                    startActivity(mIntent41);
                } catch (android.content.ActivityNotFoundException e) {
                    AppContext.makeToast(getString(R.string.cannot_start_action));
                }
                break;
            case R.id.btn_togle_mobile_data:
                // Opens the screen that matches what a short click on this button controls: data
                // usage or sync settings.
                if (Common.hasMobileConnection(getBaseContext()))
                    launchMobileData();
                else
                    launchSyncSettings();
                break;
            case R.id.btn_togle_airplane:
                goToAirplaneSetting();
                break;
            case R.id.btn_togle_gps_settings:
                Intent mIntent5 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mIntent5.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                try {
                    startActivity(mIntent5);
                } catch (android.content.ActivityNotFoundException e) {
                    AppContext.makeToast(getString(R.string.cannot_start_action));
                } catch (SecurityException se) {
                    se.printStackTrace();
                    AppContext.makeToast(getString(R.string.cannot_start_action));
                }
                break;
            case R.id.btn_togle_settings:
                CommonAction.launchSystemSetting(getBaseContext());
                break;

            default:
                break;
            }

            // Returning true consumes the long press, so no click is delivered afterwards.
            return true;
        }
    };

    /**
     * Picks the title icon from the battery level, e.g. level 57 while discharging looks up
     * "drawable/stat_sys_battery_02_57", and while charging uses the charge_anim name. A FULL
     * status is treated as charging, and a missing level reads as 0. getIdentifier yields 0 when
     * no drawable has that name.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int batteryValue = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

                if (isCharging) {
                    String uri = "drawable/stat_sys_battery_02_charge_anim" + Integer.toString(batteryValue);
                    int imageResource = QuickSettingsActivity.this.getResources().getIdentifier(uri, null, QuickSettingsActivity.this.getPackageName());
                    setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, imageResource);
                } else {
                    String uri = "drawable/stat_sys_battery_02_" + Integer.toString(batteryValue);
                    int imageResource = QuickSettingsActivity.this.getResources().getIdentifier(uri, null, QuickSettingsActivity.this.getPackageName());
                    setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, imageResource);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets a tap outside the window close the panel.
        setFinishOnTouchOutside(true);
        // Window features must be requested before setContentView, which follows later in this
        // method.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        mBluetoothToggleController = new BluetoothToggleController(getApplicationContext());
        mWifiToggleController = new WifiToggleController(getApplicationContext());
        mGpsToggleController = new GpsToggleController(getApplicationContext());
        mPhoneRotationToggleController = new PhoneRotationToggleController(getApplicationContext());
        mAirplaneToggleController = new AirplaneToggleController(getApplicationContext());

        setContentView(R.layout.quick_settings_main);
        mDataConManager = new DataConManager(getApplicationContext());

        btnToggleWifi = (Button) this.findViewById(R.id.btn_togle_wifi);
        btnToggleWifi.setOnClickListener(viewOnClickListener);
        btnToggleWifi.setOnLongClickListener(viewOnLongClickListener);

        btnToggleBluetooth = (Button) this.findViewById(R.id.btn_togle_bluetooth);
        btnToggleBluetooth.setOnClickListener(viewOnClickListener);
        btnToggleBluetooth.setOnLongClickListener(viewOnLongClickListener);

        btnTogglePhoneRotation = (Button) this.findViewById(R.id.btn_togle_phone_rotation);
        btnTogglePhoneRotation.setOnClickListener(viewOnClickListener);
        btnTogglePhoneRotation.setOnLongClickListener(viewOnLongClickListener);

        btnToggleSettings = (Button) this.findViewById(R.id.btn_togle_settings);
        btnToggleSettings.setOnClickListener(viewOnClickListener);
        btnToggleSettings.setOnLongClickListener(viewOnLongClickListener);

        btnToggleMobileNetwork = (Button) this.findViewById(R.id.btn_togle_mobile_data);
        btnToggleMobileNetwork.setOnClickListener(viewOnClickListener);
        btnToggleMobileNetwork.setOnLongClickListener(viewOnLongClickListener);

        btnToggleFlashlight = (Button) this.findViewById(R.id.btn_togle_flashlight);
        btnToggleFlashlight.setOnClickListener(viewOnClickListener);
        btnToggleFlashlight.setOnLongClickListener(viewOnLongClickListener);

        btnTogglePhoneBrightness = (Button) this.findViewById(R.id.btn_togle_brightness);
        btnTogglePhoneBrightness.setOnClickListener(viewOnClickListener);
        btnTogglePhoneBrightness.setOnLongClickListener(viewOnLongClickListener);

        btnToggleGpsSettings = (Button) this.findViewById(R.id.btn_togle_gps_settings);
        btnToggleGpsSettings.setOnClickListener(viewOnClickListener);
        btnToggleGpsSettings.setOnLongClickListener(viewOnLongClickListener);

        btnToggleAirPlane = (Button) this.findViewById(R.id.btn_togle_airplane);
        btnToggleAirPlane.setOnClickListener(viewOnClickListener);
        btnToggleAirPlane.setOnLongClickListener(viewOnLongClickListener);

        // Each controller gets a one-element array of the buttons it redraws.
        Button[] arrBluetoothBtnToggle = { btnToggleBluetooth };
        mBluetoothToggleController.initToggleButton(arrBluetoothBtnToggle);

        Button[] arrWifiBtnToggle = { btnToggleWifi };
        mWifiToggleController.initToggleButton(arrWifiBtnToggle);

        Button[] arrGpsBtnToggle = { btnToggleGpsSettings };
        mGpsToggleController.initToggleButton(arrGpsBtnToggle);

        Button[] arrPhoneRotationBtnToggle = { btnTogglePhoneRotation };
        mPhoneRotationToggleController.initToggleButton(arrPhoneRotationBtnToggle);

        Button[] arrPhoneAirplaneBtnToggle = { btnToggleAirPlane };
        mAirplaneToggleController.initToggleButton(arrPhoneAirplaneBtnToggle);

        vt = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Created last; listeners only fire after onCreate returns, so they always find it set.
        mhandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted rather than called so the redraw runs after the resume pass completes.
        mhandler.post(refreshRunnable);
    }

    /**
     * Opened by switchFlash when the torch turns on and released when it turns off or fails; null
     * whenever the torch is off.
     */
    private static Camera mCamera;

    /**
     * Despite its name, a plain method that redraws the torch button: the sound icon without a
     * flashlight, else on or off from flashEnabled.
     */
    private void flashlightRunnable() {
        if (!CommonAction.hasFlashlight(this))
            soundIcon(this);
        else if (flashEnabled)
            btnToggleFlashlight.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_flashlight_on, 0, 0);
        else
            btnToggleFlashlight.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_flashlight_off, 0, 0);
    }

    @SuppressWarnings("deprecation")
    private void soundIcon(Context context) {
        // Sets both text and icon because the button's own label names the flashlight.
        if (Common.isMute(context)) {
            btnToggleFlashlight.setText(getString(R.string.sound_off));
            btnToggleFlashlight.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.status_bar_toggle_mute_on, 0, 0);
        } else {
            btnToggleFlashlight.setText(getString(R.string.sound_on));
            btnToggleFlashlight.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.status_bar_toggle_mute_off, 0, 0);
        }
    }

    /**
     * A missing mode reads as -1, which is shown with the manual icon.
     */
    public void updateBrightness() {
        if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_brightness_on_auto, 0, 0);
        } else {
            btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_brightness_on_strong, 0, 0);
        }

        if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_brightness_on_auto, 0, 0);
        } else {
            btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stat_sys_brightness_on_strong, 0, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Refresh runs still queued are removed in onStop, not here.
        mBluetoothToggleController.doOnActivityPause();
        mWifiToggleController.doOnActivityPause();
        mGpsToggleController.doOnActivityPause();
        mPhoneRotationToggleController.doOnActivityPause();
        mAirplaneToggleController.doOnActivityPause();
    }

    /**
     * Without a mobile connection the button shows sync state; otherwise the icon follows the
     * mobile-data flag.
     */
    private void updateDataNetworkButtonUI() {
        if (!Common.hasMobileConnection(this))
            syncIcon();
        else if (mDataConManager.getMobileDataEnabled()) {
            btnToggleMobileNetwork.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_network_on, 0, 0);
        } else {
            btnToggleMobileNetwork.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_network_off, 0, 0);
        }
    }

    private void syncIcon() {
        if (ContentResolver.getMasterSyncAutomatically()) {
            btnToggleMobileNetwork.setText(getString(R.string.account_sync));
            btnToggleMobileNetwork.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_qs_sync_on, 0, 0);
        } else {
            btnToggleMobileNetwork.setText(getString(R.string.account_sync));
            btnToggleMobileNetwork.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_qs_sync_off, 0, 0);
        }
    }

    private void launchMobileData() {
        Intent intent = new Intent();
        // An explicit component in the system settings app; where it doesn't exist,
        // ActivityNotFoundException leads to the toast.
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppContext.makeToast(getString(R.string.cannot_start_action));
        }
    }

    private void launchSyncSettings() {
        Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppContext.makeToast(getString(R.string.cannot_start_action));
        }
    }

    private void launchSoundSettings() {
        Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppContext.makeToast(getString(R.string.cannot_start_action));
        }
    }

    @SuppressLint("NewApi")
    private void manageData21(int enabling) {
        RootContext.dataCommand(getBaseContext(), enabling);
    }

    /**
     * Flips between automatic and manual brightness and hands the manual level across. Leaving
     * automatic restores the saved level to the system setting and to this window. Entering
     * automatic first saves the current manual level. A mode of -1 counts as manual, so it becomes
     * automatic.
     */
    private void toggleAutoBrightness() {
        ContentResolver resolver = getContentResolver();
        int mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
        boolean currentlyAutomatic = (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        if (currentlyAutomatic) {
            mode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        } else {
            mode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        }
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);

        // Mode 0 is private, per-activity storage, so the saved level is not shared with other
        // activities.
        SharedPreferences settings = getPreferences(0);
        int manualBrightnessLevel = settings.getInt("manualBrightnessLevel", -1);
        // Levels below 1, including the -1 default, are never restored, so the first switch from
        // automatic without a saved level leaves brightness as it is.
        if (currentlyAutomatic && manualBrightnessLevel >= 1) {
            Log.d("BrightnessToggle", "Setting SCREEN_BRIGHTNESS to " + Integer.toString(manualBrightnessLevel));
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, manualBrightnessLevel);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // Window brightness is 0 to 1, so a saved level of 128 gives 128/255, about 0.50, and
            // the change shows at once.
            attrs.screenBrightness = manualBrightnessLevel / 255f;
            Log.d("BrightnessToggle", "Setting current brightness to " + Float.toString(attrs.screenBrightness));
            getWindow().setAttributes(attrs);
        } else {
            SharedPreferences.Editor editor = settings.edit();
            // Only levels of 1 or more are stored; -1 means the setting could not be read.
            int brightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1);
            if (brightness >= 1)
                editor.putInt("manualBrightnessLevel", brightness).commit();
        }
    }

    /**
     * Turning on opens the camera lazily, sets torch mode and starts a preview to light it. Any
     * RuntimeException releases and clears the camera, then is rethrown so the caller can restore
     * flashEnabled. Turning off stops the preview and releases the camera so other apps can open
     * it.
     */
    private void switchFlash() {
        if (flashEnabled) {
            if (mCamera == null)
                mCamera = Camera.open();

            try {
                Camera.Parameters params = mCamera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(params);
                mCamera.startPreview();
            } catch (RuntimeException e) {
                mCamera.release();
                mCamera = null;
                throw e;
            }
        } else {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The receiver is only registered once refreshRunnable has run, so unregistering can
            // throw if it never did; the catch covers that.
            unregisterReceiver(mBatInfoReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stops any queued refresh from touching views after destruction.
        mhandler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending refreshes are dropped while the panel is hidden; onResume posts a fresh one.
        mhandler.removeCallbacks(refreshRunnable);
    }

    /**
     * The hour is shifted only for 12-hour format. For example, 14:05 becomes "2:05", 0:05 becomes
     * "12:05" and 12 stays as it is. Minutes below 10 get a leading zero, so 7 becomes "07".
     */
    public void setTitleAndIcon() {
        Time t = new Time();
        t.setToNow();
        int hour = t.hour;
        int minute = t.minute;
        String minuteString = Integer.toString(minute);
        Calendar cal = Calendar.getInstance();
        // Formats like "Tue, March 4" in the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMMM d", Locale.getDefault());
        String strDate = sdf.format(cal.getTime());
        String dateLocale;
        // Chinese and Japanese locales get one extra character appended after the date.
        if (Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage()) || Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            // The date is wrapped in superscript and doubly reduced tags so it renders smaller and
            // raised beside the time.
            dateLocale = "<sup><small><small>" + strDate + "\u65e5" + "</small></small></sup>";
        } else
            dateLocale = "<sup><small><small>" + strDate + "</small></small></sup>";
        if (minute < 10) {
            minuteString = "0" + minuteString;
        }

        if (hour > 12) {
            if (!DateFormat.is24HourFormat(this))
                hour = hour - 12;
        } else if (hour == 0 && !DateFormat.is24HourFormat(this)) {
            hour = 12;
        }

        Spanned title = Html.fromHtml(hour + ":" + minuteString + "&nbsp;" + dateLocale);
        setTitle(title);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // right after registering and sets the icon without waiting for a change.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Tries the airplane settings screen, then the wireless settings screen, and only shows a
     * toast if neither exists.
     */
    public void goToAirplaneSetting() {
        Intent mIntent2 = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        mIntent2.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try {
            startActivity(mIntent2);
        } catch (android.content.ActivityNotFoundException e) {
            Intent mIntent21 = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
            mIntent21.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            try {
                startActivity(mIntent21);
            } catch (android.content.ActivityNotFoundException ex) {
                AppContext.makeToast(getString(R.string.cannot_start_action));
            }
        }
    }

    @SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
    private void turnGpsOn() {
        // From API 19 GPS is driven through LOCATION_MODE, where high accuracy includes the GPS
        // provider. Earlier versions switch the GPS provider alone. Both writes need
        // secure-settings access, and a failure throws to gpsRunnable.
        if (SDK_INT >= 19) {
            Settings.Secure.putInt(getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        } else {
            Settings.Secure.setLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER, true);
        }
    }

    @SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
    private void turnGpsOff() {
        // Battery-saving mode removes GPS but keeps network location, so this turns GPS off
        // without disabling location as a whole.
        if (SDK_INT >= 19) {
            Settings.Secure.putInt(getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        } else {
            Settings.Secure.setLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER, false);
        }
    }
}
