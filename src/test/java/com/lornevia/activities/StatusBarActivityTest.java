/*
 * Tests the StatusBarActivity popup, which lists the notifications AppContext keeps in numbered
 * slots. store() writes straight into the private "stored" array by reflection, the way the
 * notification reader fills it. The tests then check row order, tap, long press, fling and "clear
 * all", and that the popup rebuilds its rows from the store after a pause. A slot emptied through
 * AppContext must not reappear.
 */
package com.lornevia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.MainActivity;
import com.lornevia.aiogestures.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.zennolor.notifyme.PopupNotificationActivity;

@RunWith(RobolectricTestRunner.class)
public class StatusBarActivityTest {

    private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();

    /** Puts a notification showing text into a slot of the store, as the notification reader would. */
    private Notification store(int slot, String text) throws Exception {
        Notification notification = new Notification();
        // A one-line list-item layout is used so row() can find the shown text through
        // android.R.id.text1.
        notification.contentView = new RemoteViews(app.getPackageName(), android.R.layout.simple_list_item_1);
        notification.contentView.setTextViewText(android.R.id.text1, text);
        // The slot number is used as the request code, so each stored notification gets its own
        // PendingIntent to MainActivity.
        notification.contentIntent = PendingIntent.getActivity(app, slot, new Intent(app, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Field stored = AppContext.class.getDeclaredField("stored");
        stored.setAccessible(true);
        ((Parcelable[]) stored.get(app))[slot] = notification;
        return notification;
    }

    private StatusBarActivity open() {
        StatusBarActivity activity = Robolectric.buildActivity(StatusBarActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(StatusBarActivity activity, String text) {
        // The search looks at touchable views only, so a row is found by its clickable container
        // holding the text. It returns null when no row shows the text, which the tests use to
        // check that a row is gone.
        for (View view : activity.getWindow().getDecorView().getRootView().getTouchables())
            if (view.findViewById(android.R.id.text1) != null
                    && text.equals(((TextView) view.findViewById(android.R.id.text1)).getText().toString()))
                return view;
        return null;
    }

    @Test
    public void tapOnAStoredNotificationSendsItsIntentAndClearsItsSlot() throws Exception {
        store(3, "Mail from Ann");
        StatusBarActivity activity = open();
        row(activity, "Mail from Ann").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap must send the notification's contentIntent, empty slot 3 and close the popup.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(app.getStoredParcelable(3));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowsRunFromTheNewestSlotDownAfterAPauseTooAndClearAllEmptiesTheStore() throws Exception {
        store(2, "Older");
        store(5, "Newer");
        // Shown again after a pause (another window over it), the popup stays and rebuilds.
        StatusBarActivity activity = Robolectric.buildActivity(StatusBarActivity.class).setup().pause().resume().get();
        View newer = row(activity, "Newer"), older = row(activity, "Older");
        ViewGroup list = (ViewGroup) newer.getParent();
        // Slot 5 is expected above slot 2, because rows run from the highest slot down.
        assertTrue(list.indexOfChild(newer) < list.indexOfChild(older));
        assertFalse(activity.isFinishing());

        // "Clear all" empties every stored slot and then finishes.
        activity.findViewById(R.id.clear_status_bar).performClick();
        assertNull(app.getStoredParcelable(2));
        assertNull(app.getStoredParcelable(5));
        assertTrue(activity.isFinishing());
    }

    /** A finger at screen x on a row that follows it: the row's own x stays 10. */
    private static void touch(View row, long time, int action, float screenX) {
        // The event is made at screenX, then offsetLocation moves its local x by 10 - screenX. For
        // screenX 50 the shift is -40 and the local x is 10.
        MotionEvent event = MotionEvent.obtain(1000, time, action, screenX, 10, 0);
        event.offsetLocation(10 - screenX, 0);
        row.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aQuickFlingSidewaysDismissesTheRowAndClearsItsSlot() throws Exception {
        store(1, "Flung");
        View row = row(open(), "Flung");
        touch(row, 1000, MotionEvent.ACTION_DOWN, 10);
        // The finger moves 40 px in 20 ms, 10 → 30 → 50, and lifts at the same time as the last
        // move, which makes a quick sideways fling.
        touch(row, 1010, MotionEvent.ACTION_MOVE, 30);
        touch(row, 1020, MotionEvent.ACTION_MOVE, 50);
        touch(row, 1020, MotionEvent.ACTION_UP, 50);
        // 300 ms of clock time lets the dismiss finish and clear the slot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(app.getStoredParcelable(1));
    }

    @Test
    public void theFirstSlotIsListedToo() throws Exception {
        // Slot 1 is the lowest slot these tests fill, and the test expects it to be shown as well.
        store(1, "First");
        assertNotNull(row(open(), "First"));
    }

    @Test
    public void aRowSwipedAwayStaysGoneAfterAPause() throws Exception {
        store(2, "Older");
        store(5, "Newer");
        org.robolectric.android.controller.ActivityController<StatusBarActivity> popup =
                Robolectric.buildActivity(StatusBarActivity.class).setup();
        app.clearParcelable(5); // what the swipe does
        // The same activity is paused and resumed after slot 5 was emptied. Its rebuilt list must
        // drop that row and keep slot 2.
        StatusBarActivity activity = popup.pause().resume().get();
        assertNull(row(activity, "Newer"));
        assertNotNull(row(activity, "Older"));
    }

    @Test
    public void longPressShowsTheNotificationAloneWhereATapSendsIt() throws Exception {
        store(4, "Call Bob");
        // A long press starts a separate single-notification activity instead of sending the
        // intent, and that started intent is fed straight into PopupNotificationActivity.
        row(open(), "Call Bob").performLongClick();
        Intent popup = shadowOf(app).getNextStartedActivity();
        PopupNotificationActivity alone = Robolectric.buildActivity(PopupNotificationActivity.class, popup).setup().get();
        TextView text = alone.findViewById(android.R.id.text1);
        assertEquals("Call Bob", text.getText().toString());
        // Tapping the lone notification's text sends the contentIntent and empties slot 4, the
        // same as a tap in the list.
        text.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(app.getStoredParcelable(4));
    }
}
