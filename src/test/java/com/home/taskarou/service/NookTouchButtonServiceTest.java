package com.home.taskarou.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        ReflectionHelpers.setStaticField(RootContext.class, "hasRootAccess", false);
        NookTouchButtonService.isServiceRunning = false;
    }

    @Test
    public void touchReaderRunsOnlyWithARootShell() {
        NookTouchButtonService reader = Robolectric.buildService(NookTouchButtonService.class).create().get();
        assertTrue(shadowOf(reader).isStoppedBySelf());
        assertFalse(NookTouchButtonService.isServiceRunning);

        ReflectionHelpers.setStaticField(RootContext.class, "hasRootAccess", true);
        reader = Robolectric.buildService(NookTouchButtonService.class).create().get();
        assertFalse(shadowOf(reader).isStoppedBySelf());
        assertTrue(NookTouchButtonService.isServiceRunning);
    }
}
