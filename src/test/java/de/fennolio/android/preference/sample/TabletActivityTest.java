/*
 * Drives TabletActivity with large screen qualifiers: its accessibility snackbar, the keys header
 * button, and the about page purchase and uninstall rows. open builds the activity with the given
 * intent, idles, selects a header by index and idles again, so that header's fragment is in the
 * preference container. tearDown clears the static gotProblem flag so one test cannot leak it into
 * the next.
 */
package de.fennolio.android.preference.sample;

import static com.lornevia.Screens.idle;
import static com.lornevia.Screens.started;
import static com.lornevia.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.lornevia.aiogestures.R;
import com.lornevia.aiogestures.SplashScreen;

import de.fennolio.android.preference.activity.PreferenceFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w960dp-h600dp")
public class TabletActivityTest {

    /**
     * The header indexes used below are 0 for the hint, 2 for keys and 4 for about.
     */
    private static TabletActivity open(Intent intent, int header) {
        TabletActivity tablet = Robolectric.buildActivity(TabletActivity.class, intent).setup().get();
        idle();
        tablet.selectPreferenceHeader(header);
        idle();
        return tablet;
    }

    @After
    public void tearDown() {
        TabletActivity.gotProblem = false;
    }

    @Test
    public void accessibilityHintShowsInTheSnackbarAndOpensTheSettings() {
        // The extra number 1 must bring up the accessibility hint in the snackbar.
        TabletActivity tablet = open(new Intent().putExtra("number", 1), 0);
        assertEquals(tablet.getString(R.string.new_you_need_to_enable),
                ((TextView) tablet.findViewById(R.id.snackbar_text)).getText().toString());
        tablet.findViewById(R.id.snackbar_action).performClick();
        assertNotNull(started(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    @Test
    public void keysHeaderButtonAddsTheChosenKeys() {
        TabletActivity tablet = open(new Intent(), 2);
        // The floating button opens a list dialog, and the row whose text matches the volume up
        // label is clicked before OK.
        tablet.getFab().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (tablet.getString(R.string.set_volume_up).equals(list.getItemAtPosition(i).toString()))
                list.performItemClick(null, i, i);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Choosing volume up must set show_up and start SplashScreen.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(tablet).getBoolean("show_up", false));
        assertNotNull(started(SplashScreen.class.getName()));
    }

    @Test
    public void aboutPurchaseRunsBillingThatAnswersUnpaidAndUninstallAsksTheSystem() {
        // A Play Store package is installed in the shadow package manager before the activity is
        // built.
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(play);
        TabletActivity tablet = open(new Intent(), 4);
        PreferenceFragment about = (PreferenceFragment) tablet.getSupportFragmentManager().findFragmentById(R.id.preference_container);
        final List<String> bought = new ArrayList<>();
        // The helper field is swapped by reflection for a subclass that records each sku and then
        // runs the real flow.
        ReflectionHelpers.setField(tablet, "mHelper", new IabHelper(tablet, "") {
            @Override
            public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
                bought.add(sku);
                super.launchPurchaseFlow(act, sku, requestCode, listener);
            }
        });
        tap(about, "remove_ads");
        assertEquals(Collections.singletonList("ad_removal"), bought);
        // The purchase does not complete here, so premium stays off and the remove_ads row
        // remains.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(tablet).getBoolean("is_premium", false));
        assertNotNull(about.findPreference("remove_ads"));
        tap(about, "uninstall");
        // Uninstall must ask the system, with the app's own package in the data URI.
        assertEquals("package:com.lornevia.aiogestures", started(Intent.ACTION_UNINSTALL_PACKAGE).getDataString());
    }
}
