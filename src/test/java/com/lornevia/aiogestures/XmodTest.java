/*
 * Loads the hook class named in the xposed_init asset, runs its zygote initialization and checks
 * the system-wide resource replacements it registers. It expects exactly four replacements for the
 * navigation and system bar dimensions, each forwarding to the app's navigation_bar_height_0
 * dimension.
 */
package com.lornevia.aiogestures;

import static org.junit.Assert.assertEquals;

import android.content.res.XResForwarder;
import android.content.res.XResources;

import de.robv.android.xposed.IXposedHookZygoteInit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class XmodTest {

    @After
    public void tearDown() {
        // systemWideReplacements is a static map, so it is cleared to keep one run's replacements
        // out of the next.
        XResources.systemWideReplacements.clear();
    }

    @Test
    public void moduleNamedInXposedInitZeroesTheNavigationBarSizes() throws Throwable {
        // Only the first line of the asset is read, and it is taken as the fully qualified class
        // name.
        String module = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open("xposed_init"))).readLine();
        // newInstance needs an accessible no-argument constructor on the hook class.
        IXposedHookZygoteInit hook = (IXposedHookZygoteInit) Class.forName(module).newInstance();
        hook.initZygote(new IXposedHookZygoteInit.StartupParam());
        // The key set must match exactly, so one extra or missing replacement fails the test.
        assertEquals(new TreeSet<>(Arrays.asList("android:dimen/navigation_bar_height",
                "android:dimen/navigation_bar_height_landscape", "android:dimen/navigation_bar_width",
                "android:dimen/system_bar_height")), XResources.systemWideReplacements.keySet());
        for (Object replacement : XResources.systemWideReplacements.values())
            assertEquals(R.dimen.navigation_bar_height_0, ((XResForwarder) replacement).id);
    }
}
