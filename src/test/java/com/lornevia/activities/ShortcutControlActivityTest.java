/*
 * Drives ShortcutControlActivity through the intents it receives as a home-screen shortcut and
 * checks what each action sets off. pickShortcut() makes a real shortcut intent by choosing an
 * entry in ActionSelection, and shortcut() builds one directly from an action name. Each launch
 * must finish the activity right after onCreate. Static state set for accessibility and the
 * current package is reset after every test.
 */
package com.lornevia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.home.taskarou.ConstantValues;
import com.home.taskarou.common.Common;
import com.home.taskarou.menu.actions.PieShortcut;
import com.home.taskarou.service.NotificationEvents;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.aiogestures.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShortcutControlActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent pickShortcut(PieShortcut action) {
        // ActionSelection is started with ACTION_CREATE_SHORTCUT, so picking an entry returns a
        // shortcut result instead of doing the action.
        ActionSelection selection = Robolectric.buildActivity(ActionSelection.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        ListView list = findList(selection.getWindow().getDecorView());
        // Items are compared by identity with the enum constant, and the search has no upper
        // bound, so the action must be one of the adapter's items.
        int position = 0;
        while (list.getAdapter().getItem(position) != action) position++;
        View row = list.getAdapter().getView(position, null, list);
        // A down event reaches the row before the item click, as it would in a real tap.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        list.performItemClick(row, position, position);
        // The clock is advanced a full second so any delayed work before setResult runs before the
        // result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        return shadowOf(selection).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    }

    /**
     * Searches depth-first in child order and returns the first ListView found, or null when the
     * subtree has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS");
        // The "touch_startPref" flag stands for the service being on. The last test sets it to
        // false to reach the "not enabled" path.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("touch_startPref", true).commit();
    }

    @After
    public void tearDown() {
        Common.setAccessibilityEnabled(false);
        // currentPackage is a static field, so without this reset its value would carry over into
        // the next test.
        ReflectionHelpers.setStaticField(NotificationEvents.class, "currentPackage", null);
    }

    private ShortcutControlActivity launch(Intent shortcut) {
        // Only create() runs, because the shortcut activity is expected to finish inside onCreate.
        ShortcutControlActivity activity = Robolectric.buildActivity(ShortcutControlActivity.class, shortcut).create().get();
        assertTrue(activity.isFinishing());
        return activity;
    }

    private Intent shortcut(String action) {
        // The action travels as a plain string in EXTRA_KEY_EVENT, for example "BACK", "KILL" or
        // "HOME".
        return new Intent(app, ShortcutControlActivity.class).putExtra(Intent.EXTRA_KEY_EVENT, action);
    }

    @Test
    public void homeShortcutMadeByActionSelectionGoesHome() {
        launch(pickShortcut(PieShortcut.HOME));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Started activities are drained until one has the home category. If none does, next
        // becomes null and the loop fails with a NullPointerException.
        do next = shadowOf(app).getNextStartedActivity(); while (!next.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void backShortcutWaitsUntilTheAppHasLeftTheForeground() throws Exception {
        Common.setAccessibilityEnabled(true);
        // With accessibility on and the app itself reported in front, the back action has to wait.
        ReflectionHelpers.setStaticField(NotificationEvents.class, "currentPackage", app.getPackageName());
        launch(shortcut("BACK"));
        // the accessibility service sees the launcher come up once the shortcut's screen is gone
        ReflectionHelpers.setStaticField(NotificationEvents.class, "currentPackage", "com.launcher");
        Intent started = null;
        // The test polls at most 300 times, 10 ms apart, which is about 3 s in all. Real sleeps
        // give time to work outside the test thread, and idling runs whatever that work posted to
        // the main looper.
        for (int i = 0; i < 300 && started == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
        }
        // If nothing was started in time, started is still null here and the test fails.
        assertEquals(ConstantValues.ACTION_BACK, started.getAction());
    }

    @Test
    public void killShortcutAsksTheServiceForTheBoostDialog() throws Exception {
        launch(shortcut("KILL"));
        Intent started = null;
        // The same 3 s poll is used, but without idling, because the expected service start is
        // made without going through the main looper.
        for (int i = 0; i < 300 && started == null; i++) {
            Thread.sleep(10);
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals("boostDialog", started.getAction());
    }

    @Test
    public void withTheServiceOffTheShortcutOnlySaysSo() {
        // The setUp value is overridden so the service counts as off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("touch_startPref", false).commit();
        launch(shortcut("HOME"));
        shadowOf(Looper.getMainLooper()).idle();
        // In this state no activity starts, and the only effect is the "service not enabled"
        // toast.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.service_not_enabled_), ShadowToast.getTextOfLatestToast());
    }
}
