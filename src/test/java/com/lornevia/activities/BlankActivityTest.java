/*
 * Checks what BlankActivity does for each intent it is started with, and through run that it is
 * already finishing right after create. Its intents come from FireShortcut's create-shortcut
 * result, from the activity that CommonAction.refreshBrightnessWindow starts, or are built by hand
 * with an action name. Each test reads the effect through Robolectric shadows: the last broadcast,
 * the window brightness, or the next activity started.
 */
package com.lornevia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.MediaStore;

import com.home.taskarou.common.CommonAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private BlankActivity run(Intent intent) {
        // Only create is run, so the finishing check shows the activity ends itself during create.
        BlankActivity activity = Robolectric.buildActivity(BlankActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void pauseShortcutFromFireShortcutMinimisesTheTriggers() {
        // For ACTION_CREATE_SHORTCUT, FireShortcut answers RESULT_OK with the pause shortcut in
        // EXTRA_SHORTCUT_INTENT.
        FireShortcut fire = Robolectric.buildActivity(FireShortcut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(fire).getResultCode());
        Intent shortcut = shadowOf(fire).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        run(shortcut);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The most recent broadcast is at index size minus 1; an empty list would throw here.
        assertEquals("com.lornevia.aiogestures.MINIMIZE_TRIGGERS", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void fireShortcutStartedOtherwiseIsCancelled() {
        FireShortcut fire = Robolectric.buildActivity(FireShortcut.class, new Intent(Intent.ACTION_MAIN)).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fire).getResultCode());
        assertTrue(fire.isFinishing());
    }

    @Test
    public void brightnessFromTheActionsIsAppliedToTheWindow() {
        // A value of 5 reaches the window as 0.5 screen brightness, checked to within 0.001.
        CommonAction.refreshBrightnessWindow(app, 5f);
        // BlankActivity is run with the intent that refreshBrightnessWindow started.
        BlankActivity activity = run(shadowOf(app).getNextStartedActivity());
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void savedApplicationAndShortcutAreOpened() {
        CommonAction.parseApplication("com.x/com.x.Main", app);
        // Whatever parseApplication started itself is cleared, so the next started activity read
        // is the one BlankActivity starts for "parseApp".
        shadowOf(app).clearNextStartedActivities();
        run(new Intent("parseApp"));
        assertEquals(new ComponentName("com.x", "com.x.Main"), shadowOf(app).getNextStartedActivity().getComponent());

        // A shortcut value is "short_" followed by the intent's toUri(0) form.
        CommonAction.parseShortcut("short_" + new Intent("com.x.OPEN").toUri(0), app);
        shadowOf(app).clearNextStartedActivities();
        run(new Intent("parseShortcut"));
        assertEquals("com.x.OPEN", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void takePhotoOpensTheCamera() {
        BlankActivity activity = run(new Intent("takePhoto"));
        // The camera is started for result, so it is read from the activity's shadow, not the
        // application's.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
