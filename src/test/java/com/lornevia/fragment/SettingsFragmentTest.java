/*
 * Exercises the general settings fragment inside SettingsActivity: the number picker dialogs for
 * vibration and long press, the edge size dialog and the light theme switch. open builds the
 * activity, idles the main looper and fetches the fragment from the preference container, and
 * turnAndOk drives the newest alert dialog. Each test then reads what the dialogs store in the
 * default shared preferences.
 */
package com.lornevia.fragment;

import static com.lornevia.Screens.idle;
import static com.lornevia.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lornevia.aiogestures.MainActivity;
import com.lornevia.aiogestures.R;
import com.lornevia.preference.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Runs the activity lifecycle up to resumed and idles, so the fragment transaction has been
     * applied before the fragment is looked up.
     */
    private static SettingsFragment open() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.preference_container);
    }

    /** Turns the picker of the latest dialog to this value, as a finger does, then presses OK. */
    private static void turnAndOk(int value) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = dialog.findViewById(R.id.numberPicker1);
        // setValueInternal is private. With true as its second argument the picker reports the
        // change to its listener, which the public setValue does not, so the dialog sees a real
        // turn.
        Method turn = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        turn.setAccessible(true);
        turn.invoke(picker, value, true);
        // The positive button stores the picked value, and idle then runs anything it posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void vibrationPickerStoresTheStrengthAndFeedbackTheTriggersRead() throws Exception {
        SettingsFragment settings = open();
        tap(settings, "vibration_duration");
        // Before any turn, the picker opens at position 4.
        assertEquals(4, ((NumberPicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.numberPicker1)).getValue());
        // Position 6 must store a strength of 30 and switch feedback on; position 0 below must
        // switch feedback off again.
        turnAndOk(6);
        assertEquals(30, prefs.getInt("vibrate_strength", 0));
        assertTrue(prefs.getBoolean("vibrate_feedback", false));
        tap(settings, "vibration_duration");
        turnAndOk(0);
        assertFalse(prefs.getBoolean("vibrate_feedback", true));
    }

    @Test
    public void longPressPickerStoresTheDurationTheTriggersRead() throws Exception {
        tap(open(), "long_press_duration");
        // Position 3 must store a long press duration of 1000.
        turnAndOk(3);
        assertEquals(1000, prefs.getInt("long_press_for_button", 0));
    }

    @Test
    public void edgeDialogRowsStoreTheSizesTheTriggersRead() {
        prefs.edit().putBoolean("touch_startPref", true).commit();
        SettingsFragment settings = open();
        tap(settings, "edge_preference");
        // The dialog is found by the fragment tag it is shown under, and its decor view holds the
        // row list.
        View dialog = ((DialogFragment) settings.getFragmentManager().findFragmentByTag("Edge Preference")).getDialog().getWindow().getDecorView();
        ListView rows = dialog.findViewById(R.id.lvUsers);
        ((SeekBar) rows.getChildAt(2).findViewById(R.id.transparency_bar)).setProgress(37);
        ((SeekBar) rows.getChildAt(0).findViewById(R.id.transparency_bar)).setProgress(40);
        // The bars save through posted work, so the looper runs 10 ms ahead before reading. Row 2
        // set to 37 must be stored as 30, and row 0 at 40 must show 40% and store the colour
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(30, prefs.getInt("myThickness", 0));
        assertEquals(0x64888888, prefs.getInt("myColor", 0));
        assertEquals("40%", ((TextView) rows.getChildAt(0).findViewById(R.id.transparency_text)).getText().toString());
    }

    @Test
    public void showingTheEdgeDialogKeepsAStoredSizeBetweenTheTenSteps() {
        // 25 lies between two steps of ten; showing the dialog must neither move the bar nor
        // rewrite the stored value.
        prefs.edit().putBoolean("touch_startPref", true).putInt("myThickness", 25).commit();
        SettingsFragment settings = open();
        tap(settings, "edge_preference");
        View dialog = ((DialogFragment) settings.getFragmentManager().findFragmentByTag("Edge Preference")).getDialog().getWindow().getDecorView();
        ListView rows = dialog.findViewById(R.id.lvUsers);
        assertEquals(25, ((SeekBar) rows.getChildAt(2).findViewById(R.id.transparency_bar)).getProgress());
        assertEquals(25, prefs.getInt("myThickness", 0));
    }

    @Test
    public void lightThemeSwitchClosesTheSettingsAndThePhoneScreenComesBackLight() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsFragment settings = open();
        tap(settings, "light_theme");
        // The looper is run 500 ms ahead so that delayed work from the switch can finish the
        // settings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(settings.getActivity().isFinishing());
        // The phone screen is paused and resumed before its theme is read.
        main.pause().resume();
        idle();
        assertEquals(R.style.LightTheme, (int) shadowOf(main.get()).callGetThemeResId());
    }

    @Test
    public void leavingTheSettingsRightAfterTheThemeSwitchDoesNotCrash() {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        SettingsFragment settings = (SettingsFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.preference_container);
        tap(settings, "light_theme");
        // The activity is destroyed before the 500 ms of delayed work runs; the idle after it must
        // pass without a throw and leave the fragment detached.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(settings.getActivity());
    }
}
