/*
 * Covers older PreferenceActivity screens: the action panel, the LG and HTC gesture pages, the
 * full screen settings with its blacklist and hint, and the edge bars. The file's own open and tap
 * helpers work on the activity list view rather than on fragments: open builds and idles, and tap
 * clicks the row whose Preference key matches. Results are read from the default preferences, from
 * the dialogs the shadows record, and from the started activity and service queues.
 */
package com.lornevia.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.home.taskarou.util.ActionSelection;
import com.lornevia.aiogestures.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.zennolor.notifyme.ActionPanelView;

/** The settings screens of the action panel, the vendor gestures and the floating notifications. */
@RunWith(RobolectricTestRunner.class)
public class OlderSettingsScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends PreferenceActivity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the row of the preference with this key, as the user does. */
    private static void tap(PreferenceActivity activity, String key) {
        // Walks every adapter row and skips rows that are not Preference objects. The click passes
        // a null view and uses the position as the id, then idles so the click's work runs. An
        // unknown key fails the test instead of passing silently.
        ListAdapter rows = activity.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                activity.getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + key);
    }

    /**
     * Pops the next started activity, asserts it is ActionSelection and returns the gesture name
     * it was opened for.
     */
    private String nextChosenGesture() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActionSelection.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("Action");
    }

    @Test
    public void customizeButtonsOpensTheActionPanel() {
        tap(open(ActionPanelPreference.class), "button_customization");
        // The first started service is dropped; the second must be the standout SHOW intent for
        // ActionPanelView.
        shadowOf(app).getNextStartedService();
        Intent show = shadowOf(app).getNextStartedService();
        assertEquals(ActionPanelView.class.getName(), show.getComponent().getClassName());
        assertEquals("wei.mark.standout.SHOW", show.getAction());
    }

    @Test
    public void checkingAGestureAsksForItsAction() {
        tap(open(LgGesturePreference.class), "lg_swipe_right");
        assertEquals("LG_SWIPE_RIGHT", nextChosenGesture());

        HtcGesturePreference htc = open(HtcGesturePreference.class);
        // The HTC page must not show htc_swipe_left, while htc_tap is present.
        assertNull(htc.findPreference("htc_swipe_left"));
        tap(htc, "htc_tap");
        assertEquals("HTC_TAP", nextChosenGesture());
    }

    @Test
    public void checkedBlacklistEntriesAreRemoved() {
        // One blacklisted package is seeded so the blacklist dialog has a single row to check.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("popup_blacklist", new HashSet<>(Arrays.asList("com.example.a"))).commit();
        tap(open(FullScreenSettings.class), "manage_blacklist");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After row 0 is checked and confirmed, the set must be stored as empty rather than
        // removed.
        assertEquals(Collections.emptySet(), PreferenceManager.getDefaultSharedPreferences(app).getStringSet("popup_blacklist", null));
    }

    @Test
    public void edgeBarsAndVibrationListWorkWithTheServiceStopped() {
        EdgePreference edges = open(EdgePreference.class); // no start input is on: the service is stopped, never bound
        // Row 0 of the list is a group holding the bars, and its child 1 is the seek bar stored as
        // myCorner.
        ViewGroup bars = (ViewGroup) edges.getListView().getAdapter().getView(0, null, edges.getListView());
        ((SeekBar) bars.getChildAt(1)).setProgress(12);
        // Saving is posted, so the looper runs 200 ms ahead before the value is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(12, PreferenceManager.getDefaultSharedPreferences(app).getInt("myCorner", 0));

        edges.vibrationStrengthDialog();
        AlertDialog durations = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 3 of the duration list reads "75 ms" and clicking it must store 75; reopening the
        // list must show row 3 checked.
        assertEquals("75 ms", durations.getListView().getAdapter().getItem(3));
        shadowOf(durations).clickOnItem(3);
        assertEquals(75, PreferenceManager.getDefaultSharedPreferences(app).getInt("vibrate_strength", 0));
        edges.vibrationStrengthDialog();
        assertEquals(3, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void accessibilityHintOpensTheAccessibilitySettings() {
        // With the accessibility service off, the hint button is visible, and clicking it must
        // open the system accessibility settings.
        View action = open(FullScreenSettings.class).findViewById(R.id.mbButton); // the accessibility service is off
        assertEquals(View.VISIBLE, action.getVisibility());
        action.performClick();
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }
}
