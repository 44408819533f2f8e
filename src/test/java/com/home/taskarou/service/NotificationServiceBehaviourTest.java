/*
 * Behaviour tests for NotificationService's overlays: the status-bar dot, the navigation-bar strip
 * and the immersive nav-bar view. They also cover soft-key long clicks, the watchdog that restarts
 * TaskarouService, and pausing. Tests drive the service by feeding it accessibility events and
 * touches, and fake the root touch reader by writing its statics. The helpers come from
 * TaskarouServiceBehaviourTest, which also lists started and broadcast actions. Much state is
 * static and shared between services, so tearDown destroys both controllers and resets every
 * static a test may have changed.
 */
package com.home.taskarou.service;

import static com.home.taskarou.service.TaskarouServiceBehaviourTest.broadcastActions;
import static com.home.taskarou.service.TaskarouServiceBehaviourTest.idleFor;
import static com.home.taskarou.service.TaskarouServiceBehaviourTest.startedActions;
import static com.home.taskarou.service.TaskarouServiceBehaviourTest.touch;
import static com.home.taskarou.service.TaskarouServiceBehaviourTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.home.taskarou.ConstantValues;
import com.home.taskarou.common.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The accessibility service's own behaviours: status-bar and nav-bar taps, soft keys, watchdog. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceBehaviourTest {

    /**
     * windowOf reports this package as the foreground window to mimic the system shade opening.
     */
    private static final String SYSTEM_UI = "com.android.systemui";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The controllers are kept as fields so tearDown can destroy whichever services a test built.
     */
    private ServiceController<NotificationService> controller;
    private ServiceController<TaskarouService> taskarou;

    @Before
    public void setUp() {
        // Overlay permission is granted so the service is allowed to add its window views.
        ShadowSettings.setCanDrawOverlays(true);
        // The tap rules compare against times that start at 0.
        idleFor(2000);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        if (taskarou != null) taskarou.destroy();
        TaskarouServiceBehaviourTest.resetStatics();
        BasicService.serviceRunning = false;
        BasicService.homePressedTime = 0;
        // With x = 0 every range becomes 0, which clears any touch a test reported.
        touchReader(0, 0, 0);
        ReflectionHelpers.setStaticField(NotificationEvents.class, "stopDetector", false);
        NotificationEvents.setShouldCollapsePanel(false);
    }

    /**
     * Robolectric's create() only runs onCreate, so onServiceConnected is called by hand to build
     * the overlays the way a bound accessibility service would.
     */
    private NotificationService connect() {
        controller = Robolectric.buildService(NotificationService.class).create();
        controller.get().onServiceConnected();
        return controller.get();
    }

    private static WindowManager.LayoutParams lp(View v) {
        return (WindowManager.LayoutParams) v.getLayoutParams();
    }

    private static boolean touchable(View v) {
        // A view counts as touchable when FLAG_NOT_TOUCHABLE is clear in its window params.
        return (lp(v).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    private View viewOfType(int type) {
        // Returns the first added window view of the given type, or null when none exists, for
        // example after the views are destroyed.
        for (View v : views(app)) if (lp(v).type == type) return v;
        return null;
    }

    /** The status-bar dot: a full-width strip of type TYPE_SYSTEM_ERROR. */
    private View dot() {
        return viewOfType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
    }

    /**
     * Fakes a window-state change from the given package, then idles the main looper so any work
     * the service posts in response runs before the test asserts.
     */
    private void windowOf(NotificationService service, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName("android.widget.FrameLayout");
        event.getText().add("shade");
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stands in for the root touch reader: a touch at (x, y) on an axis range of 1000 x 2000. */
    private static void touchReader(long x, long y, long upTime) {
        // Example: touchReader(500, 20, 0) sets xMax 1000, yMax 2000 and statusBarRatio 1000 /
        // 20000 = 0.05. An upTime of 0 leaves the finger reported as still down.
        int range = x == 0 ? 0 : 1000;
        ReflectionHelpers.setStaticField(NookTouchButtonService.class, "xMax", range);
        ReflectionHelpers.setStaticField(NookTouchButtonService.class, "yMax", 2 * range);
        ReflectionHelpers.setStaticField(NookTouchButtonService.class, "statusBarRatio", range / 20000f);
        ReflectionHelpers.setStaticField(NookTouchButtonService.class, "currentX", x);
        ReflectionHelpers.setStaticField(NookTouchButtonService.class, "currentY", y);
        ReflectionHelpers.setStaticField(NookTouchButtonService.class, "upTime", upTime);
    }

    @Test
    public void twoTapsOnTheStatusBarDotRunTheDoubleTapAction() {
        prefs.edit().putBoolean("status_startPref", true).putBoolean("double_tap", true)
                .putString("DOUBLE_TAP_intent", "isApp_RECENT").commit();
        NotificationService service = connect();
        View dot = dot();
        // The dot is as tall as the status bar and starts untouchable, so a first tap passes
        // through to the shade.
        assertEquals(Common.getStatusBarHeight(app), lp(dot).height);
        assertFalse(touchable(dot));

        // While the dot is untouchable, the first tap reaches it only as ACTION_OUTSIDE.
        touch(dot, MotionEvent.ACTION_OUTSIDE);
        // Once the shade window appears after the first tap, the dot turns touchable so that it
        // catches the second tap.
        windowOf(service, SYSTEM_UI);
        assertTrue(touchable(dot));
        // The second tap runs the double-tap action and broadcasts ACTION_CLOSE_SYSTEM_DIALOGS to
        // shut the shade it opened.
        touch(dot, MotionEvent.ACTION_UP);
        assertTrue(startedActions(app).contains(ConstantValues.ACTION_RECENTS));
        assertTrue(broadcastActions(app).contains(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // After 400 ms the dot is expected to return to untouchable so it stops catching taps.
        idleFor(400);
        assertFalse(touchable(dot));

        // On the lock screen the shade does not open, so the first tap makes the dot touchable.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Under the keyguard no shade window follows, yet the dot still turns touchable at once
        // and drops back after 400 ms.
        touch(dot, MotionEvent.ACTION_OUTSIDE);
        assertTrue(touchable(dot));
        idleFor(400);
        assertFalse(touchable(dot));
    }

    @Test
    public void aTapOnTheStatusBarClosesTheShadeAndRunsTheSingleTapActionButASwipeDoesNot() {
        prefs.edit().putBoolean("status_startPref", true).putBoolean("single_tap", true)
                .putString("SINGLE_TAP_intent", "isApp_RECENT").commit();
        NotificationService service = connect();
        // The finger is down near the top of a 1000 x 2000 range and has not yet lifted.
        touchReader(500, 20, 0);
        touch(dot(), MotionEvent.ACTION_OUTSIDE);
        idleFor(50);

        // Here the finger is lifted 580 units lower, which makes it a swipe, so the shade opening
        // runs no action.
        touchReader(500, 600, SystemClock.uptimeMillis());
        windowOf(service, SYSTEM_UI);
        assertTrue(startedActions(app).isEmpty());

        // A different foreground window comes in between so the next shade event counts as a new
        // opening.
        windowOf(service, "com.example.app");
        touchReader(500, 20, 0);
        touch(dot(), MotionEvent.ACTION_OUTSIDE);
        idleFor(50);
        // A lift only 10 by 5 units from the press counts as a tap. It sends BACK to close the
        // shade and then runs the single-tap action.
        touchReader(510, 25, SystemClock.uptimeMillis());
        windowOf(service, SYSTEM_UI);
        assertTrue(startedActions(app).contains(ConstantValues.ACTION_BACK));
        assertTrue(startedActions(app).contains(ConstantValues.ACTION_RECENTS));
    }

    @Test
    public void holdingTheStatusBarRunsTheLongPressActionAndAsksToCollapseTheShade() {
        prefs.edit().putBoolean("status_startPref", true).putBoolean("long_press_top", true)
                .putString("LONG_PRESS_TOP_intent", "isApp_RECENT").commit();
        NotificationService service = connect();
        // An upTime of 0 keeps the finger reported as down, so no tap or swipe can be decided when
        // the shade opens.
        touchReader(500, 20, 0);
        touch(dot(), MotionEvent.ACTION_OUTSIDE);
        idleFor(50);
        windowOf(service, SYSTEM_UI);
        assertTrue(startedActions(app).isEmpty());

        // 500 ms more of holding crosses the long-press time. The action runs and the shade is
        // flagged for collapsing.
        idleFor(500);
        assertTrue(startedActions(app).contains(ConstantValues.ACTION_RECENTS));
        assertTrue(NotificationEvents.isShouldCollapsePanel());
    }

    @Test
    public void aTapOnTheNavigationBarAfterAnotherRunsTheNavbarDoubleTapAction() {
        prefs.edit().putBoolean("status_startPref", true).putBoolean("navbar_double_tap", true)
                .putString("NAVBAR_DOUBLE_TAP_intent", "isApp_RECENT").commit();
        connect();
        // The navigation-bar strip is the accessibility-overlay window and starts untouchable.
        View navbar = viewOfType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
        assertFalse(touchable(navbar));

        // A tap on the status-bar dot makes the nav-bar strip touchable too, so a second tap on
        // either bar can form a double tap.
        touch(dot(), MotionEvent.ACTION_OUTSIDE);
        assertTrue(touchable(navbar));
        touch(navbar, MotionEvent.ACTION_UP);
        assertTrue(startedActions(app).contains(ConstantValues.ACTION_RECENTS));
        // After 300 ms without a second tap the strip goes back to passing touches through.
        idleFor(300);
        assertFalse(touchable(navbar));
    }

    @Test
    public void longPressOnTheSoftBackKeyRunsItsActionAndBlocksTheKeyUntilTheNextTouch() {
        prefs.edit().putBoolean("hard_startPref", true).putBoolean("show_soft_back", true)
                .putBoolean("soft_back_long", true).putString("SOFT_BACK_LONG_intent", "isApp_RECENT").commit();
        NotificationService service = connect();
        // A long click on a system-UI ImageView whose description matches the first back
        // translation stands in for holding the soft back key.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
        event.setPackageName(SYSTEM_UI);
        event.setClassName("android.widget.ImageView");
        event.setContentDescription(app.getResources().getStringArray(com.lornevia.aiogestures.R.array.backTranslationArray)[0]);
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(startedActions(app).contains(ConstantValues.ACTION_RECENTS));
        View dot = dot();
        // After the action, the dot is shrunk to 0 height, which blocks the key until the next
        // touch anywhere arrives as ACTION_OUTSIDE and restores its full height.
        assertEquals(0, lp(dot).height);
        touch(dot, MotionEvent.ACTION_OUTSIDE);
        assertEquals(Common.getStatusBarHeight(app), lp(dot).height);
    }

    @Test
    public void homeIntoTheLauncherWhileImmersiveHidesTheBarsAgain() {
        prefs.edit().putBoolean("touch_startPref", true).putBoolean("hide_after_home", true).commit();
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        // Writing the immersive navigation policy needs WRITE_SECURE_SETTINGS, which is granted
        // just above.
        Settings.Global.putString(app.getContentResolver(), "policy_control", "immersive.navigation=*");
        ComponentName launcher = new ComponentName("com.example.home", "Home");
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        // A launcher is registered for MAIN/HOME so that the later window event from its package
        // is recognised as the home screen.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);
        taskarou = Robolectric.buildService(TaskarouService.class).create();
        NotificationService service = connect();
        View navBarView = viewOfType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // While immersive, the nav-bar view stays collapsed to 0 height.
        assertEquals(0, lp(navBarView).height);

        // A home-key close-dialogs broadcast followed by the launcher window expands the view to
        // full height. Its first touch-down collapses it again, which hides the bars.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        windowOf(service, "com.example.home");
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp(navBarView).height);
        touch(navBarView, MotionEvent.ACTION_DOWN);
        assertEquals(0, lp(navBarView).height);
    }

    @Test
    public void watchdogStartsTheTriggerServiceAfterAMinuteAndOnScreenOn() {
        connect();
        // With TaskarouService not running, the one-minute watchdog starts it with a null action.
        idleFor(60000);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TaskarouService.class.getName(), started.getComponent().getClassName());
        assertNull(started.getAction());

        // Screen-on also triggers an immediate start, without waiting for the minute.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TaskarouService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // When the trigger service already runs, the watchdog asks it for root with "acquireRoot"
        // instead.
        BasicService.serviceRunning = true;
        connect();
        idleFor(60000);
        assertEquals("acquireRoot", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void pauseBroadcastRemovesTheStatusBarViewsAndIgnoresEventsUntilResumed() {
        prefs.edit().putBoolean("touch_startPref", true).putBoolean("status_startPref", true)
                .putBoolean("double_tap", true).commit();
        // Pausing goes through TaskarouService, which needs the accessibility service enabled.
        TaskarouServiceBehaviourTest.enableAccessibilityService(app);
        taskarou = Robolectric.buildService(TaskarouService.class).create();
        NotificationService service = connect();

        app.sendBroadcast(new Intent(TaskarouServiceBehaviourTest.PAUSE));
        shadowOf(Looper.getMainLooper()).idle();
        // startedActions only records the request to destroy the views, so the same intent is
        // delivered to the service by hand.
        service.onStartCommand(new Intent(app, NotificationService.class).setAction("destroy_views"), 0, 1);
        assertTrue(startedActions(app).contains("destroy_views"));
        assertNull(dot());
        windowOf(service, SYSTEM_UI);
        // While paused, events are ignored, so the current package is not updated to system UI.
        // The "" + guards against a null package.
        assertEquals(app.getPackageName(), "" + NotificationEvents.getCurrentPackage());

        // A second pause broadcast toggles back to running and requests create_views, which is
        // again delivered by hand.
        app.sendBroadcast(new Intent(TaskarouServiceBehaviourTest.PAUSE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startedActions(app).contains("create_views"));
        service.onStartCommand(new Intent(app, NotificationService.class).setAction("create_views"), 0, 2);
        assertFalse(touchable(dot()));
        windowOf(service, SYSTEM_UI);
        assertEquals(SYSTEM_UI, "" + NotificationEvents.getCurrentPackage());
    }

    @Test
    public void navigationBarOnTheLeftEdgeNeverCoversTheAppBelow() {
        prefs.edit().putBoolean("status_startPref", true).putBoolean("navbar_double_tap", true).commit();
        NotificationService service = connect();
        // What a TYPE_WINDOWS_CHANGED scan sets for a bar flush with the left edge.
        ReflectionHelpers.setField(NotificationEvents.class, service, "navbarPosition", 3);
        View navbar = viewOfType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);

        touch(dot(), MotionEvent.ACTION_OUTSIDE);
        assertTrue(touchable(navbar));
        // On the left edge the strip becomes touchable but has zero width and height, so it cannot
        // cover the app below.
        assertEquals(0, lp(navbar).width);
        assertEquals(0, lp(navbar).height);
    }
}
