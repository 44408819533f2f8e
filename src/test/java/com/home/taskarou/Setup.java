package com.home.taskarou;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.service.BasicService;
import com.home.taskarou.service.NotificationEvents;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.trigger.ActionRunnable;

import de.fennolio.android.preference.activity.PreferenceFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** The device and the app as a user has set them up, for the service and action tests. */
public final class Setup {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The preferences, past the first-run defaults (which the main screen writes at start). */
    public static SharedPreferences prefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        prefs.edit().putBoolean("do_first_time", false).commit();
        return prefs;
    }

    /** Overlay permission granted and the accessibility service switched on in the system settings. */
    public static void accessibilityOn() {
        ShadowSettings.setCanDrawOverlays(true);
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = app().getPackageName();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ReflectionHelpers.setField(info, "mResolveInfo", resolve);
        shadowOf((AccessibilityManager) app().getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
        Common.setAccessibilityEnabled(true);
    }

    /** The system-window views on the screen (apps' own windows left out). */
    public static List<View> overlays(Context context) {
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW)
                views.add(view);
        return views;
    }

    /** Creates TaskarouService and waits out the view refresh it asks of the accessibility service 500 ms later. */
    public static TaskarouService startGestures() {
        TaskarouService service = Robolectric.buildService(TaskarouService.class).create().get();
        awaitStartedService("update_dot");
        shadowOf(app()).clearStartedServices();
        return service;
    }

    public static String nextStartedAction() {
        Intent sent = shadowOf(app()).getNextStartedService();
        return sent == null ? null : sent.getAction();
    }

    /** Waits (real time) for a service start with this action, made on a timer thread. */
    public static Intent awaitStartedService(String action) {
        for (int i = 0; i < 200; i++) {
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent != null && Objects.equals(action, intent.getAction()))
                return intent;
            if (intent != null)
                continue;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** The root input shell, as RootContext.acquireRoot leaves it on a rooted device; its commands are kept. */
    public static ByteArrayOutputStream rootShell() throws Exception {
        Class<?> type = Class.forName(RootContext.class.getName() + "$InputShell");
        java.lang.reflect.Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object shell = ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(type);
        ByteArrayOutputStream commands = new ByteArrayOutputStream();
        // buffered, as Process.getOutputStream() is from Android 7 on
        ReflectionHelpers.setField(shell, "outputStream", new java.io.BufferedOutputStream(commands));
        ReflectionHelpers.setStaticField(RootContext.class, "mInputShell", shell);
        ReflectionHelpers.setStaticField(RootContext.class, "hasRootAccess", true);
        return commands;
    }

    /** Clears the static state the program keeps between uses. */
    public static void reset() {
        Common.setAccessibilityEnabled(false);
        ReflectionHelpers.setStaticField(Common.class, "keyguardManager", null);
        ReflectionHelpers.setStaticField(RootContext.class, "hasRootAccess", false);
        ReflectionHelpers.setStaticField(RootContext.class, "mInputShell", null);
        ReflectionHelpers.setStaticField(BasicService.class, "triggerVisible", true);
        ReflectionHelpers.setStaticField(BasicService.class, "serviceRunning", false);
        ReflectionHelpers.setStaticField(BasicService.class, "homePressedTime", 0L);
        ReflectionHelpers.setStaticField(TaskarouService.class, "globalActionsIntentGet", false);
        ReflectionHelpers.setStaticField(TaskarouService.class, "pausePowerMenu", false);
        ReflectionHelpers.setStaticField(NotificationEvents.class, "pauseService", false);
        ReflectionHelpers.setStaticField(NotificationEvents.class, "needKeys", false);
        ReflectionHelpers.setStaticField(ActionRunnable.class, "homePressedTime", 0L);
        ReflectionHelpers.setStaticField(ActionRunnable.class, "pulledTime", 0L);
        ReflectionHelpers.setStaticField(NotificationEvents.class, "currentPackage", null);
        ReflectionHelpers.setStaticField(CommonAction.class, "policyManager", null);
        ReflectionHelpers.setStaticField(CommonAction.class, "componentName", null);
        ReflectionHelpers.setStaticField(CommonAction.class, "realFlashlight", 0);
        CommonAction.flashEnabled = false;
    }

    /** Shows a settings page and turns its switch on, as the user does. */
    public static ActivityController<FragmentActivity> switchOn(PreferenceFragment page, String key) {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        screen.get().getSupportFragmentManager().beginTransaction().add(page, null).commitNow();
        Preference onSwitch = page.findPreference(key);
        onSwitch.getOnPreferenceChangeListener().onPreferenceChange(onSwitch, true);
        return screen;
    }

    /** Leaves the page once the service it starts (500 ms later) is asked for; returns that request. */
    public static Intent leave(ActivityController<FragmentActivity> screen) {
        Intent start = awaitStartedService(null);
        shadowOf(Looper.getMainLooper()).idle();
        screen.destroy();
        return start;
    }

    /** Moves the clock past the start, as on a device that has been up a while. */
    public static void upAWhile() {
        SystemClock.sleep(10000);
    }
}
