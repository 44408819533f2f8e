/*
 * Checks that the boot broadcast starts TaskarouService and that the service keeps running only
 * when an input switch is on. boot sends BOOT_COMPLETED, idles, asserts that the next started
 * service is TaskarouService, and runs it through create and one start command.
 */
package com.torriTra.home.taskarou.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.home.taskarou.service.TaskarouService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BootLauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private TaskarouService boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TaskarouService.class.getName(), started.getComponent().getClassName());
        // The started intent is passed on so the service sees what the receiver sent.
        return Robolectric.buildService(TaskarouService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void bootStartsTheServiceThatStaysOnlyWhenASwitchIsOn() {
        // With no switch on, the service must stop itself.
        assertTrue(shadowOf(boot()).isStoppedBySelf());

        // Overlays are allowed and touch input is switched on, so the second boot must keep the
        // service running.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("touch_startPref", true).commit();
        TaskarouService service = boot();
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(TaskarouService.isServiceRunning());
        // The service is ended by hand, because the controller never destroys it.
        service.onDestroy();
    }
}
