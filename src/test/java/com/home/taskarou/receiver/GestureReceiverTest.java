/*
 * Sends vendor gesture broadcasts to the app's gesture receiver and checks whether the action
 * stored for each gesture is run. setUp turns the receiver on and maps the LG slide-aside and the
 * HTC swipe down to isApp_HOME, so a started home intent shows the action ran.
 */
package com.home.taskarou.receiver;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GestureReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gesture_receiver_enabled", true)
                .putBoolean("lg_swipe_left", true).putString("LG_SWIPE_LEFT_intent", "isApp_HOME")
                .putBoolean("htc_swipe_down", true).putString("HTC_SWIPE_DOWN_intent", "isApp_HOME").commit();
    }

    /**
     * Returns the activity the broadcast started, or null when none was.
     */
    private Intent send(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void lgSlideAsideRunsItsAction() {
        assertTrue(send(new Intent("com.lge.slideaside.pin.in")).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void onlyASwipeDownOfTheHtcGestureRunsAnAction() {
        Intent swipe = new Intent("com.htc.action.MULTIPLE_FINGER_SWIPE_EVENT");
        // The same intent is reused and putExtra replaces Direction, so the second send carries
        // only 3, the value that runs the swipe-down action.
        assertNull(send(swipe.putExtra("Direction", 1)));
        assertTrue(send(swipe.putExtra("Direction", 3)).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void nothingRunsWhileTheReceiverIsOff() {
        // With gesture_receiver_enabled false, the broadcast starts nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gesture_receiver_enabled", false).commit();
        assertNull(send(new Intent("com.lge.slideaside.pin.in")));
    }
}
