/*
 * Drives each gesture action through ActionRunnable, the way a swipe on the left edge would, and
 * checks the outcome Robolectric records: the activity, service or broadcast started, the toast
 * shown, the settings written, the media keys dispatched, or the text written to the root shell.
 * Most tests store an action string in the shared preferences through run, and the runnable reads
 * it back by the gesture key. Tests that need accessibility turn it on with
 * Common.setAccessibilityEnabled. Root actions reach a shell only when Setup.rootShell has
 * supplied one. Some effects arrive late or off the main thread, so those tests poll in 10 ms
 * steps up to a fixed bound.
 */
package com.home.taskarou.common;

import static android.accessibilityservice.AccessibilityService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;

import com.home.taskarou.ConstantValues;
import com.home.taskarou.Setup;
import com.home.taskarou.powermenu.ScreenCaptureImageActivity;
import com.home.taskarou.receiver.AdminReceiver;
import com.home.taskarou.service.NotificationService;
import com.home.taskarou.service.QuickSettingsService;
import com.home.taskarou.trigger.ActionRunnable;
import com.lornevia.activities.BlankActivity;
import com.lornevia.aiogestures.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/** The actions a gesture runs (ActionRunnable, CommonAction, RootContext), each to its result. */
@RunWith(RobolectricTestRunner.class)
public class CommonActionTest {

    /**
     * Both come from Setup, so the action strings run writes are read back by the runnable built
     * on this same application.
     */
    private final Application app = Setup.app();
    private final SharedPreferences prefs = Setup.prefs();

    @Before
    public void setUp() {
        Setup.upAWhile();
    }

    @After
    public void tearDown() {
        Setup.reset();
    }

    /** Runs the action stored for the left edge, as a swipe on it does. */
    private void run(String action) {
        // The label goes under the gesture key and the action under the same key plus "_intent";
        // the app action later toasts this label, which is why the app test expects "Label".
        prefs.edit().putString("MOUSE_FIRST_LEFT", "Label").putString("MOUSE_FIRST_LEFT_intent", action).commit();
        SystemClock.sleep(100);
        ActionRunnable runnable = new ActionRunnable(app);
        runnable.setData("MOUSE_FIRST_LEFT", 1);
        runnable.run();
        // Idling the main looper runs whatever the action has already posted there, such as toasts
        // and due launches, before the caller inspects the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Toasts are posted to the main looper, so it is idled before reading; the result is null when
     * no toast was shown, which the home-screen kill test relies on.
     */
    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Runs an accessibility action and returns the first global action NotificationService
     * performed for it; it needs the action to have queued a NotificationService start, since the
     * loop skips every other started service.
     */
    private int globalActionFor(String action) {
        run(action);
        Intent sent;
        do {  // past QuickPullDownService, which the panel actions start 500 ms later
            sent = shadowOf(app).getNextStartedService();
        } while (!sent.getComponent().getClassName().equals(NotificationService.class.getName()));
        // Robolectric only records the start, so the service is built from the captured intent and
        // given startCommand to make it act.
        NotificationService service = Robolectric.buildService(NotificationService.class, sent)
                .create().startCommand(0, 1).get();
        return shadowOf(service).getGlobalActionsPerformed().get(0);
    }

    @Test
    public void accessibilityActionsReachTheirGlobalActions() {
        // With accessibility on, these four actions go through NotificationService, and each
        // expected value is the AccessibilityService global action of the same name.
        Common.setAccessibilityEnabled(true);
        assertEquals(GLOBAL_ACTION_RECENTS, globalActionFor("isApp_RECENT"));
        assertEquals(GLOBAL_ACTION_NOTIFICATIONS, globalActionFor("isApp_NOTIFICATIONPANEL"));
        assertEquals(GLOBAL_ACTION_QUICK_SETTINGS, globalActionFor("isApp_QUICKSETTINGS"));
        assertEquals(GLOBAL_ACTION_POWER_DIALOG, globalActionFor("isApp_POWER"));
    }

    @Test
    public void appActionLaunchesTheStoredAppAndShowsItsLabel() {
        // The text after "isApp_" is split at the slash into the package and class of the launch
        // component.
        run("isApp_com.example.mail/com.example.mail.Inbox");
        Intent launch = nextActivity();
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Inbox"), launch.getComponent());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("Label", toast());
        // The launched component is also stored under parsed_application in the same package/class
        // form.
        assertEquals("com.example.mail/com.example.mail.Inbox", prefs.getString("parsed_application", null));

        // checkActivities(true) makes Robolectric throw on starts no installed activity resolves,
        // so this unknown component takes the not-found path and toasts application_not_found.
        shadowOf(app).checkActivities(true);
        run("isApp_com.example.gone/com.example.gone.Main");
        assertEquals(app.getString(R.string.application_not_found), toast());
    }

    @Test
    public void shortcutActionStartsTheStoredShortcut() {
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
        // A "short_" action carries an Intent serialized with toUri(0), and the started intent
        // comes back with its action and data intact.
        run("short_" + shortcut.toUri(0));
        Intent started = nextActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/", started.getDataString());
    }

    @Test
    public void searchAndSettingsActionsOpenTheirScreens() {
        // VOICE, TEXTSEARCH and SETTINGS each start the screen for its own intent action.
        run("isApp_VOICE");
        assertEquals("android.speech.action.WEB_SEARCH", nextActivity().getAction());
        run("isApp_TEXTSEARCH");
        assertEquals(Intent.ACTION_WEB_SEARCH, nextActivity().getAction());
        run("isApp_SETTINGS");
        assertEquals(Settings.ACTION_SETTINGS, nextActivity().getAction());

        // Once unresolved starts fail, voice search toasts google_search_not_found instead of
        // launching.
        shadowOf(app).checkActivities(true);
        run("isApp_VOICE");
        assertEquals(app.getString(R.string.google_search_not_found), toast());
    }

    @Test
    public void brightnessStepsTwentyWithinRangeAndSetsTheWindowBrightness() {
        // Brightness up from 100 adds 20, giving 120, and sets the brightness mode to 0, manual.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        run("isApp_BRIGHTUP");
        assertEquals(120, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        // Two activities follow in order: the system brightness dialog, then BlankActivity
        // carrying the new level scaled to 0..1, here 120 / 255 ≈ 0.47.
        assertEquals("android.intent.action.SHOW_BRIGHTNESS_DIALOG", nextActivity().getAction());
        Intent window = nextActivity();
        assertEquals(BlankActivity.class.getName(), window.getComponent().getClassName());
        assertEquals(120 / 255f, window.getFloatExtra("brightnessValue", 0), 0.001f);

        // From 250 a step of 20 would pass 255, so the level stays at 250 and nothing is started;
        // the step is skipped rather than clamped.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 250);
        run("isApp_BRIGHTUP");
        assertEquals(250, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertNull(nextActivity());
    }

    @Test
    public void muteAndMediaActionsReachTheAudioSystem() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Each run flips the ringer mode: normal goes to vibrate, and vibrate goes back to normal.
        run("isApp_MUTE");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        run("isApp_MUTE");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // Next track dispatches a down and an up for KEYCODE_MEDIA_NEXT; the loop then waits up to
        // about a second, 100 tries of 10 ms, for the third event.
        run("isApp_NEXTTRACK");
        List<KeyEvent> keys = shadowOf(audio).getDispatchedMediaKeyEvents();
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        for (int i = 0; i < 100 && keys.size() < 3; i++, Thread.sleep(10))
            keys = shadowOf(audio).getDispatchedMediaKeyEvents();  // nothing playing: play is sent 300 ms later
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, keys.get(2).getKeyCode());
    }

    @Test
    public void screenOffLocksThroughDeviceAdminOrAsksToEnableIt() throws Exception {
        // The admin request has not appeared by the time run returns, so it is polled for up to
        // about a second.
        run("isApp_SCREEN");
        Intent ask = null;
        for (int i = 0; i < 100 && ask == null; i++, Thread.sleep(10))
            ask = nextActivity();
        assertEquals("acquireLock", ask.getAction());
        // Creating BlankActivity from the "acquireLock" intent is what asks the system to add
        // AdminReceiver as device admin.
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class, ask).create().get();
        Intent addAdmin = shadowOf(blank).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, addAdmin.getAction());
        assertEquals(new ComponentName(app, AdminReceiver.class), addAdmin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // Once AdminReceiver is an active admin, the same action locks the keyguard instead, again
        // with a bounded wait.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        run("isApp_SCREEN");
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        for (int i = 0; i < 100 && !keyguard.isKeyguardLocked(); i++)
            Thread.sleep(10);
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void rootActionsSendTheirKeysThroughTheRootShell() throws Exception {
        // The returned stream receives whatever is written to the root shell, so commands can be
        // compared as text.
        ByteArrayOutputStream shell = Setup.rootShell();
        for (String action : new String[]{"MENU", "SEARCH", "CAMERA", "SCREENSHOT", "VOLUMEUP", "BACK"})
            run("isApp_" + action);
        // Each action writes one keycode line with its Android KeyEvent code: 82 menu, 84 search,
        // 27 camera, 120 system request for the screenshot, 24 volume up and 4 back.
        assertEquals("keycode 82\nkeycode 84\nkeycode 27\nkeycode 120\nkeycode 24\nkeycode 4\n", shell.toString());

        shell.reset();
        // This test does not enable accessibility, so power goes to the root shell as a separate
        // key down and key up rather than one keycode line.
        run("isApp_POWER");
        assertEquals("keyDown 26\n", shell.toString());
        // "keyDown 26\n" plus "keyUp 26\n" is 11 + 9 = 20 bytes, so size 20 means the up has
        // arrived; the loop allows about three seconds.
        for (int i = 0; i < 300 && shell.size() < 20; i++, Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals("keyDown 26\nkeyUp 26\n", shell.toString());
    }

    @Test
    public void rootTapSendsTheUpEventTwentyMillisecondsAfterTheDown() throws Exception {
        ByteArrayOutputStream shell = Setup.rootShell();
        // The clock is read once and both timestamps are expected from it, so the test relies on
        // Robolectric's clock not moving during tapCommand: the down (action 0) carries now and
        // the up (action 1) now + 20.
        long now = SystemClock.uptimeMillis();
        RootContext.tapCommand(app, 100, 200);
        assertEquals("point 100 200 0 " + now + "\npoint 100 200 1 " + (now + 20) + "\n", shell.toString());
    }

    @Test
    public void appIconComesFromTheOwningAppsResources() {
        // The fake resources return this one object for any drawable id, so assertSame can tell
        // whose resources supplied the icon.
        final Drawable mailIcon = new ColorDrawable(0xffff0000);
        Resources mailResources = new Resources(app.getAssets(),
                app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public Drawable getDrawable(int id) {
                return mailIcon;
            }
        };
        ActivityInfo inbox = shadowOf(app.getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.example.mail", "com.example.mail.Inbox"));
        inbox.icon = R.drawable.zeropixel64;  // an id that this app's own resources hold too
        // The package manager now hands these resources out for com.example.mail; because the icon
        // id also exists locally, only a lookup through the owning app's resources yields
        // mailIcon.
        ShadowPackageManager.resources.put("com.example.mail", mailResources);
        assertSame(mailIcon, Common.getFullResIcon(app, inbox, app.getPackageManager()));
    }

    @Test
    public void settingsActionFallsBackToTheSettingsApp() {
        // Only the settings app's launcher activity, found through its MAIN/LAUNCHER filter, can
        // answer here, so the action falls back to starting that component.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, launcher);
        shadowOf(app).checkActivities(true);  // nothing answers ACTION_SETTINGS
        run("isApp_SETTINGS");
        assertEquals(settings, nextActivity().getComponent());
    }

    @Test
    public void rootActionsFallBackWithoutRoot() {
        // No root shell was supplied, so menu ends in the failed_to_acquire_root_access toast,
        // while screenshot opens ScreenCaptureImageActivity instead.
        run("isApp_MENU");
        assertEquals(app.getString(R.string.failed_to_acquire_root_access), toast());
        run("isApp_SCREENSHOT");
        assertEquals(ScreenCaptureImageActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void killActionClosesTheAppInFront() throws Exception {
        Common.setAccessibilityEnabled(true);
        // The kill action reads the app in front from NotificationEvents.currentPackage, set here
        // by reflection.
        ReflectionHelpers.setStaticField(com.home.taskarou.service.NotificationEvents.class, "currentPackage", "com.example.game");
        run("isApp_KILL");
        // Kill goes to the home screen, toasts kill_app, then kills that package's background
        // processes; the shadow records the package, polled for about a second.
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(app.getString(R.string.kill_app), toast());
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        for (int i = 0; i < 100 && shadowOf(am).getBackgroundPackage() == null; i++)
            Thread.sleep(10);
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void killActionOnTheHomeScreenGoesHomeAndKillsNothing() {
        Common.setAccessibilityEnabled(true);
        // A launcher is registered under HOME/DEFAULT and made the current package, so kill still
        // goes home but shows no toast and kills no package.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);
        ReflectionHelpers.setStaticField(com.home.taskarou.service.NotificationEvents.class, "currentPackage", "com.example.launcher");
        run("isApp_KILL");
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
        assertNull(toast());
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        assertNull(shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void pauseToggleAndAltTabActions() throws Exception {
        // Pause sends the PAUSE_SERVICE broadcast, checked as the latest broadcast sent.
        run("isApp_PAUSE");
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.lornevia.aiogestures.PAUSE_SERVICE", broadcasts.get(broadcasts.size() - 1).getAction());

        run("isApp_CUSTOMTOGGLES");
        assertEquals(QuickSettingsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Common.setAccessibilityEnabled(true);
        // Alt-tab starts the recents action twice, the second time later, which
        // Setup.awaitStartedService waits for.
        run("isApp_ALTTAB");
        assertEquals(ConstantValues.ACTION_RECENTS, shadowOf(app).getNextStartedService().getAction());
        Intent second = Setup.awaitStartedService(ConstantValues.ACTION_RECENTS);
        assertEquals(ConstantValues.ACTION_RECENTS, second.getAction());
    }

    @Test
    public void vibrationFollowsTheFeedbackSettings() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // vibrate_strength is the vibration length in milliseconds; NOACTION does not vibrate,
        // while PAUSE vibrates for the stored 35 ms.
        prefs.edit().putInt("vibrate_strength", 35).commit();
        run("isApp_NOACTION");
        assertFalse(shadowOf(vibrator).isVibrating());
        run("isApp_PAUSE");
        assertEquals(35, shadowOf(vibrator).getMilliseconds());
        // With vibrate_feedback off, the new strength of 50 is never used and the last recorded
        // length stays 35.
        prefs.edit().putBoolean("vibrate_feedback", false).putInt("vibrate_strength", 50).commit();
        run("isApp_PAUSE");
        assertEquals(35, shadowOf(vibrator).getMilliseconds());
    }
}
