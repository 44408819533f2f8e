/*
 * Checks BoostDialog, the memory boost dialog built on a plain Context: its window types, the free
 * and total memory text, the arc progress animation and the cleaning step. memory stubs
 * ActivityManager with a fixed 4 GB total and a chosen free amount. waitFor sleeps and then drains
 * the main looper, so both background work and posted work get to run. Tests read the dialogs the
 * shadows last saw.
 */
package com.pribelio.supercleanmaster.widget.circleprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.lornevia.aiogestures.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoostDialogTest {

    /**
     * One gibibyte, 1073741824 bytes; the memory sizes below are given in these units.
     */
    private static final long GB = 1L << 30;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Replaces the memory info the activity manager returns, with the total held at 4 GB for every
     * test.
     */
    private void memory(long free) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = free;
        info.totalMem = 4 * GB;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    private static void waitFor(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsFreeMemoryAndBoostReadsItAgain() throws Exception {
        memory(GB / 10);
        // The constructor shows the dialog itself, so the dialog is fetched from the shadow
        // afterwards.
        new BoostDialog(app);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, dialog.getWindow().getAttributes().type);
        // GB / 10 is 107374182 bytes in integer division, which the text shows as 102.4 MB with 1
        // MB counted as 1048576 bytes.
        assertEquals("102.4 MB/4.0 GB", ((TextView) dialog.findViewById(R.id.capacity)).getText().toString());
        ArcProgress arc = dialog.findViewById(R.id.arc_store);
        // The arc climbs over time. Up to 1000 waits of 10 ms let it reach 2, and 50 ms more check
        // that it stops there.
        for (int i = 0; i < 1000 && arc.getProgress() < 2; i++) waitFor(10);
        waitFor(50);
        assertEquals(2, arc.getProgress());

        // Free memory is raised before boosting, so the text read after cleaning must show the new
        // amount.
        memory(GB);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog cleaning = ShadowDialog.getLatestDialog();
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, cleaning.getWindow().getAttributes().type);
        // The cleaning dialog must close on its own while the main dialog stays up with the
        // refreshed text.
        for (int i = 0; i < 1000 && cleaning.isShowing(); i++) waitFor(10);
        assertFalse(cleaning.isShowing());
        assertTrue(dialog.isShowing());
        assertEquals("1.0 GB/4.0 GB", ((TextView) dialog.findViewById(R.id.capacity)).getText().toString());
        dialog.dismiss();
    }

    @Test
    public void cleaningShowsAsADialogNotOverTheWholeScreen() throws Exception {
        memory(GB);
        new BoostDialog(app);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog cleaning = ShadowDialog.getLatestDialog();
        // Cleaning must use a floating window.
        assertTrue(cleaning.getWindow().isFloating());
        for (int i = 0; i < 1000 && cleaning.isShowing(); i++) waitFor(10);
        dialog.dismiss();
    }

    @Test
    public void anyKeyClosesItAndTellsTheBackdrop() {
        memory(GB);
        new BoostDialog(app);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Any key, here volume up, must dismiss the dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast must carry the backdrop's dismissdialog action.
        assertEquals("com.home.taskarou.powermenu.dismissdialog", sent.get(sent.size() - 1).getAction());
    }
}
