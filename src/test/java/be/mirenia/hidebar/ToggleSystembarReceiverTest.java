/*
 * Tests the navigation-bar toggle under Robolectric against the shared Device singleton. The tests
 * set its private fields directly, and tearDown restores them, along with RootContext's root flag,
 * so state does not carry into the next test. Window views are read from the shadow window
 * manager.
 */
package be.mirenia.hidebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.home.taskarou.common.RootContext;
import com.lornevia.aiogestures.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToggleSystembarReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = Device.getInstance();

    @After
    public void tearDown() {
        ReflectionHelpers.setField(device, "mNavbarVisible", true);
        ReflectionHelpers.setField(device, "mWM", null);
        ReflectionHelpers.setField(device, "mHandler", null);
        ReflectionHelpers.setStaticField(RootContext.class, "hasRootAccess", false);
    }

    /**
     * Returns every view the shadow window manager holds, in the order added; the test expects the
     * orientation-lock view to come first.
     */
    private List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Addresses the broadcast to the receiver explicitly, then runs the main looper so the posted
     * work finishes before the asserts.
     */
    private void toggle() {
        app.sendBroadcast(new Intent(app, ToggleSystembarReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Hiding needs the root input shell; this brings a bar hidden that way back.
    @Test
    public void toggleBringsTheHiddenBarBackOnceInFiveSeconds() {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        device.initialize(app);
        // Marks the bar hidden directly, then lets five seconds of main-looper time pass before
        // the toggle.
        ReflectionHelpers.setField(device, "mNavbarVisible", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        toggle();
        assertTrue(device.isNavBarVisible());
        assertEquals(app.getString(R.string.enabing_soft_keys), ShadowToast.getTextOfLatestToast());
        // Showing the bar also adds a window view whose layout params lock the screen orientation.
        WindowManager.LayoutParams lock = (WindowManager.LayoutParams) views().get(0).getLayoutParams();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, lock.screenOrientation);

        // Toggled again right away, a hidden bar stays hidden, and ten seconds later no window
        // views remain.
        ReflectionHelpers.setField(device, "mNavbarVisible", false);
        toggle();
        assertFalse(device.isNavBarVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(views().isEmpty());
    }

    @Test
    public void callsLeaveTheBarAloneFromKitKatOn() {
        // With root access and the systemui_toggle preference on, a ringing-call broadcast must
        // not write bar_visible and must not show the bar.
        ReflectionHelpers.setStaticField(RootContext.class, "hasRootAccess", true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("systemui_toggle", true).commit();
        ReflectionHelpers.setField(device, "mNavbarVisible", false);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("bar_visible"));
        assertFalse(device.isNavBarVisible());
    }
}
