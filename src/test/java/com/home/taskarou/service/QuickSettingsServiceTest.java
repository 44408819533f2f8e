/*
 * Robolectric tests that start QuickSettingsService, take the AlertDialog it shows as an overlay,
 * click its toggle buttons and check what changed: system settings, Wi-Fi, Bluetooth, camera
 * torch, started activities and broadcasts. Every test goes through show(), which fills the shared
 * controller and dialog fields that click(), untilTrue() and tearDown() then use. tearDown
 * destroys that controller, so each test here calls show() before it ends. Work the overlay does
 * on its own timer threads is waited for with untilTrue(), which polls and drains the main looper
 * in turn.
 */
package com.home.taskarou.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Button;

import com.home.taskarou.common.CommonAction;
import com.home.taskarou.trigger.ActionRunnable;
import com.lornevia.aiogestures.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingsServiceTest {

    /**
     * Robolectric's application for this test; system services, settings and shadows are all read
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<QuickSettingsService> controller;
    private AlertDialog dialog;

    @Before
    public void setUp() {
        // A sticky broadcast is kept by the system, so any later registerReceiver for
        // ACTION_BATTERY_CHANGED gets this intent back at once, with level 57, as on a device.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Static fields outlive a single test in the same JVM, so this CommonAction field is put
        // back to 0 and the torch test cannot affect the next test.
        ReflectionHelpers.setStaticField(CommonAction.class, "realFlashlight", 0);
    }

    private void show(Intent intent) {
        // Only onCreate runs here, not onStartCommand, so the dialog has to come from creation or
        // from work it posts; idle() then runs that posted work before the dialog is looked up.
        controller = Robolectric.buildService(QuickSettingsService.class, intent).create();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the main looper until the condition holds (the overlay's timers run on their own threads). */
    private static void untilTrue(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of a 10 ms sleep, about 3 s, each followed by draining the looper;
        // the final assert fails the test if the condition still does not hold.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void click(int id) {
        dialog.findViewById(id).performClick();
        // Handlers posted by the click run before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void customTogglesActionOpensTheOverlayAndWifiButtonSwitchesWifi() throws Exception {
        // The stored value is the action that ActionRunnable looks up under this key; running it
        // for SINGLE_TAP should start the quick settings service, whose intent is then handed to
        // show().
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SINGLE_TAP_intent", "isApp_CUSTOMTOGGLES").commit();
        ActionRunnable action = new ActionRunnable(app);
        action.setData("SINGLE_TAP", 0);
        action.run();
        show(shadowOf(app).getNextStartedService());
        assertTrue(dialog.isShowing());
        // The dialog window is a system alert, so it can be drawn over other apps.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, dialog.getWindow().getAttributes().type);

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        boolean initially = wifi.isWifiEnabled();
        click(R.id.btn_togle_wifi);
        assertEquals(!initially, wifi.isWifiEnabled());
        // Straight after a toggle the button is disabled; it comes back only when the overlay's
        // timer re-enables it, which is why the test waits before the second click.
        assertFalse(dialog.findViewById(R.id.btn_togle_wifi).isEnabled());
        untilTrue(() -> dialog.findViewById(R.id.btn_togle_wifi).isEnabled());
        click(R.id.btn_togle_wifi);
        // A second click puts Wi-Fi back to where it started, so the test does not depend on the
        // initial state.
        assertEquals(initially, wifi.isWifiEnabled());
    }

    @Test
    public void toggleLabelsAreLightOnTheDarkDialog() {
        show(new Intent(app, QuickSettingsService.class));
        Button wifi = (Button) dialog.findViewById(R.id.btn_togle_wifi);
        // A luminance above 0.5 means a light text colour, which stays readable on the dark
        // dialog.
        assertTrue(Color.luminance(wifi.getCurrentTextColor()) > 0.5f);
    }

    @Test
    public void togglesSwitchTheirSettingInPlace() {
        ContentResolver cr = app.getContentResolver();
        // Brightness is set to 120 before the overlay opens, so the second brightness click can be
        // checked against that remembered value.
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 120);
        show(new Intent(app, QuickSettingsService.class));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        click(R.id.btn_togle_bluetooth);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        click(R.id.btn_togle_phone_rotation);
        assertEquals(1, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0));
        // no flash on this device: the torch button mutes instead
        click(R.id.btn_togle_flashlight);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // no light sensor: the brightness button goes to full and back
        click(R.id.btn_togle_brightness);
        assertEquals(255, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 0));
        // Besides writing 255, the first brightness click starts an activity with the action
        // changeBrightness.
        assertEquals("changeBrightness", shadowOf(app).getNextStartedActivity().getAction());
        click(R.id.btn_togle_brightness);
        assertEquals(120, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 0));
        // None of these toggles closes the overlay.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void torchButtonSwitchesTheFlashOfTheCamera() {
        // The flash feature plus a camera "0" whose characteristics report FLASH_INFO_AVAILABLE
        // let the torch button find a flash to switch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(back)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", back);
        show(new Intent(app, QuickSettingsService.class));
        click(R.id.btn_togle_flashlight);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        click(R.id.btn_togle_flashlight);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void gpsButtonSwitchesTheLocationModeWhenSecureSettingsMayBeWritten() {
        // With this permission the GPS button writes Settings.Secure.LOCATION_MODE itself.
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        show(new Intent(app, QuickSettingsService.class));
        click(R.id.btn_togle_gps_settings);
        assertEquals(Settings.Secure.LOCATION_MODE_BATTERY_SAVING,
                Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, -1));
        // With the GPS provider reported off, the next click picks high accuracy instead of
        // battery saving.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(R.id.btn_togle_gps_settings);
        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY,
                Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, -1));
    }

    @Test
    public void buttonsWithoutRootOpenTheSettingsScreenAndTheOverlayCloses() throws Exception {
        show(new Intent(app, QuickSettingsService.class));
        click(R.id.btn_togle_airplane);
        // Without root, airplane mode is not switched directly; the button opens its settings
        // screen.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        click(R.id.btn_togle_mobile_data);
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A long click on the Wi-Fi button opens the Wi-Fi settings instead of toggling.
        dialog.findViewById(R.id.btn_togle_wifi).performLongClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The overlay closes from a timer thread, so the test polls for it.
        untilTrue(() -> !dialog.isShowing());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The last broadcast sent is the power menu's dismissdialog action.
        assertEquals("com.home.taskarou.powermenu.dismissdialog",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void closingSystemDialogsClosesTheOverlay() {
        show(new Intent(app, QuickSettingsService.class));
        // The ACTION_CLOSE_SYSTEM_DIALOGS broadcast is delivered only once the looper runs, hence
        // the idle() that follows.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void twelveHourTitleShowsTwelveJustAfterMidnight() {
        // Switching the system clock format to 12 hours.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        // Minutes into the current UTC day, e.g. 14:10 UTC gives 850.
        int minutesIntoDay = utc.get(java.util.Calendar.HOUR_OF_DAY) * 60 + utc.get(java.util.Calendar.MINUTE);
        // A zone in which it is now about 0:30.
        java.util.TimeZone.setDefault(new java.util.SimpleTimeZone((30 - minutesIntoDay) * 60000, "halfPastMidnight"));
        try {
            show(new Intent(app, QuickSettingsService.class));
            assertTrue(shadowOf(dialog).getTitle().toString().startsWith("12:3"));
        } finally {
            // The default time zone is shared by the whole JVM, so it is restored even if the
            // assert fails.
            java.util.TimeZone.setDefault(zone);
        }
    }
}
