/*
 * Robolectric tests that drive TaskarouService end to end through the Setup helpers: they turn
 * preferences on, start the gesture service, send touch, hover and swipe events to its overlay
 * edges, and check which action the trigger asks for. Actions leave as started-service intents;
 * some are fed into NotificationService to see which global accessibility action it performs.
 * Other tests send showDialog, brightnessSlider or boostDialog to onStartCommand and check the
 * dialog that opens, the settings it writes, the camera torch, or the lines written to the root
 * shell stream from Setup. setUp calls Setup.accessibilityOn and Setup.upAWhile, and tearDown
 * calls Setup.reset, so each test starts from the same state.
 */
package com.home.taskarou.service;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_POWER_DIALOG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.home.taskarou.ConstantValues;
import com.home.taskarou.Setup;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.powermenu.PowerAdapterNonRoot;
import com.home.taskarou.powermenu.PowerMenuAdapter;
import com.home.taskarou.trigger.ActionRunnable;
import com.lornevia.activities.BlankActivity;
import com.lornevia.aiogestures.R;
import com.lornevia.fragment.SwipeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskarouServiceTest {

    /**
     * Application and default preferences as handed out by Setup, shared with the other test
     * classes that use it.
     */
    private final Application app = Setup.app();
    private final SharedPreferences prefs = Setup.prefs();

    @Before
    public void setUp() {
        Setup.accessibilityOn();
        Setup.upAWhile();
    }

    @After
    public void tearDown() {
        Setup.reset();
    }

    /**
     * Each named preference is set to true and committed before the service starts, so the service
     * sees them from its first start.
     */
    private TaskarouService start(String... prefsOn) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefsOn)
            editor.putBoolean(key, true);
        editor.commit();
        return Setup.startGestures();
    }

    /**
     * One event at (x, y), then the looper is drained so the trigger's posted work runs before the
     * caller checks.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A DOWN at (10, 10) and one MOVE by (dx, dy), with no UP; an action that fires on movement
     * alone is enough for these tests.
     */
    private static void swipe(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy);
    }

    /** The action the trigger ran: the service it asked for, or null. */
    private String sentAction() {
        // Setup.nextStartedAction gives the action of the next started service, or null when
        // nothing was started.
        return Setup.nextStartedAction();
    }

    private void run(String action) {
        // Stores the action under BACK_LONG and runs ActionRunnable for that key, so any action
        // can be fired without a gesture.
        prefs.edit().putString("BACK_LONG_intent", action).commit();
        ActionRunnable runnable = new ActionRunnable(app);
        runnable.setData("BACK_LONG", false, 0);
        runnable.run();
    }

    @Test
    public void swipePageSwitchStartsTheServiceThatPutsTheLeftEdgeOnScreen() {
        // Colour 0x80888888 has 0x80 in its alpha byte, which the edge background should show once
        // drawn.
        prefs.edit().putBoolean("mouse_first_left", true).putInt("myThickness", 30).putInt("myHeight", 50)
                .putInt("myVerticalOffset", 75).putInt("myColor", 0x80888888).commit();
        // Setup.switchOn flips the touch switch on the swipe page, and Setup.leave returns the
        // intent that page would send to start the service.
        Intent start = Setup.leave(Setup.switchOn(new SwipeFragment(), "touch_switcher"));
        TaskarouService service = Robolectric.buildService(TaskarouService.class, start).create().startCommand(0, 1).get();
        List<View> views = Setup.overlays(service);
        assertEquals(1, views.size());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        assertEquals(Gravity.START, lp.gravity);
        assertEquals(WindowManager.LayoutParams.TYPE_PRIORITY_PHONE, lp.type);
        assertEquals(30, lp.width);
        assertEquals(235, lp.height);  // half of the 470 px high screen
        assertEquals(117, lp.y);  // a quarter of it below the centre
        // After 500 ms the background alpha is 0x80 = 128, taken from the stored colour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0x80, views.get(0).getBackground().getAlpha());
    }

    @Test
    public void aTransparentEdgeColourLeavesTheDragHandleInvisible() {
        prefs.edit().putBoolean("mouse_first_left", true).putInt("myColor", 0x00888888).commit();
        Intent start = Setup.leave(Setup.switchOn(new SwipeFragment(), "touch_switcher"));
        TaskarouService service = Robolectric.buildService(TaskarouService.class, start).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // An alpha byte of 0x00 gives a fully transparent background.
        assertEquals(0, Setup.overlays(service).get(0).getBackground().getAlpha());
    }

    @Test
    public void swipeOnTheEdgeRunsItsStoredActionOnceItPassesTheSwipeDistance() {
        prefs.edit().putString("MOUSE_FIRST_LEFT_intent", "isApp_BACK").commit();
        View edge = Setup.overlays(start("touch_startPref", "mouse_first_left")).get(0);

        touch(edge, MotionEvent.ACTION_DOWN, 0, 50);
        touch(edge, MotionEvent.ACTION_MOVE, 30, 50);
        // A 30 px move from x = 0 is not yet past the swipe distance.
        assertNull(sentAction());
        touch(edge, MotionEvent.ACTION_MOVE, 31, 50);
        touch(edge, MotionEvent.ACTION_MOVE, 60, 50);
        // Moving to 31 and then 60 px started exactly one service: the action fires once even
        // though later moves are also past the distance.
        Intent sent = shadowOf(app).getNextStartedService();
        assertNull(sentAction());

        // The intent is fed to the accessibility service, which turns the back action into
        // GLOBAL_ACTION_BACK.
        NotificationService accessibility = Robolectric.buildService(NotificationService.class, sent)
                .create().startCommand(0, 1).get();
        assertEquals(GLOBAL_ACTION_BACK, (int) shadowOf(accessibility).getGlobalActionsPerformed().get(0));
    }

    @Test
    public void stylusHoverOnAnEdgeRunsItsActionAtMostOnceIn500Ms() {
        prefs.edit().putString("MOUSE_FIRST_LEFT_intent", "isApp_RECENT").commit();
        View edge = Setup.overlays(start("stylus_startPref", "mouse_first_left")).get(0);
        for (int i = 0; i < 2; i++) {
            // Two hover enters from the stylus, 400 ms apart; the second one falls inside the 500
            // ms window, so it starts nothing.
            MotionEvent hover = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_ENTER, 5, 50, 0);
            hover.setSource(InputDevice.SOURCE_STYLUS);
            edge.dispatchGenericMotionEvent(hover);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        assertEquals(ConstantValues.ACTION_RECENTS, sentAction());
        assertNull(sentAction());
    }

    @Test
    public void eachEdgeFiresOnlyOnASwipeTowardTheScreenCentre() {
        prefs.edit().putString("MOUSE_FIRST_RIGHT_intent", "isApp_RECENT").putString("MOUSE_FIRST_TOP_intent", "isApp_RECENT")
                .putString("MOUSE_FIRST_BOTTOM_intent", "isApp_RECENT").commit();
        List<View> edges = Setup.overlays(start("touch_startPref", "mouse_first_right", "mouse_first_top", "mouse_first_bottom"));
        float[][] inward = {{0, 40}, {-40, 0}, {0, -40}};  // top, right, bottom: in the order the edges are added
        for (int i = 0; i < 3; i++) {
            SystemClock.sleep(100);
            // A swipe away from the centre starts nothing, and the same distance toward it fires
            // the action, for each of the three edges.
            swipe(edges.get(i), -inward[i][0], -inward[i][1]);
            assertNull(sentAction());
            swipe(edges.get(i), inward[i][0], inward[i][1]);
            assertEquals(ConstantValues.ACTION_RECENTS, sentAction());
        }
    }

    @Test
    public void edgeSplitIntoSectionsRunsTheActionOfTheTouchedSection() {
        prefs.edit().putBoolean("basic_ui", false).putString("LEFT_SECTION_1_intent", "isApp_BACK")
                .putString("LEFT_SECTION_2_intent", "isApp_RECENT").putString("LEFT_SECTION_3_intent", "isApp_SPLIT").commit();
        // With only sections 1 and 3 on, the edge is split into halves.
        View edge = Setup.overlays(start("touch_startPref", "left_section_1", "left_section_3")).get(0);
        touch(edge, MotionEvent.ACTION_DOWN, 0, edge.getHeight() * 3 / 5);  // halves: lower half is section 3
        touch(edge, MotionEvent.ACTION_MOVE, 40, edge.getHeight() * 3 / 5);
        assertEquals(ConstantValues.ACTION_SPLIT_SCREEN, sentAction());

        // Changed while the service runs; the next touch already uses three sections, and 3/5 of
        // the height falls between 1/3 and 2/3.
        prefs.edit().putBoolean("left_section_2", true).commit();
        SystemClock.sleep(100);
        touch(edge, MotionEvent.ACTION_DOWN, 0, edge.getHeight() * 3 / 5);  // thirds: the middle is section 2
        touch(edge, MotionEvent.ACTION_MOVE, 40, edge.getHeight() * 3 / 5);
        assertEquals(ConstantValues.ACTION_RECENTS, sentAction());
    }

    @Test
    public void tapOnATopCornerRunsItsActionWhenTheSwipeDistanceIsZero() {
        // A swipe distance of 0 makes a bare DOWN enough; myCorner sets the corner window's size
        // to 40.
        prefs.edit().putInt("swipe_distance", 0).putInt("myCorner", 40).putString("MOUSE_FIRST_TOPLEFT_intent", "isApp_HOME").commit();
        View corner = Setup.overlays(start("touch_startPref", "mouse_first_topleft")).get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) corner.getLayoutParams();
        // Corners use TYPE_SYSTEM_ERROR windows, unlike the TYPE_PRIORITY_PHONE edges.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, lp.type);
        assertEquals(40, lp.width);
        assertEquals(Gravity.START | Gravity.TOP, lp.gravity);

        touch(corner, MotionEvent.ACTION_DOWN, 5, 5);
        // The home action starts an activity with CATEGORY_HOME instead of a service.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void withAutoRotationOffTheEdgesFollowTheScreenRotation() {
        prefs.edit().putBoolean("auto_rotation", false).putString("MOUSE_FIRST_TOP_intent", "isApp_RECENT").commit();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        View edge = Setup.overlays(start("touch_startPref", "mouse_first_top")).get(0);
        // At a 90° rotation the top edge is drawn along the left side, so a swipe of +40 in x is
        // the inward one.
        assertEquals(Gravity.START, ((WindowManager.LayoutParams) edge.getLayoutParams()).gravity);
        swipe(edge, 40, 0);
        assertEquals(ConstantValues.ACTION_RECENTS, sentAction());
    }

    @Test
    public void scrollToTopWaitsForTheFingerToLift() {
        prefs.edit().putString("MOUSE_FIRST_LEFT_intent", "isApp_SCROLL").commit();
        View edge = Setup.overlays(start("touch_startPref", "mouse_first_left")).get(0);
        swipe(edge, 40, 0);
        // Scroll-to-top does nothing while the finger is down.
        assertNull(ShadowToast.getTextOfLatestToast());
        touch(edge, MotionEvent.ACTION_UP, 50, 10);
        // On lifting the finger it needs root; with none, it shows the failed-root toast.
        assertEquals(app.getString(R.string.failed_to_acquire_root_access), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void powerActionOpensTheCustomPowerMenuWhosePowerRowOpensTheSystemDialog() {
        TaskarouService service = start("hard_startPref", "show_power");
        run("isApp_POWER");
        Intent sent = shadowOf(app).getNextStartedService();
        // The power action asks the service for showDialog, which the test then passes to
        // onStartCommand itself.
        assertEquals("showDialog", sent.getAction());
        service.onStartCommand(sent, 0, 2);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        // Without root, the menu uses the non-root adapter.
        assertTrue(shadowOf(menu).getAdapter() instanceof PowerAdapterNonRoot);

        // Row 0 sets the pause flag for the power menu and starts ACTION_POWER_MENU, which
        // Setup.awaitStartedService waits for.
        shadowOf(menu).clickOnItem(0);
        assertTrue(TaskarouService.isPausePowerMenu());
        NotificationService accessibility = Robolectric.buildService(NotificationService.class, Setup.awaitStartedService(ConstantValues.ACTION_POWER_MENU))
                .create().startCommand(0, 1).get();
        // The accessibility service opens the system power dialog for it.
        assertEquals(GLOBAL_ACTION_POWER_DIALOG, (int) shadowOf(accessibility).getGlobalActionsPerformed().get(0));
    }

    @Test
    public void powerMenuSoundRowTogglesVibrateAndClosingItTellsTheBackdrop() {
        TaskarouService service = start("hard_startPref");
        service.onStartCommand(new Intent("showDialog"), 0, 2);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Row 3 switches the ringer to vibrate and closes the menu.
        shadowOf(menu).clickOnItem(3);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ((AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).getRingerMode());
        assertFalse(menu.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Closing the menu sends the dismissdialog broadcast as the last one.
        assertEquals("com.home.taskarou.powermenu.dismissdialog", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void powerMenuTorchRowSwitchesTheTorchOn() throws Exception {
        // The flash feature and a camera "0" reporting FLASH_INFO_AVAILABLE make a torch
        // available.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = (CameraManager) app.getSystemService(android.content.Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", camera);
        TaskarouService service = start("hard_startPref");
        service.onStartCommand(new Intent("showDialog"), 0, 2);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // With a flash present the menu has five rows, and row 4 is the torch.
        assertEquals(5, shadowOf(menu).getAdapter().getCount());
        shadowOf(menu).clickOnItem(4);
        for (int i = 0; i < 100 && !CommonAction.flashEnabled; i++)
            Thread.sleep(10);  // the torch is switched on a thread of its own
        assertTrue(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void systemPowerMenuIsReplacedOnlyWhenAskedFor() {
        TaskarouService service = start("hard_startPref");
        // The system sends ACTION_CLOSE_SYSTEM_DIALOGS with reason globalactions when its power
        // menu opens.
        Intent globalActions = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "globalactions");
        app.sendBroadcast(globalActions);
        shadowOf(Looper.getMainLooper()).idle();
        // Without show_power the broadcast is ignored; with it the custom menu is requested.
        assertNull(sentAction());

        prefs.edit().putBoolean("show_power", true).commit();
        app.sendBroadcast(globalActions);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("showDialog", sentAction());
    }

    @Test
    public void rootPowerMenuPowersOffThroughTheRootShell() throws Exception {
        // Setup.rootShell returns the stream that receives every command written to the root
        // shell.
        ByteArrayOutputStream shell = Setup.rootShell();
        TaskarouService service = start("hard_startPref");
        service.onStartCommand(new Intent("showDialog"), 0, 2);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // With a root shell the menu uses PowerMenuAdapter.
        assertTrue(shadowOf(menu).getAdapter() instanceof PowerMenuAdapter);
        shadowOf(menu).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Row 0, then the confirm button, writes exactly one goShutDown line.
        assertEquals("goShutDown\n", shell.toString());
    }

    @Test
    public void brightnessSliderOpensWhenTheSystemHasNoBrightnessDialog() {
        TaskarouService service = start("touch_startPref");
        // With checkActivities on, starting an activity that no installed package resolves fails,
        // so no system brightness dialog can open and the action falls back to the slider.
        shadowOf(app).checkActivities(true);
        run("isApp_BRIGHTSLIDER");
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("brightnessSlider", sent.getAction());
        service.onStartCommand(sent, 0, 2);
        AlertDialog slider = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar bar = slider.findViewById(R.id.brightness_slider);
        // The slider opens at progress 4.
        assertEquals(4, bar.getProgress());
        bar.setProgress(8);
        // Progress 8 writes brightness 200 at once, while the finger is still down.
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        // Turned off so the start of BlankActivity is recorded instead of failing.
        shadowOf(app).checkActivities(false);
        // Calls the listener directly as the finger leaving the bar, which starts BlankActivity
        // with a brightness of 0.8.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Intent window = shadowOf(app).getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), window.getComponent().getClassName());
        assertEquals(0.8f, window.getFloatExtra("brightnessValue", 0), 0.001f);
    }

    @Test
    public void boostDialogOpensAndClosesFromItsActionBeforeAndroidN() {
        TaskarouService service = start("touch_startPref");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and global, so it is forced to M for this test and restored in the
        // finally block.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            service.onStartCommand(new Intent("boostDialog"), 0, 2);
            AlertDialog boost = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(boost.isShowing());
            // The capacity text contains a slash between two figures.
            assertTrue(((TextView) boost.findViewById(R.id.capacity)).getText().toString().contains("/"));
            // The 200 ms gap keeps the second boostDialog command from being dropped as too close
            // to the first; that command closes the dialog.
            SystemClock.sleep(200);
            service.onStartCommand(new Intent("boostDialog"), 0, 3);
            assertFalse(boost.isShowing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void rebootDialogRebootsPlainlyWhenRecoveryWasPickedInAnEarlierOne() throws Exception {
        ByteArrayOutputStream shell = Setup.rootShell();
        TaskarouService service = start("hard_startPref");
        service.onStartCommand(new Intent("showDialog"), 0, 2);
        // Row 1 of the root power menu opens the reboot dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog reboot = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(reboot).clickOnItem(1);  // recovery, then cancel
        reboot.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        SystemClock.sleep(200);  // commands within 100 ms of the last one are dropped
        // A fresh menu and reboot dialog: with the default choice confirmed, the shell gets a
        // plain reboot, so the recovery pick from the cancelled dialog was not kept.
        service.onStartCommand(new Intent("showDialog"), 0, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("goReboot null\n", shell.toString());
    }
}
