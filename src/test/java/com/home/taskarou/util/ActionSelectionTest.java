/*
 * Drives ActionSelection the way a user does and follows each choice to its effect: the label and
 * the "_intent" value saved in default preferences under the trigger location, then what
 * ActionRunnable starts for that location. In create-shortcut mode it follows the result intent
 * instead, and what ShortcutControlActivity does with it. open builds the activity for an intent
 * and moves its pager to a tab, pick finds a row by label and clicks it, and trigger runs whatever
 * is stored. Every controller that open builds is kept, so tearDown can take each one down.
 */
package com.home.taskarou.util;

import static com.lornevia.Screens.idle;
import static com.lornevia.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.home.taskarou.common.Common;
import com.home.taskarou.trigger.ActionRunnable;
import com.torriTra.home.taskarou.menu.actions.MenuAction;
import com.lornevia.activities.BlankActivity;
import com.lornevia.activities.FireShortcut;
import com.lornevia.activities.ShortcutControlActivity;
import com.lornevia.aiogestures.MainActivity;
import com.lornevia.aiogestures.R;
import com.lornevia.aiogestures.SplashScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionSelectionTest {

    /**
     * Default preferences of the test application; a choice is read back under the location key
     * and under the location plus "_intent".
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Every controller open has built in this test, in order, so tearDown can pause, stop and
     * destroy each of them.
     */
    private final List<ActivityController<ActionSelection>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        // Leaves accessibility off, so an earlier test's setting does not carry over.
        Common.setAccessibilityEnabled(false);
        for (ActivityController<ActionSelection> c : opened)
            c.pause().stop().destroy(); // ends its cache thread, which would reach the next test
    }

    private ActionSelection open(Intent intent, int tab) {
        // setup takes the activity through create, start, postCreate, resume and visible before
        // the tab is chosen.
        ActivityController<ActionSelection> c = Robolectric.buildActivity(ActionSelection.class, intent).setup();
        opened.add(c);
        ActionSelection selection = c.get();
        ((ViewPager) selection.findViewById(R.id.mas_pager)).setCurrentItem(tab);
        // Lets the pager's fragment work finish, so the chosen tab's list is attached before pick
        // looks for it.
        idle();
        return selection;
    }

    /** Puts a finger on the row with this label in the tab's list and lifts it: a click. */
    private static void pick(ActionSelection selection, Class<? extends ListFragment> tab, String label) throws Exception {
        pick(selection, tab, label, true);
    }

    /** As above; without the finger the row is clicked as a keyboard or an accessibility service does. */
    private static void pick(ActionSelection selection, Class<? extends ListFragment> tab, String label, boolean touch) throws Exception {
        // At most 60 passes with a 50 ms sleep in each, so a missing row fails after about 3
        // seconds of real time.
        for (int tries = 0; tries < 60; tries++) { // the app list loads in the background
            for (Fragment f : selection.getSupportFragmentManager().getFragments()) {
                // Fragments of other picker classes in the pager are passed over.
                if (!tab.isInstance(f))
                    continue;
                ListView list = ((ListFragment) f).getListView();
                // getChildAt walks only the rows that are laid out, so the row index i is turned
                // into an adapter position by adding getFirstVisiblePosition.
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    TextView text = row.findViewById(R.id.pie_shortcut_label);
                    if (text != null && label.equals(text.getText().toString())) {
                        long now = SystemClock.uptimeMillis();
                        if (touch)
                            row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                        list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
                        idle();
                        return;
                    }
                }
            }
            // The real sleep gives the background loader time; idling then runs what it has posted
            // to the main thread.
            Thread.sleep(50);
            idle();
        }
        // Reached only after all 60 passes found no row with this label.
        fail("no row " + label);
    }

    /** Runs what a trigger runs for this location. */
    private static void trigger(String location) {
        // The runnable is built on the application, not on the activity that made the choice.
        ActionRunnable runnable = new ActionRunnable(RuntimeEnvironment.getApplication());
        runnable.setData(location, 0);
        runnable.run();
        // Runs anything the action posted, so started can see it.
        idle();
    }

    @Test
    public void actionChoiceStoresTheLabelAndTheIntentThatTheTriggerRuns() throws Exception {
        // The Action extra names the location the choice is saved under; tab 1 is where
        // ActionPicker is searched.
        ActionSelection selection = open(new Intent().putExtra("Action", "HOME_SINGLE"), 1);
        pick(selection, ActionPicker.class, "Home");
        assertEquals("Home", prefs.getString("HOME_SINGLE", null));
        assertEquals("isApp_HOME", prefs.getString("HOME_SINGLE_intent", null));
        // Moves the main looper clock 100 ms forward, so delayed work posted by the pick runs and
        // the activity is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(selection.isFinishing());
        trigger("HOME_SINGLE");
        // started returns and removes the last started activity with ACTION_MAIN, which here has
        // to carry the home category.
        assertTrue(started(Intent.ACTION_MAIN).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void actionWithChoicesStoresTheChosenOneAndCloses() throws Exception {
        ActionSelection selection = open(new Intent().putExtra("Action", "DOUBLE_TAP"), 1);
        // Search does not save at once but opens a dialog of choices.
        pick(selection, ActionPicker.class, selection.getString(R.string.search));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 of the dialog list is the one saved as voice search and "isApp_VOICE".
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals(selection.getString(R.string.voice_search), prefs.getString("DOUBLE_TAP", null));
        assertEquals("isApp_VOICE", prefs.getString("DOUBLE_TAP_intent", null));
        for (int i = 0; i < 60 && !selection.isFinishing(); i++)
            Thread.sleep(50); // it closes 300 ms later, from a timer
        assertTrue(selection.isFinishing());
    }

    @Test
    public void appChoiceStoresTheComponentThatTheTriggerLaunches() throws Exception {
        ActionSelection selection = open(new Intent().putExtra("Action", "MOUSE_FIRST_LEFT"), 0);
        // The row labelled with this app's own name; its saved value is "isApp_" followed by
        // package, a slash and SplashScreen's class name.
        pick(selection, AppPicker.class, selection.getString(R.string.app_name));
        assertEquals("isApp_com.lornevia.aiogestures/" + SplashScreen.class.getName(), prefs.getString("MOUSE_FIRST_LEFT_intent", null));
        trigger("MOUSE_FIRST_LEFT");
        assertNotNull(started(SplashScreen.class.getName()));
    }

    @Test
    public void appRowClickedWithoutATouchStoresThatApp() throws Exception {
        // An action is first picked with a touch at another location, so the touch-free click
        // below comes after an earlier touch in the same test.
        pick(open(new Intent().putExtra("Action", "HOME_SINGLE"), 1), ActionPicker.class, "Home");
        ActionSelection selection = open(new Intent().putExtra("Action", "MOUSE_FIRST_LEFT"), 0);
        // touch is false, so the row gets only performItemClick and no down event.
        pick(selection, AppPicker.class, selection.getString(R.string.app_name), false);
        assertEquals("isApp_com.lornevia.aiogestures/" + SplashScreen.class.getName(), prefs.getString("MOUSE_FIRST_LEFT_intent", null));
    }

    @Test
    public void shortcutChoiceStoresTheShortcutThatTheTriggerFires() throws Exception {
        ActionSelection selection = open(new Intent().putExtra("Action", "UP_LONG"), 2);
        pick(selection, ShortcutPicker.class, selection.getString(R.string.pause_service));
        // Picking a shortcut starts an activity for result; FireShortcut is built from that
        // intent, and its result intent is handed back to the selection as the result.
        ShadowActivity.IntentForResult maker = shadowOf(selection).getNextStartedActivityForResult();
        Activity fire = Robolectric.buildActivity(FireShortcut.class, maker.intent).setup().get();
        shadowOf(selection).receiveResult(maker.intent, Activity.RESULT_OK, shadowOf(fire).getResultIntent());
        assertEquals("Pause Service", prefs.getString("UP_LONG", null));
        // The saved value starts with "short_"; trigger then starts BlankActivity with the
        // "toggleService" action.
        assertTrue(prefs.getString("UP_LONG_intent", "").startsWith("short_"));
        trigger("UP_LONG");
        assertEquals("toggleService", started(BlankActivity.class.getName()).getAction());
    }

    @Test
    public void createShortcutModeReturnsAShortcutThatShortcutControlActivityRuns() throws Exception {
        // In create-shortcut mode the choice comes back as a result intent carrying a shortcut
        // name and a shortcut intent.
        ActionSelection selection = open(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
        pick(selection, ActionPicker.class, "Home");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(selection.isFinishing());
        Intent result = shadowOf(selection).getResultIntent();
        assertEquals("Home", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortcutControlActivity.class.getName(), shortcut.getComponent().getClassName());

        // The shortcut is run with overlay drawing allowed and "hard_startPref" set to true; with
        // both set it is expected to start the home screen.
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("hard_startPref", true).commit();
        Robolectric.buildActivity(ShortcutControlActivity.class, shortcut).setup();
        idle();
        assertTrue(started(Intent.ACTION_MAIN).hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * True as soon as any ActionPicker's adapter holds an item whose label equals the no_action
     * string; false when none does.
     */
    private static boolean offersNoAction(ActionSelection selection) {
        for (Fragment f : selection.getSupportFragmentManager().getFragments())
            if (f instanceof ActionPicker)
                for (int i = 0; i < ((ActionPicker) f).getListAdapter().getCount(); i++)
                    if (((MenuAction) ((ActionPicker) f).getListAdapter().getItem(i)).getLabel(selection)
                            .equals(selection.getString(R.string.no_action)))
                        return true;
        return false;
    }

    @Test
    public void noActionIsOfferedOnlyWhileThePhoneShowsTheKeysPage() {
        // Building MainActivity leaves its pager on page 0, the keys page, and a selection opened
        // then offers No action.
        ViewPager pages = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.pager);
        assertTrue(offersNoAction(open(new Intent().putExtra("Action", "UP_SINGLE"), 1)));
        // After the phone screen moves to page 2, a selection opened next leaves No action out.
        pages.setCurrentItem(2);
        idle();
        assertFalse(offersNoAction(open(new Intent().putExtra("Action", "SINGLE_TAP"), 1)));
    }

    @Test
    public void createShortcutModeLeavesNoActionOut() {
        prefs.edit().putInt("pageNumber", 0).commit(); // the phone screen stood on its first page
        // Even with page 0 stored, create-shortcut mode leaves No action out of the action list.
        assertFalse(offersNoAction(open(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0)));
    }
}
