/*
 * Shows a floating quick-settings dialog from a started service, with buttons for Wi-Fi,
 * Bluetooth, rotation, mobile data or account sync, flashlight or sound, brightness, location,
 * airplane mode and a Settings shortcut. onCreate inflates the button layout, wires every button
 * to the two shared listeners and five of them to toggle controllers, then builds the dialog. The
 * dialog first becomes visible when the sticky battery broadcast reaches mBatInfoReceiver. A
 * one-second Timer posts refreshRunnable to the main-thread Handler so icons and labels follow
 * system state. Dismissing the dialog broadcasts a notice and stops the service, and onDestroy
 * unregisters receivers, pauses the controllers and cancels the timer.
 */
package com.home.taskarou.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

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
import java.util.Timer;
import java.util.TimerTask;

public class QuickSettingsService extends Service {
    private SharedPreferences prefs;
    /**
     * Shared editor for the two brightness keys, "previous_brightness" and
     * "manualBrightnessLevel"; commit() writes synchronously, so a later read in the same tap
     * already sees the value.
     */
    private SharedPreferences.Editor editor;
    private AlertDialog.Builder builder;
    /**
     * The one dialog this service shows, created at the end of onCreate. Receivers, delayed timers
     * and onDestroy all close it through this field, and closing it stops the service.
     */
    private AlertDialog dialog;
    /**
     * Refresh timer, cleared to null when cancelled, either by its own task when the screen goes
     * off or by onDestroy. Both copy it into a local first, so the cancel acts on the instance
     * that was read even if the field changes meanwhile.
     */
    private Timer mTimer;
    /**
     * Created in onCreate on the main thread, so runnables posted here change views on the UI
     * thread, while TimerTask bodies run on the timer's own thread.
     */
    private Handler mHandler;
    private BluetoothToggleController mBluetoothToggleController;
    private WifiToggleController mWifiToggleController;
    private GpsToggleController mGpsToggleController;
    private PhoneRotationToggleController mPhoneRotationToggleController;
    private AirplaneToggleController mAirplaneToggleController;
    private DataConManager mDataConManager;
    private Button btnToggleWifi;
    private Button btnToggleBluetooth;
    private Button btnTogglePhoneRotation;
    private Button btnToggleKeyboard;
    private Button btnToggleMobileNetwork;
    private Button btnToggleFlashlight;
    private Button btnTogglePhoneBrightness;
    private Button btnToggleGpsSettings;
    private Button btnToggleAirPlane;

    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when the user presses Home or opens recents, so the
     * dialog closes like a system panel. That dismissal runs the dismiss listener, which stops the
     * service.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                dialog.dismiss();
            }
        }
    };

    @Override
    public void onCreate ()
    {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        mBluetoothToggleController = new BluetoothToggleController(getApplicationContext());
        mWifiToggleController = new WifiToggleController(getApplicationContext());
        mGpsToggleController = new GpsToggleController(getApplicationContext());
        mPhoneRotationToggleController = new PhoneRotationToggleController(getApplicationContext());
        mAirplaneToggleController = new AirplaneToggleController(getApplicationContext());
        // Inflated with no parent because it becomes the dialog's content through builder.setView
        // further down.
        View mView = LayoutInflater.from(this).inflate(R.layout.quick_toggles, null, false);
        mDataConManager = new DataConManager(getApplicationContext());
        // Each of the nine buttons gets the same click and long-click listeners, which branch on
        // the view id. The ids looked up here must match the cases in viewOnClickListener and
        // viewOnLongClickListener.
        btnToggleWifi = (Button) mView.findViewById(R.id.btn_togle_wifi);
        btnToggleWifi.setOnClickListener(viewOnClickListener);
        btnToggleWifi.setOnLongClickListener(viewOnLongClickListener);

        btnToggleBluetooth = (Button) mView.findViewById(R.id.btn_togle_bluetooth);
        btnToggleBluetooth.setOnClickListener(viewOnClickListener);
        btnToggleBluetooth.setOnLongClickListener(viewOnLongClickListener);

        btnTogglePhoneRotation = (Button) mView.findViewById(R.id.btn_togle_phone_rotation);
        btnTogglePhoneRotation.setOnClickListener(viewOnClickListener);
        btnTogglePhoneRotation.setOnLongClickListener(viewOnLongClickListener);

        btnToggleKeyboard = (Button) mView.findViewById(R.id.btn_togle_keyboard);
        btnToggleKeyboard.setOnClickListener(viewOnClickListener);
        btnToggleKeyboard.setOnLongClickListener(viewOnLongClickListener);

        btnToggleMobileNetwork = (Button) mView.findViewById(R.id.btn_togle_mobile_data);
        btnToggleMobileNetwork.setOnClickListener(viewOnClickListener);
        btnToggleMobileNetwork.setOnLongClickListener(viewOnLongClickListener);

        btnToggleFlashlight = (Button) mView.findViewById(R.id.btn_togle_flashlight);
        btnToggleFlashlight.setOnClickListener(viewOnClickListener);
        btnToggleFlashlight.setOnLongClickListener(viewOnLongClickListener);

        btnTogglePhoneBrightness = (Button) mView.findViewById(R.id.btn_togle_brightness);
        btnTogglePhoneBrightness.setOnClickListener(viewOnClickListener);
        btnTogglePhoneBrightness.setOnLongClickListener(viewOnLongClickListener);

        btnToggleGpsSettings = (Button) mView.findViewById(R.id.btn_togle_gps_settings);
        btnToggleGpsSettings.setOnClickListener(viewOnClickListener);
        btnToggleGpsSettings.setOnLongClickListener(viewOnLongClickListener);

        btnToggleAirPlane = (Button) mView.findViewById(R.id.btn_togle_airplane);
        btnToggleAirPlane.setOnClickListener(viewOnClickListener);
        btnToggleAirPlane.setOnLongClickListener(viewOnLongClickListener);

        // Only five buttons are handed to controllers, and the refresh loop updates them through
        // doOnActivityResume. The keyboard, mobile data, flashlight and brightness buttons are
        // drawn by this class's own methods instead.
        Button[] arrBluetoothBtnToggle = {btnToggleBluetooth};
        mBluetoothToggleController.initToggleButton(arrBluetoothBtnToggle);

        Button[] arrWifiBtnToggle = {btnToggleWifi};
        mWifiToggleController.initToggleButton(arrWifiBtnToggle);

        Button[] arrGpsBtnToggle = {btnToggleGpsSettings};
        mGpsToggleController.initToggleButton(arrGpsBtnToggle);

        Button[] arrPhoneRotationBtnToggle = {btnTogglePhoneRotation};
        mPhoneRotationToggleController.initToggleButton(arrPhoneRotationBtnToggle);

        Button[] arrPhoneAirplaneBtnToggle = {btnToggleAirPlane};
        mAirplaneToggleController.initToggleButton(arrPhoneAirplaneBtnToggle);

        mHandler = new Handler();

        // The permission check runs once on a background thread and its result is discarded. The
        // GPS click case calls it again on the main thread and branches on that result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Common.hasPermission(getBaseContext());
            }
        }).start();

        if (mTimer == null) {
            mTimer = new Timer();
        }

        // Refresh the toggle states every second while the screen is on
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // With the screen off, the timer is cancelled and cleared. Only onCreate schedules
                // it, so refreshing stops for the rest of this service's life.
                if (!Common.isScreenActive(getBaseContext())) {
                    Timer timer = mTimer;
                    if (timer != null) {
                        timer.cancel();
                        mTimer = null;
                    }
                } else {
                    // This task runs on the Timer thread; views may only change on the main
                    // thread, so the refresh is posted to mHandler instead of being run here.
                    mHandler.post(refreshRunnable);
                }
            }
        }, 0, 1000);

        builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setView(mView);
        // The title holds the time and date read once at creation; refreshRunnable does not touch
        // it, so it does not advance while the dialog stays open.
        builder.setTitle(setTitleAndIcon());
        dialog = builder.create();
        // TYPE_SYSTEM_ALERT lets a dialog built from a Service context appear without an activity
        // window token. The app must hold the system-alert-window permission for the window to be
        // added.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(true);
        // Every way of closing the dialog ends here: the broadcast tells listeners the dialog is
        // gone, and stopSelf leads to onDestroy.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sendBroadcast(new Intent("com.home.taskarou.powermenu.dismissdialog"));
                stopSelf();
            }
        });

        try {
            // Unregistering first keeps a repeated registration from stacking a second copy of the
            // receiver. When it was not registered, Android throws IllegalArgumentException, which
            // is only logged.
            unregisterReceiver(mBatInfoReceiver);
        } catch (IllegalArgumentException eve){
            eve.printStackTrace();
        }

        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state right
        // after registering. That first delivery sets the icon and shows the dialog; onCreate
        // itself never calls show.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Saves the current level (50 if the setting is missing) unless it is already the maximum
        // 255, so the brightness toggle on devices without a light sensor can return from max to
        // it. For example, 120 is saved, and a later tap while at 255 restores 120.
        int currentBrightness = Settings.System.getInt(getBaseContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 50);
        if (currentBrightness != 255){
            editor.putInt("previous_brightness", currentBrightness).commit();
        }

        registerIntentFilter();
    }

    /**
     * Same unregister-then-register pattern as the battery receiver, so the close-dialogs receiver
     * is registered at most once.
     */
    private void registerIntentFilter() {
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mReceiver, filter);
    }

    /**
     * Tablets always report false. Phones report true only for ROTATION_90 or ROTATION_270, so
     * upright and upside-down orientations both count as portrait.
     */
    private boolean phoneLandscape(){
        boolean value = false;
        if (Common.isTablet(getBaseContext())) {
            value = false;
        } else {
            int rotation = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            switch(rotation){
                case Surface.ROTATION_90:
                    value = true;
                    break;
                case Surface.ROTATION_270:
                    value = true;
                    break;
            }
        }
        return value;
    }

    /**
     * Picks the dialog icon by resource name from the "level" extra (0 if absent). FULL counts as
     * charging as well as CHARGING, so a full battery on the charger gets the charging variant.
     */
    private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
            @Override
                public void onReceive(Context arg0, Intent intent) {
                String action = intent.getAction();
                if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
                int batteryLevel = intent.getIntExtra("level", 0);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                     status == BatteryManager.BATTERY_STATUS_FULL;
                // Battery icon drawables are named after the battery level
                if (isCharging) {
                    // For level 57 the charging name is
                    // "drawable/stat_sys_battery_02_charge_anim57" and the other branch gives
                    // "drawable/stat_sys_battery_02_57". getIdentifier returns 0 when no drawable
                    // has that name.
                    String uri = "drawable/stat_sys_battery_02_charge_anim" + Integer.toString(batteryLevel);
                    int imageResource = getResources().getIdentifier(uri, null, getPackageName());
                    dialog.setIcon(imageResource);
                } else {
                    String uri = "drawable/stat_sys_battery_02_" + Integer.toString(batteryLevel);
                    int imageResource = getResources().getIdentifier(uri, null, getPackageName());
                    dialog.setIcon(imageResource);
                }
                // Runs on each battery broadcast, not only the first, so the icon tracks level
                // changes while the dialog is open.
                dialog.show();
            }
        }
    };

    /**
     * Flips location between high-accuracy and battery-saving modes. If the secure-settings write
     * throws, for example because the app lacks permission to write them, it falls back to opening
     * the location settings screen, which also dismisses the dialog.
     */
    private Runnable gpsRunnable = new Runnable() {
        @Override
        public void run() {
            if (mGpsToggleController.isGpsTurnedOn()) {
                try {
                    turnGpsOff();
                } catch(Exception e) {
                    Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityWithDialogDismiss(mIntent);
                }
            } else {
                try {
                    turnGpsOn();
                } catch(Exception e) {
                    Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityWithDialogDismiss(mIntent);
                }
            }
        }
    };

    /**
     * Runs once per second on the main thread. Controller-owned buttons refresh through
     * doOnActivityResume, and the other four buttons are redrawn by this class's helper methods.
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
            flashlightImageRunnable();
            updateBrightness();
            // On a phone in landscape, every label is cleared each tick to leave icons only. In
            // portrait, only the keyboard button's label is set here.
            if (phoneLandscape()) {
                btnToggleWifi.setText(null);
                btnTogglePhoneRotation.setText(null);
                btnToggleMobileNetwork.setText(null);
                btnToggleBluetooth.setText(null);
                btnToggleFlashlight.setText(null);
                btnTogglePhoneBrightness.setText(null);
                btnToggleKeyboard.setText(null);
                btnToggleGpsSettings.setText(null);
                btnToggleAirPlane.setText(null);
            } else {
                btnToggleKeyboard.setText(R.string.settings);
            }
        }
    };

    /**
     * Each case acts on system state right away. Cases that open another screen go through
     * startActivityWithDialogDismiss, which also closes the dialog and so ends the service.
     */
    private View.OnClickListener viewOnClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint("NewApi")
        public void onClick (View v)
        {
            switch (v.getId())
            {
                case R.id.btn_togle_wifi:
                        // Taps are ignored while Wi-Fi is enabling or disabling. After a change is
                        // issued, the button is disabled so a second tap cannot be sent
                        // mid-transition.
                        if (mWifiToggleController.getWifiState()!=WifiManager.WIFI_STATE_ENABLING &&
                            mWifiToggleController.getWifiState()!=WifiManager.WIFI_STATE_DISABLING) {
                            if (mWifiToggleController.isWifiEnabled()) {
                                mWifiToggleController.disableWifi();
                            } else {
                                mWifiToggleController.enableWifi();
                            }
                            btnToggleWifi.setEnabled(false);
                        }
                    break;
                case R.id.btn_togle_bluetooth:
                        // Same guard as Wi-Fi, keyed on Bluetooth's turning-on and turning-off
                        // states.
                        if (mBluetoothToggleController.getBluetoothState() != BluetoothAdapter.STATE_TURNING_ON &&
                            mBluetoothToggleController.getBluetoothState() != BluetoothAdapter.STATE_TURNING_OFF) {
                            if (mBluetoothToggleController.isBluetoothTurnedOn()) {
                                mBluetoothToggleController.disableBluetooth();
                            } else {
                                mBluetoothToggleController.enableBluetooth();
                            }
                            btnToggleBluetooth.setEnabled(false);
                        }
                    break;
                case R.id.btn_togle_flashlight:
                        // Without a flash, the button becomes a mute toggle. soundIcon runs before
                        // toggleMute, so it draws the state from before the change, and the next
                        // refresh tick redraws it.
                        if (CommonAction.hasFlashlight(getBaseContext())) {
                            try {
                                CommonAction.switchFlash(getBaseContext());
                            } catch (Exception e1) {
                                AppContext.makeToast(getString(R.string.camera_not_found_));
                                e1.printStackTrace();
                            }
                        } else {
                            soundIcon(getBaseContext());
                            CommonAction.toggleMute(getBaseContext(), false);
                        }
                    break;
                case R.id.btn_togle_airplane:
                    // The toggle starts immediately; 400 ms later the dialog is dismissed only if
                    // no root shell is running, so with root it stays open after the switch.
                    final Timer timerDelay = new Timer();
                        timerDelay.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timerDelay.cancel();
                                if (!RootContext.isRootShellRunning()) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            }
                        }, 400);

                        CommonAction.toggleAirplane(getBaseContext());
                        break;
                case R.id.btn_togle_mobile_data:
                        // With a mobile connection, a running root shell switches data directly;
                        // otherwise the data usage screen opens. Without one, the button flips the
                        // account master-sync flag and redraws the sync icon.
                        if (Common.hasMobileConnection(getBaseContext())) {
                            if (mDataConManager.getMobileDataEnabled()) {
                                if (RootContext.isRootShellRunning()) {
                                    mDataConManager.switchMobileEnableState(false);
                                } else {
                                    launchMobileData();
                                }
                            } else {
                                if (RootContext.isRootShellRunning()) {
                                    mDataConManager.switchMobileEnableState(true);
                                } else {
                                    launchMobileData();
                                }
                            }
                        } else {
                            if (ContentResolver.getMasterSyncAutomatically()) {
                                ContentResolver.setMasterSyncAutomatically(false);
                            }else{
                                ContentResolver.setMasterSyncAutomatically(true);
                            }
                            syncIcon();
                        }
                    break;
                case R.id.btn_togle_brightness:
                        // Devices with a light sensor toggle automatic brightness mode. Others
                        // flip between maximum (255) and the level saved in onCreate.
                        if (CommonAction.hasLightSensor(getBaseContext())) {
                            toggleAutoBrightness(getBaseContext());
                        } else {
                            float mBrightness = 100f;
                            int currentBrightness = Settings.System.getInt(getBaseContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 50);
                            // Restoring a saved 120 writes 120 and passes 120*10/255 ≈ 4.71 to the
                            // window refresh. A saved 5 is raised to 10 (≈ 0.39), and a saved 255
                            // becomes 50 (≈ 1.96). Going to max leaves mBrightness at 100.
                            if (currentBrightness == 255) {
                                int previousBrightness = prefs.getInt("previous_brightness", 50);
                                if (previousBrightness < 10){
                                    previousBrightness = 10;
                                } else if (previousBrightness == 255){
                                    previousBrightness = 50;}
                                Settings.System.putInt(getBaseContext().getContentResolver(),
                                        Settings.System.SCREEN_BRIGHTNESS, previousBrightness);
                                mBrightness = ((previousBrightness *10F) / 255F);
                            } else {
                                Settings.System.putInt(getBaseContext().getContentResolver(),
                                        Settings.System.SCREEN_BRIGHTNESS, 255);
                            }
                            CommonAction.refreshBrightnessWindow(getBaseContext(), mBrightness);
                        }
                    break;
                case R.id.btn_togle_gps_settings:
                        // removeCallbacks drops any not-yet-run toggle before posting, so rapid
                        // taps leave at most one queued. Without permission, the location settings
                        // screen opens instead.
                        Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        if (Common.hasPermission(getBaseContext())) {
                            mHandler.removeCallbacks(gpsRunnable);
                            mHandler.post(gpsRunnable);
                        } else {
                            startActivityWithDialogDismiss(mIntent);
                        }
                    break;
                case R.id.btn_togle_phone_rotation:
                        // The controller reports 0 for rotation off, so 0 turns it on and any
                        // other value turns it off.
                        if (mPhoneRotationToggleController.isPhoneRotationTurnedOn() == 0) {
                            mPhoneRotationToggleController.setPhoneRotationState(true);
                        } else {
                            mPhoneRotationToggleController.setPhoneRotationState(false);
                        }
                    break;
                case R.id.btn_togle_keyboard:
                    // Opens the top-level system Settings screen; the reset flag lets an existing
                    // Settings task be brought back to its root.
                    Intent settingIntent = new Intent(Settings.ACTION_SETTINGS);
                    settingIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivityWithDialogDismiss(settingIntent);
                    break;
            }
        }
    };

    /**
     * A long press opens the settings screen behind each toggle. Returning true consumes the
     * press, so no click follows, except in the flashlight branch that returns false early.
     */
    private View.OnLongClickListener viewOnLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            switch (view.getId())
            {
                case R.id.btn_togle_wifi:
                    Intent mIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivityWithDialogDismiss(mIntent);
                    break;
                case R.id.btn_togle_bluetooth:
                    Intent mIntent1 = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivityWithDialogDismiss(mIntent1);
                    break;
                // With a flash, a long press switches it and returns false. A camera error shows a
                // toast and reaches the final return true. Without a flash, the sound settings
                // screen opens.
                case R.id.btn_togle_flashlight:
                    if (CommonAction.hasFlashlight(getBaseContext())) {
                        try {
                            CommonAction.switchFlash(getBaseContext());
                            return false;
                        } catch (Exception e1) {
                            AppContext.makeToast(getString(R.string.camera_not_found_));
                            e1.printStackTrace();
                        }
                    } else {
                        launchSoundSettings();
                    }
                    break;
                case R.id.btn_togle_airplane:
                    // Unlike the short tap, the 400 ms dismissal here does not check for a root
                    // shell, because this path always leaves for the airplane-mode screen.
                    final Timer timerDelay = new Timer();
                        timerDelay.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timerDelay.cancel();
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }, 400);

                        CommonAction.goToAirplaneSetting(getBaseContext());
                    break;
                case R.id.btn_togle_mobile_data:
                        // Uses the same mobile-connection test as the short tap, so the screen
                        // that opens matches whatever the button currently toggles: data usage or
                        // sync settings.
                        if (Common.hasMobileConnection(getBaseContext())) {
                            launchMobileData();
                        } else {
                            launchSyncSettings();
                        }
                    break;
                case R.id.btn_togle_brightness:
                    Intent brightnessIntent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                    startActivityWithDialogDismiss(brightnessIntent);
                    break;
                case R.id.btn_togle_gps_settings:
                    Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityWithDialogDismiss(gpsIntent);
                    break;
                case R.id.btn_togle_phone_rotation:
                    Intent rotationIntent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                    startActivityWithDialogDismiss(rotationIntent);
                    break;
                case R.id.btn_togle_keyboard:
                    Intent keyboardIntent = new Intent(Settings.ACTION_SETTINGS);
                    keyboardIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivityWithDialogDismiss(keyboardIntent);
                    break;
            }
            return true;
        }
    };

    /**
     * Called on each refresh tick despite its name. The static CommonAction.flashEnabled flag
     * picks the on or off icon; devices without a flash show the sound state instead.
     */
    private void flashlightImageRunnable(){
        if (!CommonAction.hasFlashlight(this)) {
            soundIcon(this);
        } else {
            if (CommonAction.flashEnabled) {
                btnToggleFlashlight.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_flash_on_white_36dp, 0, 0);
            } else {
                btnToggleFlashlight.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_flash_off_grey600_36dp, 0, 0);
            }
        }
    }

    /**
     * Sets both the label and the icon from the mute state; this is the only place in the class
     * that gives the flashlight button a label.
     */
    private void soundIcon(Context mContext){
        if (Common.isMute(mContext)) {
            btnToggleFlashlight.setText(getString(R.string.sound_off));
            btnToggleFlashlight.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_notifications_off_grey600_36dp, 0, 0);
            } else {
                btnToggleFlashlight.setText(getString(R.string.sound_on));
                btnToggleFlashlight.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_notifications_white_36dp, 0, 0);
            }
    }

    /**
     * With a light sensor, the icon shows auto or manual mode, and a missing mode setting (-1)
     * gets the manual icon. Without one, the level is read (100 if missing), and only exactly 255
     * shows the max icon and label.
     */
    private void updateBrightness(){
        if (CommonAction.hasLightSensor(this)){
            int brightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
            if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.ic_brightness_auto_white_36dp, 0, 0);
            } else {
                btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.ic_brightness_low_white_36dp, 0, 0);
            }
        } else {
            int brightnessMode = Settings.System.getInt(getBaseContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
            if (brightnessMode == 255) {
                btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.ic_brightness_7_white_36dp, 0, 0);
                btnTogglePhoneBrightness.setText(R.string.max);
            } else {
                btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.ic_brightness_6_white_36dp, 0, 0);
                btnTogglePhoneBrightness.setText(R.string.normal);
            }
        }
    }

    /**
     * Uses the same hasMobileConnection test as the click handler, so the icon always matches what
     * a tap will do.
     */
    private void updateDataNetworkButtonUI() {
        if (!Common.hasMobileConnection(this)) {
            syncIcon();
        } else if (mDataConManager.getMobileDataEnabled()) {
            btnToggleMobileNetwork.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_signal_cellular_3_bar_white_36dp, 0, 0);
        } else {
            btnToggleMobileNetwork.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_signal_cellular_off_grey600_36dp, 0, 0);
        }
    }

    /**
     * Both branches set the same label; only the icon differs between sync on and off.
     */
    private void syncIcon(){
        if (ContentResolver.getMasterSyncAutomatically()) {
            btnToggleMobileNetwork.setText(getString(R.string.account_sync));
            btnToggleMobileNetwork.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sync_white_36dp, 0, 0);
        } else {
            btnToggleMobileNetwork.setText(getString(R.string.account_sync));
            btnToggleMobileNetwork.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sync_disabled_grey600_36dp, 0, 0);
        }
    }

    /**
     * Targets an explicit Settings component; if that activity does not exist,
     * startActivityWithDialogDismiss shows a toast and still closes the dialog.
     */
    private void launchMobileData() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
        startActivityWithDialogDismiss(intent);
    }

    private void launchSyncSettings() {
        Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
        startActivityWithDialogDismiss(intent);
    }

    private void launchSoundSettings() {
        Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
        startActivityWithDialogDismiss(intent);
    }

    /**
     * A missing mode setting (-1) counts as manual and switches to automatic. Leaving auto with a
     * saved level of 204 writes 204 and passes 204/255*10 = 8.0 to the window refresh. Entering
     * auto stores the current level only if it is at least 1.
     */
    private void toggleAutoBrightness(Context mContext) {
        ContentResolver resolver = getContentResolver();
        boolean wasAutomatic = false;
        int autoValue = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
        if (autoValue == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
            wasAutomatic = true;
            autoValue = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        } else{
            autoValue = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        }
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, autoValue);
        // -1 marks that no manual level has been saved yet, so the restore branch is skipped until
        // the first switch into auto stores one.
        int manualBrightnessLevel = prefs.getInt("manualBrightnessLevel", -1);

        // Restore the saved manual level when leaving auto mode, otherwise remember the current one
        if ((wasAutomatic) && (manualBrightnessLevel >= 1))
        {
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, manualBrightnessLevel);
            float mBrightness = ((manualBrightnessLevel / 255F) * 10F);
            CommonAction.refreshBrightnessWindow(mContext, mBrightness);
        } else {
            int currentBrightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1);
            if (currentBrightness >= 1){
                editor.putInt("manualBrightnessLevel", currentBrightness).commit();
            }
        }
    }

    /**
     * Builds an HTML title: the hour without padding, a colon, the two-digit minute, a
     * non-breaking space, then the localized date shrunk and raised. At 9:05 the time part reads
     * "9:05". For Chinese or Japanese language settings, 日 is appended to the date.
     */
    private Spanned setTitleAndIcon() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        String minString = Integer.toString(min);
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdfs = new SimpleDateFormat("EEE, MMMM d", Locale.getDefault());
        String strDate = sdfs.format(cal.getTime());
        String date_locale;

        if ((Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())) ||
            (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())))
        {
            date_locale = "<sup><small><small>" + strDate + "日" + "</small></small></sup>";
        } else {
            date_locale = "<sup><small><small>" + strDate + "</small></small></sup>";
        }
        // Pads only the minute; a minute of 5 becomes "05", while the hour stays unpadded.
        if (min < 10) {
            minString = "0" + minString;
        }
        // In 12-hour mode 15:30 shows as 3:30 and 0:30 shows as 12:30.
        if (hour > 12) {
            if (!DateFormat.is24HourFormat(this)) {
                hour = hour - 12;
            }
        } else if (hour == 0 && !DateFormat.is24HourFormat(this)) {
            hour = 12;
        }
        Spanned fromHtml;
        String txt = hour + ":" + minString + "&nbsp;"  + date_locale;
        // FROM_HTML_MODE_LEGACY on N and later parses the same way as the one-argument form used
        // on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fromHtml = Html.fromHtml(txt, Html.FROM_HTML_MODE_LEGACY);
        } else {
            fromHtml = Html.fromHtml(txt);
        }
        return fromHtml;
    }

    /**
     * Writes LOCATION_MODE directly. Secure settings need the WRITE_SECURE_SETTINGS permission,
     * and a rejected write throws, which gpsRunnable catches.
     */
    @SuppressLint("InlinedApi")
    private void turnGpsOn(){
        Settings.Secure.putInt(getContentResolver(),
                     Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    @SuppressLint("InlinedApi")
    private void turnGpsOff(){
        Settings.Secure.putInt(getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
    }

    /**
     * A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity. Whether the start
     * succeeds or shows a toast, the dialog is dismissed 400 ms later, and the one-shot Timer
     * cancels itself so its thread ends.
     */
    private void startActivityWithDialogDismiss(Intent intent) {
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e){
           AppContext.makeToast(getString(R.string.cannot_start_action));
        }
        final Timer timerDelay = new Timer();
            timerDelay.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerDelay.cancel();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }, 400);
    }

    /**
     * Started-only service: binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Mirrors onCreate: receivers are unregistered, each controller gets the pause that matches
     * its per-tick resume, the timer is detached from the field before cancelling, and a
     * still-open dialog is closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(mBatInfoReceiver);
            unregisterReceiver(mReceiver);
        } catch (Exception e){
            e.printStackTrace();
        }
        mBluetoothToggleController.doOnActivityPause();
        mWifiToggleController.doOnActivityPause();
        mGpsToggleController.doOnActivityPause();
        mPhoneRotationToggleController.doOnActivityPause();
        mAirplaneToggleController.doOnActivityPause();
        Timer timer = mTimer;
        mTimer = null;
        if (timer != null) {
            timer.cancel();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
