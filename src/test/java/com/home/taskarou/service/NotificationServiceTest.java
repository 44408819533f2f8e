/*
 * Unit tests for NotificationService's intent handling and hard-key filtering. Covered: intents
 * mapped to accessibility global actions, swapping the system power dialog for the app's menu,
 * turning on key filtering from the hard-keys page, and press timing for short, long,
 * auto-repeating and custom keys. Also covered: keys passing through when unmapped or switched
 * off. Setup supplies the application, preferences and shared resets, and connect() clears earlier
 * started services so sentAction sees only what the test itself causes.
 */
package com.home.taskarou.service;

import static android.accessibilityservice.AccessibilityService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.home.taskarou.ConstantValues;
import com.home.taskarou.Setup;
import com.lornevia.fragment.HardKeyFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final Application app = Setup.app();
    private final SharedPreferences prefs = Setup.prefs();

    @Before
    public void setUp() {
        // Accessibility is switched on and Setup.upAWhile runs before each test.
        Setup.accessibilityOn();
        Setup.upAWhile();
    }

    @After
    public void tearDown() {
        Setup.reset();
    }

    private NotificationService connect() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onServiceConnected();
        // Services started while connecting are cleared so that later reads of started intents see
        // only those caused by the test's own input.
        shadowOf(app).clearStartedServices();
        return service;
    }

    /** Presses a key for this long; returns whether the service kept both halves from the system. */
    private boolean press(NotificationService service, int keyCode, long millis) {
        long now = SystemClock.uptimeMillis();
        boolean down = service.onKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        boolean up = service.onKeyEvent(new KeyEvent(now, now + millis, KeyEvent.ACTION_UP, keyCode, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return down && up;
    }

    private String sentAction() {
        return Setup.nextStartedAction();
    }

    @Test
    public void globalActionsAskedForByIntentArePerformed() {
        // The service is only created, not connected; onStartCommand alone maps each intent's
        // action.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        String[] actions = {ConstantValues.ACTION_BACK, ConstantValues.ACTION_HOME, ConstantValues.ACTION_RECENTS,
                ConstantValues.ACTION_OPEN_NOTIFICATIONS, ConstantValues.ACTION_QUICK_SETTINGS,
                ConstantValues.ACTION_POWER_MENU, ConstantValues.ACTION_SPLIT_SCREEN};
        for (String action : actions)
            service.onStartCommand(new Intent(action), 0, 1);
        // Performed actions are compared as an ordered list, one per intent, in the order the
        // intents were sent.
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME, GLOBAL_ACTION_RECENTS,
                GLOBAL_ACTION_NOTIFICATIONS, GLOBAL_ACTION_QUICK_SETTINGS, GLOBAL_ACTION_POWER_DIALOG,
                GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void systemPowerDialogOnScreenIsSwappedForTheCustomMenuUnlessLetThroughOnce() {
        prefs.edit().putBoolean("hard_startPref", true).putBoolean("show_power", true).commit();
        NotificationService service = connect();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("android");
        event.setClassName("com.android.server.policy.GlobalActionsDialog");
        // With the pause flag set, the first dialog is let through and no action is sent. The flag
        // is spent there, so the second sighting is replaced by the app's own menu via
        // "showDialog".
        TaskarouService.setPausePowerMenu(true);
        service.onAccessibilityEvent(event);
        assertNull(sentAction());
        service.onAccessibilityEvent(event);
        assertEquals("showDialog", sentAction());
    }

    @Test
    public void hardKeysPageSwitchMakesTheServiceFilterKeys() {
        NotificationService service = connect();
        assertFalse(NotificationService.isNeedKeys());
        // Switching the hard-keys page on sends need_key, and leaving the page starts
        // TaskarouService.
        ActivityController<FragmentActivity> screen = Setup.switchOn(new HardKeyFragment(), "hard_startPref");
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("need_key", sent.getAction());
        assertEquals(TaskarouService.class.getName(), Setup.leave(screen).getComponent().getClassName());
        // Until need_key reaches the service, isNeedKeys stays false; delivering it turns on
        // FLAG_REQUEST_FILTER_KEY_EVENTS in the service's info.
        service.onStartCommand(sent, 0, 1);
        assertTrue(NotificationService.isNeedKeys());
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertTrue((info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0);
    }

    @Test
    public void shortKeyPressRunsTheSingleActionTheHardKeysPageStored() {
        prefs.edit().putBoolean("hard_startPref", true).commit();
        Setup.startGestures();
        prefs.edit().putBoolean("show_home", true).putString("HOME_SINGLE_intent", "isApp_RECENT").commit();
        NotificationService service = connect();

        assertTrue(press(service, KeyEvent.KEYCODE_HOME, 100));
        // The key press itself only sends an intent for the mapped action. Feeding that intent
        // back performs the global action.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(ConstantValues.ACTION_RECENTS, sent.getAction());
        service.onStartCommand(sent, 0, 1);
        assertEquals(GLOBAL_ACTION_RECENTS, (int) shadowOf(service).getGlobalActionsPerformed().get(0));
    }

    @Test
    public void keyHeldPastTheLongPressTimeRunsOnlyTheLongAction() {
        // The long-press threshold is 600 ms, with separate actions stored for single and long
        // presses of back.
        prefs.edit().putBoolean("hard_startPref", true).putBoolean("show_back", true).putInt("long_press_for_button", 600)
                .putString("BACK_SINGLE_intent", "isApp_RECENT").putString("BACK_LONG_intent", "isApp_SPLIT").commit();
        ReflectionHelpers.setStaticField(BasicService.class, "serviceRunning", true);
        NotificationService service = connect();

        // 500 ms is under 600, so the single action runs. 700 ms is over it, so only the long
        // action runs; the final null shows no single action followed it.
        assertTrue(press(service, KeyEvent.KEYCODE_BACK, 500));
        assertEquals(ConstantValues.ACTION_RECENTS, sentAction());
        assertTrue(press(service, KeyEvent.KEYCODE_BACK, 700));
        assertEquals(ConstantValues.ACTION_SPLIT_SCREEN, sentAction());
        assertNull(sentAction());
    }

    @Test
    public void heldKeyThatAutoRepeatsRunsTheLongActionOnce() {
        prefs.edit().putBoolean("hard_startPref", true).putBoolean("show_back", true).putInt("long_press_for_button", 600)
                .putString("BACK_SINGLE_intent", "isApp_RECENT").putString("BACK_LONG_intent", "isApp_SPLIT").commit();
        ReflectionHelpers.setStaticField(BasicService.class, "serviceRunning", true);
        NotificationService service = connect();

        long now = SystemClock.uptimeMillis();
        assertTrue(service.onKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)));
        // Twenty auto-repeat DOWN events arrive 50 ms apart, and each one is consumed. The UP
        // comes at 1050 ms.
        for (int repeat = 1; repeat <= 20; repeat++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertTrue(service.onKeyEvent(new KeyEvent(now, now + 50 * repeat, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, repeat)));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(service.onKeyEvent(new KeyEvent(now, now + 1050, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0)));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one long action is sent, even though the key was held well past 600 ms and
        // repeated many times.
        assertEquals(ConstantValues.ACTION_SPLIT_SCREEN, sentAction());
        assertNull(sentAction());
    }

    @Test
    public void customKeyRunsTheActionStoredUnderItsKeyCode() {
        // Custom keys are stored by key code: "131" is KEYCODE_F1, and its action is read from
        // "131_SINGLE_intent".
        prefs.edit().putBoolean("hard_startPref", true).putStringSet("custom_key_set", new HashSet<>(Collections.singleton("131")))
                .putString("131_SINGLE_intent", "isApp_RECENT").commit();
        ReflectionHelpers.setStaticField(BasicService.class, "serviceRunning", true);
        NotificationService service = connect();
        assertTrue(press(service, KeyEvent.KEYCODE_F1, 50));
        assertEquals(ConstantValues.ACTION_RECENTS, sentAction());
    }

    @Test
    public void keysPassThroughWhenNotMappedOrTheGesturesAreOff() {
        prefs.edit().putBoolean("hard_startPref", true).putBoolean("show_home", true)
                .putString("HOME_SINGLE_intent", "isApp_RECENT").commit();
        NotificationService service = connect();
        // Three cases pass through with no action sent: the trigger service is not running, a key
        // (menu) has no mapping, and hard-key gestures are switched off.
        assertFalse(press(service, KeyEvent.KEYCODE_HOME, 50));  // TaskarouService is not running
        ReflectionHelpers.setStaticField(BasicService.class, "serviceRunning", true);
        assertFalse(press(service, KeyEvent.KEYCODE_MENU, 50));
        prefs.edit().putBoolean("hard_startPref", false).commit();
        assertFalse(press(service, KeyEvent.KEYCODE_HOME, 50));
        assertNull(sentAction());
    }
}
