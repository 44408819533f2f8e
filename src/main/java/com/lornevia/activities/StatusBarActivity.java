/*
 * Shows a popup that lists notifications stored in the AppContext slots 1 to 9, with a clock and
 * date title and a battery-level icon at its left. Each onResume reads all nine slots into the
 * notif fields. preparePopup copies their content views, and showPopupButton builds the scrolling
 * list starting at AppContext.getNumber and counting down. manageDateTime then sets the title and
 * registers the battery receiver, which swaps the left icon on every level change. A tap, long
 * press or swipe on a row clears or hands off that row's slot through the shared AppContext.
 */
package com.lornevia.activities;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.zennolor.notifyme.PopupNotificationActivity;
import org.zennolor.notifyme.SwipeDismissTouchListener;

/**
 * Popup that lists the notifications kept in the AppContext slots 1 to 9, with the time and date
 * in the title and a battery icon at its left.
 */
public class StatusBarActivity extends Activity {

    /**
     * Last level read from EXTRA_LEVEL, or 0 when the extra is missing; it becomes part of the
     * battery drawable name.
     */
    private int batteryValue;
    private LinearLayout layout;
    /**
     * Field n holds the contentView of slot n, or null; preparePopup fills these and addLoop
     * inflates them.
     */
    private RemoteViews remView1, remView2, remView3, remView4, remView5,
            remView6, remView7, remView8, remView9;
    private View nView1, nView2, nView3, nView4, nView5, nView6, nView7, nView8,
            nView9;
    private Notification notif1, notif2, notif3, notif4, notif5, notif6,
            notif7, notif8, notif9;
    /**
     * Slot cursor for showPopupButton; addViewN compares against it and addLoop captures it per
     * row.
     */
    private int currentNumber;
    /**
     * Picks a drawable by name from level and status: level 57 while discharging gives
     * "drawable/stat_sys_battery_02_57", while charging or full the "charge_anim" name with 57.
     * getIdentifier returns 0 when no drawable has that name.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCharging = false;
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                batteryValue = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
                        0); // get the battery level (0 to EXTRA_SCALE value)
                // Default -1 matches neither CHARGING nor FULL, so a missing extra falls to the
                // non-charging icon.
                int plugged = intent.getIntExtra(
                        BatteryManager.EXTRA_STATUS, -1); // extra with the
                // charging status
                isCharging = plugged == BatteryManager.BATTERY_STATUS_CHARGING
                        || plugged == BatteryManager.BATTERY_STATUS_FULL;
                if (isCharging) {
                    String uri = "drawable/stat_sys_battery_02_charge_anim"
                            + Integer.toString(batteryValue);
                    int id = getResources().getIdentifier(uri, null,
                            getPackageName());
                    setFeatureDrawableResource(
                            Window.FEATURE_LEFT_ICON, id);
                } else {
                    String uri = "drawable/stat_sys_battery_02_"
                            + Integer.toString(batteryValue);
                    int id = getResources().getIdentifier(uri, null,
                            getPackageName());
                    setFeatureDrawableResource(
                            Window.FEATURE_LEFT_ICON, id);
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touching outside the popup window closes it.
        setFinishOnTouchOutside(true);
        // Left icon in the title bar shows the battery level. Requested here, before any content:
        // each resume sets the content again.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        // These two flags let the popup light the screen and appear above the lock screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The popup never lingers stopped; each new launch goes through onCreate and onResume
        // again.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // The receiver is registered only in manageDateTime, which runs only if
            // showPopupButton got that far; unregistering one that was never registered throws
            // IllegalArgumentException, so the exception is caught here.
            unregisterReceiver(mBatInfoReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Slots are read on every resume so the list matches the current store; each cast expects
        // the stored Parcelable to be a Notification.
        notif1 = (Notification) ((AppContext) getApplicationContext())
                .getStoredParcelable(1);
        notif2 = (Notification) ((AppContext) getApplicationContext())
                .getStoredParcelable(2);
        notif3 = (Notification) ((AppContext) getApplicationContext())
                .getStoredParcelable(3);
        notif4 = (Notification) ((AppContext) getApplicationContext())
                .getStoredParcelable(4);
        notif5 = (Notification) ((AppContext) getApplicationContext())
                .getStoredParcelable(5);
        notif6 = (Notification) ((AppContext) getApplicationContext())
                .getStoredParcelable(6);
        notif7 = (Notification) ((AppContext) getApplicationContext())
                .getStoredParcelable(7);
        notif8 = (Notification) ((AppContext) getApplicationContext())
                .getStoredParcelable(8);
        notif9 = (Notification) ((AppContext) getApplicationContext())
                .getStoredParcelable(9);

        // preparePopup returns false only after it has already called finish.
        if (preparePopup()) {
            try {
                // Any failure while building the views logs and closes the popup.
                showPopupButton();

            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }

    private boolean preparePopup() {
        // Set in both branches so the caller knows whether finish was already called.
        boolean prepared;
        try {
            // A null slot clears its RemoteViews field.
            remView1 = notif1 != null ? notif1.contentView : null;

            remView2 = notif2 != null ? notif2.contentView : null;

            remView3 = notif3 != null ? notif3.contentView : null;

            remView4 = notif4 != null ? notif4.contentView : null;

            remView5 = notif5 != null ? notif5.contentView : null;

            remView6 = notif6 != null ? notif6.contentView : null;

            remView7 = notif7 != null ? notif7.contentView : null;

            remView8 = notif8 != null ? notif8.contentView : null;

            remView9 = notif9 != null ? notif9.contentView : null;
            prepared = true;

        } catch (Exception e) {
            e.printStackTrace();
            finish();
            prepared = false;
        }
        return prepared;
    }

    private void showPopupButton() {
        ScrollView sv = new ScrollView(this);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Get current number
        currentNumber = ((AppContext) getApplicationContext())
                .getNumber();

        // Ten passes visit each cursor value once when getNumber is 0 to 9: starting at 3, the
        // order is 3, 2, 1, 0, 9, 8, 7, 6, 5, 4, so slot 3's row is first. Value 0 matches no
        // addViewN. A start of 12 would run 12 to 3 and never reach slots 2 and 1.
        for (int i = 0; i < 10; i++) {
            addView1(remView1, nView1, notif1);
            addView2(remView2, nView2, notif2);
            addView3(remView3, nView3, notif3);
            addView4(remView4, nView4, notif4);
            addView5(remView5, nView5, notif5);
            addView6(remView6, nView6, notif6);
            addView7(remView7, nView7, notif7);
            addView8(remView8, nView8, notif8);
            addView9(remView9, nView9, notif9);

            // Wraps below 0 back to 9, so the countdown continues from the top slot.
            currentNumber--;

            if (currentNumber < 0) {
                currentNumber = 9;
            }
        }

        // No children means every slot was null or had no contentView.
        if (layout.getChildCount() == 0) {

            TextView tv = new TextView(this);
            tv.setText(R.string.no_new_notification);
            tv.setPadding(20, 20, 20, 20);
            tv.setTextSize(20);
            tv.setGravity(Gravity.CENTER);
            layout.addView(tv);
        }

        // Inflated without a parent, so its LinearLayout params are set by hand below.
        View view = getLayoutInflater().inflate(
                R.layout.button_bar_layout, null);
        Button cancel_status_bar = (Button) view
                .findViewById(R.id.cancel_status_bar);
        Button clear_status_bar = (Button) view
                .findViewById(R.id.clear_status_bar);
        cancel_status_bar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();

            }
        });
        clear_status_bar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ((AppContext) getApplicationContext()).clearAll();
                finish();

            }
        });

        sv.addView(layout);

        LinearLayout layoutAll = new LinearLayout(this);
        layoutAll.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 gives the scroll view any spare height; weight 0 keeps the button bar at its
        // own height below it.
        sv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 1.0f));
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0.0f));

        layoutAll.addView(sv);
        layoutAll.addView(view);

        setContentView(layoutAll);
        // Runs after setContentView, so the title and battery icon apply to the built window.
        manageDateTime();
    }

    private void manageDateTime() {
        // Get time
        Time t = new Time();
        // Time.hour is 0 to 23, converted below when the device uses 12-hour time.
        t.setToNow();
        int hour = t.hour;
        int minute = t.minute;

        String minuteString = Integer.toString(minute);

        // Get date
        Calendar cal = Calendar.getInstance();

        // Formats with the default locale, e.g. "Tue, March 5".
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMMM d");

        String strDate = sdf.format(cal.getTime());

        String dateLocale;

        // Chinese and Japanese locales get one extra character appended after the date.
        if (Locale.getDefault().getLanguage()
                .equals(Locale.CHINESE.getLanguage())
                || Locale.getDefault().getLanguage()
                        .equals(Locale.JAPANESE.getLanguage())) {
            // Html.fromHtml renders the sup and small tags so the date shows raised and smaller
            // than the time.
            dateLocale = "<sup><small><small>" + strDate
                    + "\u65e5</small></small></sup>";
        } else {
            dateLocale = "<sup><small><small>"
                    + strDate
                    + "</small></small></sup>";

        }

        // Pads single-digit minutes: 7 becomes "07".
        if (minute < 10) {
            minuteString = "0" + minuteString;
        }

        // If is not in 24 hour time
        if (hour > 12 && DateFormat.is24HourFormat(this) == false) {
            hour = hour - 12;
        } else if (hour == 0 && DateFormat.is24HourFormat(this) == false) {
            hour = 12;
        }

        // The non-breaking space keeps the time and date on one line, e.g. "1:07 Tue, March 5".
        Spanned title = Html.fromHtml(hour + ":" + minuteString + "&nbsp;"
                + dateLocale);
        setTitle(title);

        // ACTION_BATTERY_CHANGED is sticky, so the receiver fires at once with the current level
        // and then on each change.
        registerReceiver(mBatInfoReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Adds slot 1's row only on the pass where the cursor is 1; addView2 to addView9 do the same
     * for their own slot number.
     */
    private void addView1(RemoteViews remView, View nView, Notification notif) {
        if (currentNumber == 1) {
            addLoop(remView, notif);
        }
    }

    private void addView2(RemoteViews remView, View nView, Notification notif) {
        if (currentNumber == 2) {
            addLoop(remView, notif);
        }
    }

    private void addView3(RemoteViews remView, View nView, Notification notif) {
        if (currentNumber == 3) {
            addLoop(remView, notif);
        }
    }

    private void addView4(RemoteViews remView, View nView, Notification notif) {
        if (currentNumber == 4) {
            addLoop(remView, notif);
        }
    }

    private void addView5(RemoteViews remView, View nView, Notification notif) {
        if (currentNumber == 5) {
            addLoop(remView, notif);
        }
    }

    private void addView6(RemoteViews remView, View nView, Notification notif) {
        if (currentNumber == 6) {
            addLoop(remView, notif);
        }
    }

    private void addView7(RemoteViews remView, View nView, Notification notif) {
        if (currentNumber == 7) {
            addLoop(remView, notif);
        }
    }

    private void addView8(RemoteViews remView, View nView, Notification notif) {
        if (currentNumber == 8) {
            addLoop(remView, notif);
        }
    }

    /**
     * Slot 9 is reached right after the cursor wraps from 0, unless the countdown starts there.
     */
    private void addView9(RemoteViews remView, View nView, Notification notif) {
        if (currentNumber == 9) {
            addLoop(remView, notif);
        }
    }

    /**
     * Inflates one notification view, wires its tap, long-press and swipe handling, and appends it
     * below a divider. A null RemoteViews adds nothing.
     */
    private void addLoop(RemoteViews remView, final Notification notif) {
        // Copied because the cursor keeps changing; each listener must clear or open the slot it
        // was built for.
        final int number = currentNumber;
        // Created outside the null check and final so the swipe callback can remove it along with
        // its row.
        final View dividerView = new View(this);

        if (remView != null) {
            // Inflates the notification's layout with this activity's context and no parent.
            final View nView = remView.apply(this,
                    null);
            nView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    ((AppContext) getApplicationContext())
                            .clearParcelable(number);

                    // The slot is already cleared and the popup closing before the intent is sent.
                    // Any exception from send is only logged.
                    finish();
                    try {
                        notif.contentIntent.send();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });

            nView.setOnLongClickListener(new View.OnLongClickListener() {

                public boolean onLongClick(View v) {
                    // A long press hands the slot number to PopupNotificationActivity as
                    // "location". NEW_TASK is added because this popup finishes right after
                    // starting it.
                    Intent i = new Intent(getBaseContext(),
                            PopupNotificationActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("location", number);
                    startActivity(i);
                    finish();
                    return true;
                }
            });
            // Swiping removes only this row and its divider, then clears the slot while the popup
            // stays open. Token 0 is just passed back to the callbacks.
            SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(
                    nView,
                    0,
                    new SwipeDismissTouchListener.DismissCallbacks() {

                        public boolean canDismiss(Object token) {
                            return true;
                        }

                        public void onDismiss(View view, Object token) {
                            ((AppContext) getApplicationContext())
                                    .clearParcelable(number);
                            layout.removeView(nView);
                            layout.removeView(dividerView);
                        }
                    });
            nView.setOnTouchListener(touchListener);
            // Divider
            TypedArray array = getTheme().obtainStyledAttributes(new int[] {
                    android.R.attr.listDivider });
            Drawable draw = array.getDrawable(0);
            array.recycle();
            // One pixel tall, full width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, 1);

            dividerView.setLayoutParams(lp);

            // Set divider
            if (Build.VERSION.SDK_INT >= 16) {
                dividerView.setBackground(draw);
            } else {
                dividerView.setBackgroundDrawable(draw);
            }

            // The divider goes above each row, so the first row also has a line above it.
            layout.addView(dividerView);
            layout.addView(nView);

        }

    }

    @Override
    protected void onNewIntent(Intent intent) {

        // An intent other than the one that started this instance closes the popup and relaunches
        // it with the new intent, so the list is rebuilt through onCreate and onResume.
        if (!this.getIntent().equals(intent)) {
            finish();
            startActivity(intent);
        } else {
            super.onNewIntent(intent);
        }
    }
}
