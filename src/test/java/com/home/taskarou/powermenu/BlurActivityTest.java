/*
 * Runs BlurActivity for each of its actions after answering its screen-capture consent with a
 * granted token and feeding it one frame, using the helpers of ScreenCaptureImageActivityTest.
 * Each test checks what the action opens over the blurred screen and which event finishes the
 * activity.
 */
package com.home.taskarou.powermenu;

import static com.home.taskarou.powermenu.ScreenCaptureImageActivityTest.consent;
import static com.home.taskarou.powermenu.ScreenCaptureImageActivityTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;

import com.home.taskarou.service.QuickSettingsService;
import com.home.taskarou.service.TaskarouService;
import com.lornevia.aiogestures.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creating the activity makes it ask for capture consent; answering RESULT_OK with consent()
     * and then delivering a frame leaves it showing its blurred background.
     */
    private BlurActivity capture(String action) {
        BlurActivity activity = Robolectric.buildActivity(BlurActivity.class,
                new Intent(app, BlurActivity.class).setAction(action)).create().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, consent());
        frame(activity);
        return activity;
    }

    @Test
    public void killAppShowsTheBoostDialogOverTheBlurredScreen() {
        BlurActivity activity = capture("killApp");
        BitmapDrawable blurred = (BitmapDrawable) activity.findViewById(R.id.blurImageView).getBackground();
        // The blurred bitmap is 0.4 of the display width, rounded: a 320-pixel-wide display gives
        // 128.
        assertEquals(Math.round(app.getResources().getDisplayMetrics().widthPixels * 0.4f), blurred.getBitmap().getWidth());
        AlertDialog boost = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(boost.isShowing());

        // Pressing the boost dialog's negative button finishes the activity once the looper runs.
        boost.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void powerMenuIsAskedForAndAScreenshotClosesTheBackdrop() {
        BlurActivity activity = capture("showDialog");
        // The power menu action is passed on as a TaskarouService start with the action
        // "showDialog".
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TaskarouService.class.getName(), started.getComponent().getClassName());
        assertEquals("showDialog", started.getAction());
        // The screenshot broadcast closes the backdrop once the looper delivers it.
        app.sendBroadcast(new Intent("com.home.taskarou.powermenu.screenshot"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quickTogglesOpenAndATapOrARefusedCaptureClosesIt() {
        BlurActivity tapped = capture("quickToggle");
        assertEquals(QuickSettingsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(tapped.isFinishing());
        // A released touch anywhere closes the quick toggles backdrop.
        tapped.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(tapped.isFinishing());

        // Started without an action and refused consent, the activity finishes without ever
        // getting a frame.
        BlurActivity refused = Robolectric.buildActivity(BlurActivity.class).create().get();
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
    }
}
