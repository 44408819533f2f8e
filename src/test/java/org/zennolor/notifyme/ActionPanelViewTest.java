/*
 * Robolectric tests of ActionPanelView's buttons: each test shows the panel, takes one button from
 * the newest window on the shadow window manager, clicks it and drains the main looper, then
 * checks what was launched and whether the service stopped itself.
 */
package org.zennolor.notifyme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.lornevia.aiogestures.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import wei.mark.standout.StandOutWindow;

@RunWith(RobolectricTestRunner.class)
public class ActionPanelViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by show and read by the tests afterwards, so show must run first.
     */
    private ActionPanelView panel;

    /** Shows the panel as its settings screen does and returns the button of the given id. */
    private Button show(int buttonId) {
        SystemClock.sleep(200);
        StandOutWindow.show(app, ActionPanelView.class, 1);
        // Robolectric records the service start from StandOutWindow.show instead of running it, so
        // the recorded intent is replayed into a built service, and startCommand hands it to
        // onStartCommand, which adds the window.
        panel = Robolectric.buildService(ActionPanelView.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        List<View> views = ((ShadowWindowManagerImpl) shadowOf((WindowManager) panel.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The last view added is the window just shown; findViewById gives null if the button is
        // not in it.
        return views.get(views.size() - 1).findViewById(buttonId);
    }

    @Test
    public void homeButtonGoesHomeAndClosesThePanel() {
        Button home = show(R.id.btn_toggle_2);
        assertEquals(app.getString(R.string.home), home.getText().toString());
        // No size stored yet: the big panel, whose icons are 32 px at this (medium) density.
        assertEquals(32, home.getCompoundDrawables()[1].getIntrinsicWidth());
        home.performClick();
        // Runs any work the click posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(shadowOf(panel).isStoppedBySelf());
    }

    @Test
    public void volumeButtonKeepsThePanelOpen() {
        show(R.id.btn_toggle_8).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(panel).isStoppedBySelf());
    }
}
