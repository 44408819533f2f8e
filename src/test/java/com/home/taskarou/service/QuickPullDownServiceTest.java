/*
 * Tests for QuickPullDownService, the overlay that lets the status bar be pulled down. A
 * notification-panel action started through ActionRunnable starts it. It adds two window views, a
 * watcher and a probe. A touch outside the watcher stops the service, and when the probe is laid
 * out to full display height the watcher stops being touch-modal and the service stops itself ten
 * seconds later. JUnit builds a new test instance per test, so each test begins with a freshly
 * created service from the field initializer.
 */
package com.home.taskarou.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.home.taskarou.trigger.ActionRunnable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickPullDownServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service is created per test instance; the second test uses this one directly.
     */
    private ServiceController<QuickPullDownService> controller =
            Robolectric.buildService(QuickPullDownService.class).create();

    private List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void notificationPanelActionStartsItAndATouchOutsideStopsIt() throws Exception {
        // The service from the field is destroyed first so that the one under test is built from
        // the intent the action produces.
        controller.destroy();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SINGLE_TAP_intent", "isApp_NOTIFICATIONPANEL").commit();
        ActionRunnable action = new ActionRunnable(app);
        action.setData("SINGLE_TAP", 0);
        action.run();
        Intent started = null;
        // Polls up to 300 x 10 ms = 3 s for the start request to be recorded instead of expecting
        // it at once.
        for (int i = 0; i < 300 && started == null; i++) {
            Thread.sleep(10);
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(QuickPullDownService.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildService(QuickPullDownService.class, started).create();
        // Two views are added; the first is the watcher, a TYPE_SYSTEM_ALERT window.
        assertEquals(2, views().size());
        View watcher = views().get(0);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, ((WindowManager.LayoutParams) watcher.getLayoutParams()).type);
        // An outside touch on the watcher makes the service stop itself.
        watcher.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Destroying the service removes both of its views.
        assertTrue(views().isEmpty());
    }

    @Test
    public void fullHeightProbeLetsTheBarBePulledForTenSeconds() {
        View watcher = views().get(0), probe = views().get(1);
        // Laying out the probe at the full display height, then firing the layout callback,
        // signals the condition that releases the watcher's FLAG_NOT_TOUCH_MODAL.
        probe.layout(0, 0, 1, app.getResources().getDisplayMetrics().heightPixels);
        probe.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, ((WindowManager.LayoutParams) watcher.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // At 9900 ms the service is still running; 100 ms more reaches the 10 s limit and it stops
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
