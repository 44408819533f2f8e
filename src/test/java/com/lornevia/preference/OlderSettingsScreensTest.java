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
import android.widget.ListAdapter;

import com.home.taskarou.util.ActionSelection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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

    private String nextChosenGesture() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActionSelection.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("Action");
    }

    @Test
    public void customizeButtonsOpensTheActionPanel() {
        tap(open(ActionPanelPreference.class), "button_customization");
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
        assertNull(htc.findPreference("htc_swipe_left"));
        tap(htc, "htc_tap");
        assertEquals("HTC_TAP", nextChosenGesture());
    }

    @Test
    public void checkedBlacklistEntriesAreRemoved() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("popup_blacklist", new HashSet<>(Arrays.asList("com.example.a"))).commit();
        tap(open(FullScreenSettings.class), "manage_blacklist");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptySet(), PreferenceManager.getDefaultSharedPreferences(app).getStringSet("popup_blacklist", null));
    }
}
