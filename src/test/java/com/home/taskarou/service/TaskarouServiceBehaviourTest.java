/*
 * Robolectric tests of TaskarouService's edge overlays: each starts the service, then sends
 * broadcasts, binder calls, touches or a configuration change, and checks the views held by the
 * shadow window manager along with started services, broadcasts, notifications and static flags.
 * Edges are told apart from other overlays by a nonzero width, and zero-size overlays are found by
 * their window type. Static flags in BasicService, NotificationEvents, GestureReceiver and Common
 * carry over between tests, so tearDown destroys the service and resetStatics puts them back.
 * Several helpers are static and package-visible so they can be called without an instance.
 */
package com.home.taskarou.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.home.taskarou.ConstantValues;
import com.home.taskarou.common.Common;
import com.home.taskarou.receiver.GestureReceiver;
import com.home.taskarou.trigger.HorizontalTrigger;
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
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** TaskarouService's own behaviours: minimise, pause, lock-screen timeout, live re-layout. */
@RunWith(RobolectricTestRunner.class)
public class TaskarouServiceBehaviourTest {

    /**
     * Broadcast action that hides the edges and, sent again, brings them back; the restore
     * notification's content intent carries the same action.
     */
    static final String TOGGLE = "com.lornevia.aiogestures.MINIMIZE_TRIGGERS";
    /**
     * Broadcast action that pauses every gesture; a second one resumes them.
     */
    static final String PAUSE = "com.lornevia.aiogestures.PAUSE_SERVICE";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ServiceController<TaskarouService> controller;

    @Before
    public void setUp() {
        // Lets the service add its overlay windows at all.
        ShadowSettings.setCanDrawOverlays(true);
        // Touch start plus the first left edge give the single edge that most tests count with
        // edges().
        prefs.edit().putBoolean("touch_startPref", true).putBoolean("mouse_first_left", true).commit();
    }

    @After
    public void tearDown() {
        // The null check covers a test that fails before start() assigns the controller.
        if (controller != null) controller.destroy();
        resetStatics();
    }

    /**
     * Puts back every static flag these tests change, so no test sees state left by another.
     */
    static void resetStatics() {
        BasicService.triggerVisible = true;
        BasicService.from_pause_service = false;
        BasicService.currentOrientation = 0;
        NotificationEvents.pauseService = false;
        GestureReceiver.setPauseService(false);
        Common.setAccessibilityEnabled(false);
    }

    /** Lists this app's accessibility service as enabled, as Common.checkAccessibility reads it. */
    static void enableAccessibilityService(Context context) {
        // Builds the enabled accessibility service entry for this package; its ResolveInfo is set
        // by reflection because AccessibilityServiceInfo offers no public setter for it.
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = context.getPackageName();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ReflectionHelpers.setField(info, "mResolveInfo", resolveInfo);
        shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
        // Common keeps its own flag beside the accessibility manager's list, so both are set.
        Common.setAccessibilityEnabled(true);
    }

    private TaskarouService start() {
        // Only onCreate runs; onStartCommand is not called.
        controller = Robolectric.buildService(TaskarouService.class).create();
        return controller.get();
    }

    static List<View> views(Context context) {
        // The shadow window manager keeps each view that is added and drops those removed, so the
        // list is what is on screen now.
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private List<View> edges() {
        List<View> edges = new ArrayList<>();
        // Views added with width 0 are left out, so only visible edges are counted.
        for (View v : views(app)) if (v.getLayoutParams().width != 0) edges.add(v);
        return edges;
    }

    private View overlayOfType(int type) {
        for (View v : views(app)) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            // Returns the first 0×0 overlay of the given type, or null when none is on screen.
            if (lp.type == type && lp.width == 0 && lp.height == 0) return v;
        }
        return null;
    }

    static List<String> startedActions(Context context) {
        List<String> actions = new ArrayList<>();
        // getAllStartedServices keeps every intent without consuming it, so contains() sees all
        // services started during the test.
        for (Intent i : shadowOf((Application) context).getAllStartedServices()) actions.add(i.getAction());
        return actions;
    }

    static List<String> broadcastActions(Context context) {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf((Application) context).getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // One event at (0, 0); tests use it with ACTION_OUTSIDE on a zero-size overlay, which
        // reports any touch outside it.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The foreground notification is posted from a Timer thread 500 ms after the toggle. */
    private Notification awaitHiddenNotification(TaskarouService service) throws InterruptedException {
        String restore = app.getString(R.string.tap_to_restore_the_service);
        // Polls up to 40 × 50 ms, about 2 s, and matches on the restore text because another
        // foreground notification may be the last one before it.
        for (int i = 0; i < 40; i++) {
            Notification n = shadowOf(service).getLastForegroundNotification();
            if (n != null && restore.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
            Thread.sleep(50);
        }
        throw new AssertionError("no 'tap to restore' notification");
    }

    @Test
    public void minimiseBroadcastHidesTheEdgesAndTheNotificationBringsThemBack() throws Exception {
        TaskarouService service = start();
        // One edge, from the left-edge preference set in setUp.
        assertEquals(1, edges().size());

        broadcast(TOGGLE);
        assertTrue(edges().isEmpty());
        assertFalse(BasicService.isTriggerVisible());
        // Hiding the edges also sends ACTION_CLOSE_SYSTEM_DIALOGS.
        assertTrue(broadcastActions(app).contains(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        Notification notification = awaitHiddenNotification(service);
        assertEquals(TOGGLE, shadowOf(notification.contentIntent).getSavedIntent().getAction());
        // Sending the notification's intent delivers the toggle broadcast again, which brings the
        // edge back.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, edges().size());
        assertTrue(BasicService.isTriggerVisible());
    }

    @Test
    public void longPressOnAnEdgeHidesTheEdges() {
        prefs.edit().putBoolean("long_press_to_hide", true).commit();
        start();
        edges().get(0).performLongClick();
        // Advances the main looper clock by 100 ms so delayed work from the long click can run.
        idleFor(100);
        assertTrue(edges().isEmpty());
        assertFalse(BasicService.isTriggerVisible());
    }

    @Test
    public void pauseBroadcastPausesEveryGestureAndASecondOneResumes() throws Exception {
        prefs.edit().putBoolean("status_startPref", true).putBoolean("double_tap", true).commit();
        enableAccessibilityService(app);
        TaskarouService service = start();
        // Written after start, so they only take effect where read at receive time, as
        // GestureReceiver does below.
        prefs.edit().putBoolean("gesture_receiver_enabled", true).putBoolean("htc_tap", true)
                .putString("HTC_TAP_intent", "isApp_RECENT").commit();

        broadcast(PAUSE);
        assertTrue(edges().isEmpty());
        assertTrue(NotificationEvents.pauseService);
        assertTrue(startedActions(app).contains("destroy_views"));
        // An HTC gesture click while paused must not start the recents action.
        new GestureReceiver().onReceive(app, new Intent("com.htc.action.GestureClick"));
        shadowOf(Looper.getMainLooper()).idle();
        // startedActions lists everything started so far, so this also proves recents was not
        // started earlier.
        assertFalse(startedActions(app).contains(ConstantValues.ACTION_RECENTS));
        Notification notification = awaitHiddenNotification(service);
        assertEquals(PAUSE, shadowOf(notification.contentIntent).getSavedIntent().getAction());

        broadcast(PAUSE);
        assertEquals(1, edges().size());
        assertFalse(NotificationEvents.pauseService);
        // Resuming starts the create_views service and shows the service_started toast.
        assertTrue(startedActions(app).contains("create_views"));
        assertEquals(app.getString(R.string.service_started), ShadowToast.getTextOfLatestToast());
        new GestureReceiver().onReceive(app, new Intent("com.htc.action.GestureClick"));
        shadowOf(Looper.getMainLooper()).idle();
        // After resuming, the same gesture click now starts recents.
        assertTrue(startedActions(app).contains(ConstantValues.ACTION_RECENTS));
    }

    private void lockAndTurnScreenOn() {
        // The keyguard must read as locked before screen-on, or the lock-screen timeout is not
        // armed.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        broadcast(Intent.ACTION_SCREEN_ON);
    }

    @Test
    public void edgesGoOffSecondsAfterScreenOnOnTheLockScreenAndATouchBringsThemBack() {
        prefs.edit().putBoolean("status_startPref", true).putBoolean("double_tap", true).commit();
        enableAccessibilityService(app);
        start();
        lockAndTurnScreenOn();
        assertEquals(1, edges().size());
        // Screen-on on the lock screen adds a zero-size TYPE_SYSTEM_ERROR overlay next to the
        // edge.
        assertTrue(overlayOfType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR) != null);

        // After 5 s the edges are destroyed, the error overlay is removed, and a zero-size
        // TYPE_SYSTEM_ALERT overlay is left to catch touches.
        idleFor(5000);
        assertTrue(edges().isEmpty());
        assertTrue(startedActions(app).contains("destroy_views"));
        assertNull(overlayOfType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR));
        View alert = overlayOfType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        touch(alert, MotionEvent.ACTION_OUTSIDE);
        assertEquals(1, edges().size());
        // One view in total: the touch brought the edge back and removed the alert overlay.
        assertEquals(1, views(app).size());
        assertTrue(startedActions(app).contains("create_views"));
    }

    @Test
    public void aTouchOnTheLockScreenRestartsTheTimeoutAndScreenOffRestoresTheEdges() {
        start();
        lockAndTurnScreenOn();
        idleFor(4000);
        // A touch at 4 s restarts the timeout: at 8 s after screen-on the edge is still there, and
        // it goes only at 9 s, 5 s after the touch.
        touch(overlayOfType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR), MotionEvent.ACTION_OUTSIDE);
        idleFor(4000);
        assertEquals(1, edges().size());
        idleFor(1000);
        assertTrue(edges().isEmpty());

        broadcast(Intent.ACTION_SCREEN_OFF);
        // Screen-off brings the edge back and leaves no other overlay.
        assertEquals(1, edges().size());
        assertEquals(1, views(app).size());
    }

    @Test
    public void unlockingBeforeTheTimeoutKeepsTheEdges() {
        start();
        lockAndTurnScreenOn();
        broadcast(Intent.ACTION_USER_PRESENT);
        // While the keyguard is still locked, ACTION_USER_PRESENT changes nothing: edge and
        // lock-screen overlay both stay.
        assertEquals(2, views(app).size());

        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        broadcast(Intent.ACTION_USER_PRESENT);
        // Once unlocked, the lock-screen overlay goes, and after 10 s the edge is still there, so
        // the timeout was cancelled.
        assertEquals(1, views(app).size());
        idleFor(10000);
        assertEquals(1, edges().size());
    }

    @Test
    public void binderCallsFromThePagesResizeAndRemoveEdges() {
        TaskarouService service = start();
        // onBind returns the service's own binder, which the settings pages call directly.
        TaskarouService.TasKarouServiceBinder binder =
                (TaskarouService.TasKarouServiceBinder) service.onBind(new Intent(app, TaskarouService.class));

        // Thickness sets the edge window's width in place.
        binder.updateEdgesThickness(40);
        assertEquals(40, edges().get(0).getLayoutParams().width);
        // Turning LEFT off leaves no edges; turning TOP on adds one with TOP gravity.
        binder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.LEFT, false);
        assertTrue(edges().isEmpty());
        binder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.TOP, true);
        assertEquals(Gravity.TOP, ((WindowManager.LayoutParams) edges().get(0).getLayoutParams()).gravity);
    }

    @Test
    public void destroyAndCreateViewsBroadcastsRebuildTheEdges() {
        start();
        // DESTROY_VIEWS and CREATE_VIEWS tear the edges down and build them again through
        // broadcasts alone.
        broadcast("com.lornevia.aiogestures.DESTROY_VIEWS");
        assertTrue(edges().isEmpty());
        broadcast("com.lornevia.aiogestures.CREATE_VIEWS");
        assertEquals(1, edges().size());
    }

    @Test
    public void rotationMovesTheEdgesWhenAutoRotationIsOff() {
        // With auto rotation off, the edges are placed again when the display rotates.
        prefs.edit().putBoolean("auto_rotation", false).commit();
        TaskarouService service = start();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Straight after the change the left edge still has START gravity; the move happens later.
        service.onConfigurationChanged(landscape);
        assertEquals(Gravity.START, ((WindowManager.LayoutParams) edges().get(0).getLayoutParams()).gravity);

        idleFor(500);
        assertEquals(1, edges().size());
        // 500 ms later the edge has been rebuilt with BOTTOM gravity for the 90° rotation.
        assertEquals(Gravity.BOTTOM, ((WindowManager.LayoutParams) edges().get(0).getLayoutParams()).gravity);
    }

    @Test
    public void firstStartWritesTheDefaultActions() {
        start();
        // The first start fills in the default action for the left edge and clears do_first_time,
        // so that default setup is marked as done.
        assertEquals("isApp_RECENT", prefs.getString("MOUSE_FIRST_LEFT_intent", null));
        assertFalse(prefs.getBoolean("do_first_time", true));
    }
}
