/*
 * Starts ImmersiveService with Robolectric and inspects the overlay view it adds to the window
 * manager, whose system UI flags and focusability show whether immersive mode is on. The tests
 * cover the settings switch, the preference blacklist checked against the foreground app, the back
 * key and bars shown by the user. Delays are checked on the main looper's clock. Accessibility
 * state and NotificationEvents' package fields are static, so tearDown resets them and destroys
 * the service.
 */
package com.home.taskarou.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Switch;

import com.home.taskarou.ConstantValues;
import com.home.taskarou.common.Common;
import com.lornevia.aiogestures.R;
import com.lornevia.preference.ImmersiveSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImmersiveServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can destroy the service and tests can send it further start commands.
     */
    private ServiceController<ImmersiveService> controller;

    @After
    public void tearDown() {
        // The flag and the package fields are static and would otherwise carry into the next test.
        if (controller != null) controller.destroy();
        Common.setAccessibilityEnabled(false);
        NotificationEvents.currentPackage = null;
        NotificationEvents.previousPackage = null;
    }

    private List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View start(Intent intent) {
        controller = Robolectric.buildService(ImmersiveService.class, intent).create().startCommand(0, 1);
        // The last view added is the overlay this start produced.
        return views().get(views().size() - 1);
    }

    /**
     * The tests read a focusable overlay as immersive running and a non-focusable one as immersive
     * stood down.
     */
    private static boolean focusable(View view) {
        return (((WindowManager.LayoutParams) view.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    private void foreground(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        // The service sees pkg as the top activity of the only running task.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void switchInImmersiveSettingsHidesTheBarsThroughTheService() {
        ImmersiveSettings settings = Robolectric.buildActivity(ImmersiveSettings.class).setup().get();
        Switch toggle = settings.getWindow().getDecorView().findViewById(R.id.switchForActionBar);
        // The switch starts the service with "force_immersive", and the test then delivers that
        // intent itself.
        toggle.performClick();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("force_immersive", started.getAction());
        View view = start(started);
        assertTrue(ImmersiveService.isServiceRunning());
        assertTrue(focusable(view));
        // Both navigation flags are set with sticky immersive, and FULLSCREEN is absent, so the
        // status bar stays.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, view.getSystemUiVisibility());
    }

    @Test
    public void statusBarOptionIsTitledForWhatItDoesWhenChecked() {
        ImmersiveSettings settings = Robolectric.buildActivity(ImmersiveSettings.class).setup().get();
        CheckBoxPreference option = (CheckBoxPreference) settings.findPreference("immersive_statusbar");
        // The status bar option is checked by default and titled for its checked effect, and
        // starting immersive then leaves FULLSCREEN unset.
        assertTrue(option.isChecked());
        assertEquals("Hide only the navigation bar", option.getTitle().toString());
        assertEquals(0, start(new Intent("force_immersive")).getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void blacklistedAppKeepsItsBarsUnlessImmersiveIsForced() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_immersive_blacklist", true)
                .putStringSet("immersive_blacklist_lollipop", new HashSet<>(Arrays.asList("com.blocked"))).commit();
        foreground("com.blocked");
        View view = start(new Intent(app, ImmersiveService.class));
        // With the blocked app in front the overlay stays non-focusable and the service is not
        // running, yet shouldStartImmersive stays true.
        assertFalse(focusable(view));
        assertFalse(ImmersiveService.isServiceRunning());
        assertTrue(ImmersiveService.shouldStartImmersive());

        // Delivering force_immersive to the same service overrides the blacklist on the same
        // overlay.
        controller.withIntent(new Intent("force_immersive")).startCommand(0, 2);
        assertTrue(focusable(view));
        assertTrue(ImmersiveService.isServiceRunning());
    }

    @Test
    public void leavingTheBlacklistedAppBringsImmersiveBack() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_immersive_blacklist", true)
                .putStringSet("immersive_blacklist_lollipop", new HashSet<>(Arrays.asList("com.blocked"))).commit();
        foreground("com.blocked");
        start(new Intent(app, ImmersiveService.class));
        NotificationService accessibility = Robolectric.buildService(NotificationService.class).create().get();
        accessibility.onServiceConnected();
        // Cleared so that only starts caused by the events below are seen.
        shadowOf(app).clearStartedServices();

        // A window of the blacklisted app starts nothing; a window of any other app restarts
        // ImmersiveService.
        accessibility.onAccessibilityEvent(windowOf("com.blocked"));
        assertNull(shadowOf(app).getNextStartedService());
        accessibility.onAccessibilityEvent(windowOf("com.other"));
        assertEquals(ImmersiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private static AccessibilityEvent windowOf(String pkg) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".Main");
        return event;
    }

    @Test
    public void switchingToABlacklistedAppStopsImmersive() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_immersive_blacklist", true)
                .putStringSet("immersive_blacklist_lollipop", new HashSet<>(Arrays.asList("com.blocked"))).commit();
        foreground("com.other");
        View view = start(new Intent(app, ImmersiveService.class));
        assertTrue(focusable(view));

        foreground("com.blocked");
        // The service notices the blocked app on its own; the loop allows about five seconds, 500
        // tries of 10 ms.
        for (int i = 0; i < 500 && focusable(view); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(focusable(view));
        assertFalse(ImmersiveService.isServiceRunning());
    }

    @Test
    public void backWithoutAccessibilityOrRootStopsImmersive() {
        View view = start(new Intent("force_immersive"));
        // Without accessibility or root, back makes the service stop itself and toast
        // stopping_immersive_mode_.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.stopping_immersive_mode_), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backIsPassedOnAndImmersiveReturnsAfterSixSeconds() {
        Common.setAccessibilityEnabled(true);
        View view = start(new Intent("force_immersive"));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With accessibility on, back makes the overlay non-focusable at once, sends ACTION_BACK
        // after 300 ms, and restarts the service six seconds later.
        assertFalse(focusable(view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(ConstantValues.ACTION_BACK, shadowOf(app).getNextStartedService().getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(ImmersiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void barsShownByTheUserComeBackHiddenAfterFiveSeconds() {
        View view = start(new Intent("force_immersive"));
        // Bars shown by the user stand immersive down; the restart is due at 5000 ms, so nothing
        // has started at 4900 ms and the service starts after 100 ms more.
        view.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        assertFalse(focusable(view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ImmersiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startingLeavesTheStoredBlacklistAsTheUserSetIt() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_immersive_blacklist", true)
                .putStringSet("immersive_blacklist_lollipop",
                        new HashSet<>(Arrays.asList("com.google.android.gsf.login", "com.blocked"))).commit();
        foreground("com.other");
        start(new Intent(app, ImmersiveService.class));
        // Starting with the blacklist enabled must leave every stored entry, this system package
        // included, in the saved set.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getStringSet("immersive_blacklist_lollipop", null).contains("com.google.android.gsf.login"));
    }
}
