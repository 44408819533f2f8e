/*
 * Drives the hard key settings page under Robolectric and checks what its switches and key
 * checkboxes do to the default shared preferences and to the services and activities they start.
 * Each test builds page 0 through the shared Screens helpers, taps preferences by key, then reads
 * stored values or the next started or stopped component. Accessibility is turned on before every
 * test and off after, so the page behaves as with the accessibility service enabled.
 */
package com.lornevia.fragment;

import static com.lornevia.Screens.await;
import static com.lornevia.Screens.page;
import static com.lornevia.Screens.started;
import static com.lornevia.Screens.startedService;
import static com.lornevia.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.home.taskarou.common.Common;
import com.home.taskarou.service.NotificationService;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.util.ActionSelection;

import de.fennolio.android.preference.activity.PreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HardKeyFragmentTest {

    /**
     * The same default preferences the page writes, so a test can seed values before building the
     * page and read the results after a tap.
     */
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
    public void keysSwitchStartsTheServiceAndStopsIt() throws Exception {
        PreferenceFragment keys = page(0);
        tap(keys, "hard_startPref");
        assertTrue(prefs.getBoolean("hard_startPref", false));
        assertEquals("need_key", startedService(NotificationService.class).getAction());
        assertNotNull(await(TaskarouService.class.getName(), true));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) ;
        // The loop above drains every stop recorded so far, so the single stop read after this tap
        // can only come from switching the keys off.
        tap(keys, "hard_startPref");
        assertFalse(prefs.getBoolean("hard_startPref", true));
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(TaskarouService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void checkingAKeyOpensActionSelectionForItAndUncheckingForgetsTheAction() {
        prefs.edit().putBoolean("hard_startPref", true).putBoolean("show_up", true).commit();
        PreferenceFragment keys = page(0);
        prefs.edit().putBoolean("firstLoad", false).commit(); // ActionSelection has loaded once
        // firstLoad is set after the page is built and before the tap; the custom key test leaves
        // it unset and waits for ActionSelection with await instead.
        tap(keys, "up_long");
        assertEquals("UP_LONG", started(ActionSelection.class.getName()).getStringExtra("Action"));
        prefs.edit().putString("UP_LONG", "Back").putString("UP_LONG_intent", "isApp_BACK").commit();
        // A second tap unchecks the key, which must remove both the chosen action and its intent
        // entry.
        tap(keys, "up_long");
        assertNull(prefs.getString("UP_LONG", null));
        assertNull(prefs.getString("UP_LONG_intent", null));
    }

    @Test
    public void customKeyOpensActionSelectionUnderItsCodeAfterTheFirstLoadWait() throws Exception {
        // The custom key set holds key codes as strings, and the action name is the code plus a
        // _SINGLE suffix, so "131" becomes "131_SINGLE".
        prefs.edit().putBoolean("hard_startPref", true).putStringSet("custom_key_set", Collections.singleton("131")).commit();
        tap(page(0), "131");
        assertEquals("131_SINGLE", await(ActionSelection.class.getName(), false).getStringExtra("Action"));
    }
}
