/*
 * Tests the swipe page, page 1 of the phone screen: the switch that turns touch input and the
 * service on and off, and the edge and section checkboxes that open ActionSelection. With basic_ui
 * false and overlay drawing allowed, page 1 is a TabletSwipeFragment with sections instead of
 * edges. Accessibility is on for every test and off after it.
 */
package com.lornevia.fragment;

import static com.lornevia.Screens.await;
import static com.lornevia.Screens.page;
import static com.lornevia.Screens.started;
import static com.lornevia.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.home.taskarou.common.Common;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.util.ActionSelection;
import com.lornevia.Screens;

import de.fennolio.android.preference.activity.PreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** The swipe page of the phone screen, in its basic (edges and corners) and advanced (sections) forms. */
@RunWith(RobolectricTestRunner.class)
public class SwipeFragmentTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        Common.setAccessibilityEnabled(true);
    }

    @After
    public void tearDown() {
        Common.setAccessibilityEnabled(false);
    }

    @Test
    public void swipeSwitchStartsTouchInputAndTheServiceThenStopsThem() throws Exception {
        PreferenceFragment swipe = page(1);
        tap(swipe, "touch_switcher");
        assertTrue(prefs.getBoolean("touch_startPref", false));
        // Switching touch input on must leave stylus input off.
        assertFalse(prefs.getBoolean("stylus_startPref", true));
        assertNotNull(await(TaskarouService.class.getName(), true));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) ;
        // The loop above empties the stopped service queue, so the next entry read is the stop
        // caused by this tap.
        tap(swipe, "touch_switcher");
        assertFalse(prefs.getBoolean("touch_startPref", true));
        assertEquals(TaskarouService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void edgeCheckboxOpensActionSelectionForThatEdge() {
        // Both the input flag and the switch key are seeded on before the page is built.
        prefs.edit().putBoolean("touch_startPref", true).putBoolean("touch_switcher", true).commit();
        PreferenceFragment swipe = page(1);
        prefs.edit().putBoolean("firstLoad", false).commit(); // ActionSelection has loaded once
        // The action name is the key in upper case, so mouse_first_bottomleft becomes
        // MOUSE_FIRST_BOTTOMLEFT.
        tap(swipe, "mouse_first_bottomleft");
        assertEquals("MOUSE_FIRST_BOTTOMLEFT", started(ActionSelection.class.getName()).getStringExtra("Action"));
    }

    @Test
    public void sectionCheckboxOfTheAdvancedPageOpensActionSelectionForThatSection() throws Exception {
        // Screens.bindable is called here; the last test leaves it out to cover a tap before any
        // service connection.
        Screens.bindable();
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("basic_ui", false).putBoolean("touch_startPref", true).putBoolean("touch_switcher", true).commit();
        PreferenceFragment sections = page(1);
        assertTrue(sections instanceof TabletSwipeFragment);
        prefs.edit().putBoolean("firstLoad", false).commit();
        tap(sections, "left_section_1");
        assertEquals("LEFT_SECTION_1", started(ActionSelection.class.getName()).getStringExtra("Action"));
        // Choosing a section must also set do_recreate.
        assertTrue(prefs.getBoolean("do_recreate", false));
    }

    @Test
    public void sectionCheckboxWorksBeforeTheServiceHasConnected() {
        // Same setup as the test above, but without Screens.bindable, so the tap happens with no
        // connected service.
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("basic_ui", false).putBoolean("touch_startPref", true).putBoolean("touch_switcher", true).commit();
        PreferenceFragment sections = page(1);
        prefs.edit().putBoolean("firstLoad", false).commit();
        tap(sections, "left_section_1");
        assertEquals("LEFT_SECTION_1", started(ActionSelection.class.getName()).getStringExtra("Action"));
    }
}
