/*
 * Exercises MainActivity's drawer, menus, dialogs and first-start flow against default
 * SharedPreferences. Each test calls start(), which builds the activity, keeps its controller for
 * later lifecycle calls and idles. The tests then check the preferences written and the activities
 * started. choose() works the latest AlertDialog the way a user would. Accessibility is switched
 * off again after each test because it is static state.
 */
package com.lornevia.aiogestures;

import static com.lornevia.Screens.await;
import static com.lornevia.Screens.idle;
import static com.lornevia.Screens.started;
import static com.lornevia.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.home.taskarou.common.Common;
import com.lornevia.activities.BlankActivity;
import com.lornevia.fragment.SwipeFragment;
import com.lornevia.fragment.TabletSwipeFragment;
import com.lornevia.preference.SettingsActivity;

import de.fennolio.android.preference.activity.PreferenceFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Kept so a test can deliver a new intent and run pause and resume on the same activity, as
     * the message-bar test does.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Picks the row with this text in the latest dialog's list, then presses its positive button. */
    private static void choose(String wanted) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // Every row whose text equals the wanted string is clicked. If none matches, the positive
        // button is still pressed with the dialog's current choice.
        for (int i = 0; i < list.getCount(); i++)
            if (wanted.equals(list.getItemAtPosition(i).toString()))
                list.performItemClick(null, i, i);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @After
    public void tearDown() {
        Common.setAccessibilityEnabled(false);
    }

    @Test
    public void drawerSettingsEntryOpensTheSettingsScreen() {
        MainActivity main = start();
        // Position 3 of the drawer list is the settings entry.
        main.mList.performItemClick(null, 3, 3);
        assertNotNull(started(SettingsActivity.class.getName()));
    }

    @Test
    public void keysSwitchWithoutAccessibilityShowsTheHintInTheMessageBar() {
        MainActivity main = start();
        tap((PreferenceFragment) main.mSectionsPagerAdapter.getItem(0), "hard_startPref");
        // With accessibility off, the switch must not stay on.
        assertFalse(prefs.getBoolean("hard_startPref", false));
        // The intent MainActivity started is delivered back to the same activity, and pause then
        // resume makes it refresh its message bar.
        controller.newIntent(started(MainActivity.class.getName())).pause().resume();
        assertEquals(main.getString(R.string.new_you_need_to_enable),
                ((TextView) main.findViewById(R.id.mbMessage)).getText().toString());
        main.findViewById(R.id.mbButton).performClick();
        assertNotNull(started(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    @Test
    public void purchaseGoesThroughBillingThatAnswersUnpaidSoAdsAndPromptStay() {
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        // A PackageInfo for com.android.vending is installed so billing has a store package
        // present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(play);
        ShadowSettings.setCanDrawOverlays(true);
        Common.setAccessibilityEnabled(true);
        // Overlays, accessibility and the keys switch are all enabled so the purchase prompt shows
        // from the start.
        prefs.edit().putBoolean("hard_startPref", true).commit();
        MainActivity main = start();
        View prompt = main.findViewById(R.id.snackView);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        main.findViewById(R.id.purchaseButton).performClick();
        idle();
        // The billing answer is unpaid, so "is_premium" stays false and the prompt stays visible.
        assertFalse(prefs.getBoolean("is_premium", false));
        assertEquals(View.VISIBLE, prompt.getVisibility());
    }

    @Test
    public void switchUiChoiceStoresTheLayoutAndRestarts() {
        MainActivity main = start();
        // Menu item4 is only checked on page 1, where the test expects it to be visible.
        main.mViewPager.setCurrentItem(1);
        idle();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.item4).isVisible());
        shadowOf(main).clickMenuItem(R.id.item4);
        // Entry 1 of the switchUI array must clear "basic_ui", set "tablet_ui" and restart through
        // SplashScreen.
        choose(main.getResources().getStringArray(R.array.switchUI)[1]);
        assertFalse(prefs.getBoolean("basic_ui", true));
        assertTrue(prefs.getBoolean("tablet_ui", false));
        assertNotNull(started(SplashScreen.class.getName()));
    }

    @Test
    public void inputChoiceStoresTheDevicesAndRestarts() {
        MainActivity main = start();
        main.mViewPager.setCurrentItem(1);
        idle();
        shadowOf(main).clickMenuItem(R.id.item6);
        // Entry 2 of inputDevice stores 2 and turns on both touch and stylus.
        choose(main.getResources().getStringArray(R.array.inputDevice)[2]);
        assertEquals(2, prefs.getInt("input_device", 0));
        assertTrue(prefs.getBoolean("touch_startPref", false) && prefs.getBoolean("stylus_startPref", false));
        assertNotNull(started(SplashScreen.class.getName()));
    }

    @Test
    public void customKeyDialogAddsThePressedKey() {
        MainActivity main = start();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.item8).isVisible());
        shadowOf(main).clickMenuItem(R.id.item8);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // KEYCODE_F1 has the key code 131, so the field text ends with "(131)" and the saved set
        // holds "131".
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        assertTrue(((TextView) dialog.findViewById(R.id.customKeyField)).getText().toString().endsWith("(131)"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getStringSet("custom_key_set", null).contains("131"));
        assertNotNull(started(BlankActivity.class.getName()));
    }

    @Test
    public void addKeysButtonShowsTheChosenKeys() {
        MainActivity main = start();
        main.findViewById(R.id.fab).performClick();
        // Choosing volume up sets "show_up" and restarts through SplashScreen.
        choose(main.getString(R.string.set_volume_up));
        assertTrue(prefs.getBoolean("show_up", false));
        assertNotNull(started(SplashScreen.class.getName()));
        main.mViewPager.setCurrentItem(1);
        idle();
        // The add-keys button is gone on page 1.
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void secondPageFollowsTheUiChoiceAndItsTitleTheInputDevice() {
        // With basic_ui false and input_device 2, page 1 is the tablet swipe page titled "swipe
        // hover".
        prefs.edit().putBoolean("basic_ui", false).putInt("input_device", 2).commit();
        MainActivity main = start();
        assertTrue(main.mSectionsPagerAdapter.getItem(1) instanceof TabletSwipeFragment);
        assertEquals(main.getString(R.string.swipe_hover), main.mSectionsPagerAdapter.getPageTitle(1));
        prefs.edit().putBoolean("basic_ui", true).putInt("input_device", 1).commit();
        // The activity's own adapter was built with the old preferences, so a new PagerAdapter is
        // made to read the changed ones: basic UI with device 1 gives the plain swipe page titled
        // "hover".
        PagerAdapter pages = new PagerAdapter(main.getSupportFragmentManager(), main);
        assertTrue(pages.getItem(1) instanceof SwipeFragment);
        assertEquals(main.getString(R.string.hover), pages.getPageTitle(1));
    }

    @Test
    public void startAsksForTheOverlayPermissionThenShowsTheChangelogOnce() throws Exception {
        // The runtime permissions are granted beforehand, so the overlay permission is the one
        // left to ask for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(); // the root check runs on its own thread, then asks for the permissions
        assertNotNull(await(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, false));
        ShadowSettings.setCanDrawOverlays(true);
        // The second start has overlays allowed, so it goes on to the changelog.
        MainActivity main = start();
        AlertDialog changelog = null;
        // The dialog is polled for at most 40 times, 50 ms apart (2 s), because the check that
        // comes before it runs on another thread.
        for (int i = 0; i < 40 && (changelog = ShadowAlertDialog.getLatestAlertDialog()) == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(main.getString(R.string.changelog),
                ((TextView) changelog.findViewById(android.R.id.message)).getText().toString());
        // Dialogs are cleared so that only a dialog from the third start could be seen.
        ShadowAlertDialog.reset();
        start();
        Thread.sleep(300);
        idle();
        // Preferences persist within the test, so the third start must not show the changelog
        // again.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
