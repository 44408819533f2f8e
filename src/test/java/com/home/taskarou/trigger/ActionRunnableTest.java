/*
 * Checks that ActionRunnable turns the action stored for a trigger location into its effect: a
 * service start that NotificationService carries out as a global accessibility action, nothing at
 * all, a dialog that leads to accessibility settings, or a toast about root. runAction stores the
 * action under the location plus "_intent", runs the runnable for that location and returns the
 * next service intent the application started. performedBy hands that intent to a new
 * NotificationService and reads back the first global action it performed. Tests switch
 * accessibility on through Common, and tearDown switches it off again after each test.
 */
package com.home.taskarou.trigger;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.home.taskarou.ConstantValues;
import com.home.taskarou.common.Common;
import com.home.taskarou.service.NotificationService;
import com.lornevia.aiogestures.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ActionRunnableTest {

    /**
     * The Robolectric application of the running test; preferences, started services, dialogs and
     * toasts are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Common.setAccessibilityEnabled(false);
    }

    private Intent runAction(String location, String action) {
        // commit writes synchronously, so the value is in place before the runnable is built and
        // run.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(location + "_intent", action).commit();
        SystemClock.sleep(200);
        ActionRunnable runnable = new ActionRunnable(app);
        runnable.setData(location, false, 0);
        runnable.run();
        // getNextStartedService removes the intent it returns from the shadow's queue, so this is
        // null when the run started no service.
        return shadowOf(app).getNextStartedService();
    }

    private int performedBy(Intent intent) {
        // create then startCommand delivers the intent through onStartCommand, with flags 0 and
        // start id 1.
        NotificationService service = Robolectric.buildService(NotificationService.class, intent)
                .create().startCommand(0, 1).get();
        // The first global action the service performed; get(0) throws if it performed none.
        return shadowOf(service).getGlobalActionsPerformed().get(0);
    }

    @Test
    public void backActionReachesTheAccessibilityServiceAsGlobalBack() {
        // With accessibility marked enabled, back goes out as an ACTION_BACK service start instead
        // of a dialog.
        Common.setAccessibilityEnabled(true);
        Intent sent = runAction("MOUSE_FIRST_LEFT", "isApp_BACK");
        assertEquals(ConstantValues.ACTION_BACK, sent.getAction());
        assertEquals(GLOBAL_ACTION_BACK, performedBy(sent));
    }

    @Test
    public void splitScreenActionTogglesSplitScreen() {
        Common.setAccessibilityEnabled(true);
        Intent sent = runAction("MOUSE_FIRST_RIGHT", "isApp_SPLIT");
        assertEquals(ConstantValues.ACTION_SPLIT_SCREEN, sent.getAction());
        assertEquals(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN, performedBy(sent));
    }

    @Test
    public void locationWithoutStoredActionDoesNothing() {
        SystemClock.sleep(200);
        ActionRunnable runnable = new ActionRunnable(app);
        // Nothing is stored under "MOUSE_FIRST_TOP_intent" in this test, so the run starts no
        // service.
        runnable.setData("MOUSE_FIRST_TOP", false, 1);
        runnable.run();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void backWithoutAccessibilityOrRootAsksToEnableTheService() {
        // Accessibility stays off here and no root is available, so no service is started and a
        // dialog is shown instead.
        assertNull(runAction("MOUSE_FIRST_LEFT", "isApp_BACK"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main looper before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void nowOnTapWithoutRootSaysRootIsMissing() {
        runAction("MOUSE_FIRST_LEFT", "isApp_NOWONTAP");
        // The toast is posted to the main looper, so it has to be idled before the latest toast
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.failed_to_acquire_root_access), ShadowToast.getTextOfLatestToast());
    }
}
