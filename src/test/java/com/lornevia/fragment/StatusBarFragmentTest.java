/*
 * Checks the status bar gesture page, page 2 of the phone screen: its main switch, the double tap
 * action choice and the root check behind single tap. Tests seed the default preferences, build
 * the page through Screens and tap preferences by key. The last test builds MainActivity itself
 * and watches the loading dialog. Accessibility is turned on before each test, and Setup.reset
 * runs after each one.
 */
package com.lornevia.fragment;

import static com.lornevia.Screens.await;
import static com.lornevia.Screens.idle;
import static com.lornevia.Screens.page;
import static com.lornevia.Screens.started;
import static com.lornevia.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.home.taskarou.Setup;
import com.home.taskarou.common.Common;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.activities.BlankActivity;
import com.lornevia.aiogestures.MainActivity;
import com.lornevia.aiogestures.R;

import de.fennolio.android.preference.activity.PreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StatusBarFragmentTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        Common.setAccessibilityEnabled(true);
    }

    @After
    public void tearDown() {
        // Unlike the other page tests, accessibility is not turned off here; only Setup.reset is
        // called.
        Setup.reset();
    }

    @Test
    public void statusBarSwitchStartsTheService() throws Exception {
        tap(page(2), "status_startPref");
        assertTrue(prefs.getBoolean("status_startPref", false));
        assertNotNull(await(TaskarouService.class.getName(), true));
    }

    @Test
    public void doubleTapOpensActionSelectionAndSingleTapNeedsRoot() throws Exception {
        prefs.edit().putBoolean("status_startPref", true).commit();
        PreferenceFragment status = page(2);
        prefs.edit().putBoolean("firstLoad", false).commit(); // ActionSelection has loaded once
        tap(status, "double_tap");
        assertEquals("DOUBLE_TAP", started(ActionSelection.class.getName()).getStringExtra("Action"));
        assertNotNull(await(BlankActivity.class.getName(), false));
        // The second tap unchecks double tap. Single tap then fails without root, stays unchecked
        // and sends MainActivity the number 2.
        tap(status, "double_tap");
        tap(status, "single_tap");
        assertFalse(prefs.getBoolean("single_tap", false));
        assertEquals(2, started(MainActivity.class.getName()).getIntExtra("number", 0)); // the root failure, not the accessibility hint
    }

    @Test
    public void loadingDialogGoesAwayWhenTheDetectorIsNotStarted() throws Exception {
        // Unlike the test above, a root shell is set up first, so single tap goes on to ask for
        // the detector instead of failing.
        Setup.rootShell();
        prefs.edit().putBoolean("status_startPref", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = main.get().findViewById(R.id.pager);
        // The pager is moved to page 2 and idled so its fragment exists before getItem is tapped.
        pager.setCurrentItem(2);
        idle();
        prefs.edit().putBoolean("firstLoad", false).commit(); // ActionSelection has loaded once
        // the detector service is asked for but never comes up, as when it stops itself at once
        tap((PreferenceFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(2), "single_tap");
        Thread.sleep(600); // choosing in ActionSelection
        main.pause().resume(); // and back
        // Right after coming back from ActionSelection, the loading dialog must still be showing.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Polls up to 60 times at 50 ms, about three seconds, and idles between sleeps so posted
        // timeouts can run. The dialog must be gone by the end.
        for (int i = 0; i < 60 && loading.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(loading.isShowing());
    }
}
