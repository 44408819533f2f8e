/*
 * Robolectric tests of the root touch reader service. They check two things: the service stops
 * itself unless RootContext reports root access, and a fresh start probes input devices from the
 * first one even when a device path is left over from an earlier run.
 */
package com.home.taskarou.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.home.taskarou.common.RootContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NookTouchButtonServiceTest {

    @After
    public void tearDown() {
        // Both flags are statics that outlive a test in the same JVM, so they are cleared here for
        // the next test.
        ReflectionHelpers.setStaticField(RootContext.class, "hasRootAccess", false);
        NookTouchButtonService.isServiceRunning = false;
    }

    @Test
    public void touchReaderRunsOnlyWithARootShell() {
        // The root flag is false at this point, so onCreate is expected to stop the service and
        // leave isServiceRunning false.
        NookTouchButtonService reader = Robolectric.buildService(NookTouchButtonService.class).create().get();
        assertTrue(shadowOf(reader).isStoppedBySelf());
        assertFalse(NookTouchButtonService.isServiceRunning);

        ReflectionHelpers.setStaticField(RootContext.class, "hasRootAccess", true);
        reader = Robolectric.buildService(NookTouchButtonService.class).create().get();
        assertFalse(shadowOf(reader).isStoppedBySelf());
        assertTrue(NookTouchButtonService.isServiceRunning);
    }

    @Test
    public void aReaderStartedAgainLooksForTheTouchScreenAgain() {
        ReflectionHelpers.setStaticField(RootContext.class, "hasRootAccess", true);
        // A path left in the static field mimics a device found by a previous start.
        ReflectionHelpers.setStaticField(NookTouchButtonService.class, "deviceName", "/dev/input/event2");  // found by an earlier run
        try {
            NookTouchButtonService reader = Robolectric.buildService(NookTouchButtonService.class).create().get();
            // Idling the main looper runs the device probing that onCreate posts.
            shadowOf(Looper.getMainLooper()).idle();
            // A count of 1 shows that the probe began at event0 rather than reusing the stored
            // event2.
            assertEquals(1, (int) ReflectionHelpers.getField(reader, "currentNumberOfDevice"));  // event0 probed
        } finally {
            // The path is restored to null even if the assertion fails, so other tests start with
            // no remembered device.
            ReflectionHelpers.setStaticField(NookTouchButtonService.class, "deviceName", null);
        }
    }
}
