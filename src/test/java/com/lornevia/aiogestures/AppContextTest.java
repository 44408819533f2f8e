/*
 * Checks that AppContext.makeToast shows text through the application, where a later call replaces
 * the latest toast, and that the static context belongs to the app's package.
 */
package com.lornevia.aiogestures;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {

    @Test
    public void makeToastShowsTheTextThroughTheApplication() {
        AppContext.makeToast("first");
        AppContext.makeToast("second");
        // The toasts may be shown through the main looper, so it is idled before the latest toast
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("second", ShadowToast.getTextOfLatestToast());
        assertEquals(AppContext.getAppContext().getPackageName(), "com.lornevia.aiogestures");
    }
}
