/*
 * Shows a popup dialog, able to wake the screen and appear above the lock screen, that lists up to
 * ten notifications kept in ten numbered slots of the application object cast to TemporaryStorage.
 * Each onResume reads the ten slots, preparePopup takes their content views and creates the
 * dialog, and showPopupButton inflates one row per non-empty slot in an order set by the storage's
 * getNumber, then adds Cancel and Clear buttons and a time-and-date title and registers a battery
 * receiver. That receiver shares the dialog field, sets a battery icon and calls show(), so the
 * popup appears only once the first battery broadcast arrives. Tapping a row calls that slot's
 * clear method and sends its content intent, while cancelling the dialog or stopping the activity
 * finishes it.
 */
package org.zennolor.notifyme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lornevia.aiogestures.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class StatusBarActivity extends Activity {		
	/**
	 * Slots 1 to 10 as read from TemporaryStorage in onResume; a null slot means nothing is stored
	 * there, and its row is skipped.
	 */
	Notification notif, notif2, notif3, notif4, notif5, notif6, notif7, notif8, notif9, notif10;
	/**
	 * Content views of the matching notifications, set by preparePopup; each is null when its
	 * notification or that notification's contentView is null.
	 */
	RemoteViews remViews, remViews2,remViews3,remViews4,remViews5,remViews6,remViews7,remViews8,remViews9,remViews10;
	/**
	 * Built in preparePopup and filled in showPopupButton; the battery receiver sets its icon and
	 * shows it, so it must exist before the receiver is registered.
	 */
	AlertDialog dialog;
	Prefs prefs;
	/**
	 * Rows inflated from the RemoteViews by the addView methods; each one is added once to the
	 * popup layout.
	 */
	View nView, nView2,nView3,nView4,nView5,nView6,nView7,nView8,nView9,nView10;
	GestureDetector geDet;
	boolean touchValid;
	float lastX, X;
	boolean screenWasOff;
	boolean showPopup, triggers;
	ViewGroup pView;
	/**
	 * Last battery level read from the broadcast's level extra, or 0 when that extra is missing.
	 */
	int batteryValue;
	
	/**
	 * The window flags are set before super.onCreate so the window turns the screen on and is
	 * drawn above the keyguard; screenWasOff defaults to false when the starting intent lacks the
	 * extra.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		//get the information from where the popup was started
		screenWasOff=getIntent().getBooleanExtra("screenWasOff", false);
		
		//flags to turn the screen on and show the popup on top of the lockscreen
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		// No content view is set here; what the user sees is the dialog built in onResume.
		super.onCreate(savedInstanceState);						
	}
		
	/**
	 * Finishing on stop keeps the popup from staying in the back stack: once it leaves the screen,
	 * the next launch builds a fresh instance and a fresh dialog.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException when the receiver was never
		// registered, as when preparePopup returned false or showPopupButton failed before its
		// last step; the catch only logs it.
		try {
			unregisterReceiver(mBatInfoReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	@Override
	protected void onResume() {
		// Each resume rereads all ten slots and rebuilds the dialog from scratch, so the popup
		// reflects the storage as it is at that moment.
		super.onResume();
		
		//get stored notification information
		notif = (Notification) ((TemporaryStorage) getApplicationContext()).getStoredParcelable(1);
		notif2=(Notification) ((TemporaryStorage) getApplicationContext()).getStoredParcelable(2);
		notif3=(Notification) ((TemporaryStorage) getApplicationContext()).getStoredParcelable(3);
		notif4=(Notification) ((TemporaryStorage) getApplicationContext()).getStoredParcelable(4);
		notif5=(Notification) ((TemporaryStorage) getApplicationContext()).getStoredParcelable(5);
		notif6=(Notification) ((TemporaryStorage) getApplicationContext()).getStoredParcelable(6);
		notif7=(Notification) ((TemporaryStorage) getApplicationContext()).getStoredParcelable(7);
		notif8=(Notification) ((TemporaryStorage) getApplicationContext()).getStoredParcelable(8);
		notif9=(Notification) ((TemporaryStorage) getApplicationContext()).getStoredParcelable(9);
		notif10=(Notification) ((TemporaryStorage) getApplicationContext()).getStoredParcelable(10);
				
		//build the popup
		if (preparePopup()){
			// Registering the battery receiver is the last step of showPopupButton, so a failure
			// before it means the dialog is never shown and the activity simply finishes.
			try {
				showPopupButton();
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}
	}
		
	/**
	 * Copies each stored notification's contentView into the matching remViews field, then creates
	 * the dialog; it returns false and finishes the activity only when that copying throws, and
	 * true otherwise.
	 */
	private boolean preparePopup() {
		//set up the Remote Views for the notification popup if the notification exists
		try {
			// A notification can exist with a null contentView; the addView methods then treat the
			// slot as empty, just as they do for a missing notification.
			remViews = notif != null ? notif.contentView : null;

			remViews2 = notif2 != null ? notif2.contentView : null;

			remViews3 = notif3 != null ? notif3.contentView : null;

			remViews4 = notif4 != null ? notif4.contentView : null;
			
			remViews5 = notif5 != null ? notif5.contentView : null;
			
			remViews6 = notif6 != null ? notif6.contentView : null;
			
			remViews7 = notif7 != null ? notif7.contentView : null;
			
			remViews8 = notif8 != null ? notif8.contentView : null;
			
			remViews9 = notif9 != null ? notif9.contentView : null;
			
			remViews10 = notif10 != null ? notif10.contentView : null;
		
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return false;
		}
		
		//set up the popup window
		dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog))		
				.setView(pView)		
				.create();
				
		//finish the activity when the dialog is canceled
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			// Cancel covers the back key, a tap outside, and the cancel() calls made by both
			// buttons, so each of these ways of closing the dialog ends the activity.
			public void onCancel(DialogInterface dialogInterface) {
				finish();					
			}
		});
		
		// A touch outside the dialog cancels it, and the listener above then finishes the
		// activity.
		dialog.setCanceledOnTouchOutside(true);
		
		return true;	
	}
	
	//build the popup window
	private void showPopupButton() {
		// Stays true until some addView call finds a non-null slot; it decides whether the
		// fallback message below is added.
		boolean noNotification=true;
		
		//link the notifications to OnClickListeners to run the contentIntent when the user clicks on them and to delete the stored Remote Views
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		// Reads the current theme's listDivider drawable; recycle releases the TypedArray after
		// this single read.
		TypedArray ta = getTheme().obtainStyledAttributes(new int[]{android.R.attr.listDivider});
	    Drawable draw = ta.getDrawable(0);
	    ta.recycle();	    	    
	    //all divider views have the same layout and color
	    View dividerView=new View(this);
	    // Each divider is a full-width line one pixel tall, drawn with the theme's divider
	    // drawable.
	    dividerView.setLayoutParams(lp);
	    dividerView.setBackgroundDrawable(draw);
	    // Ten separate divider views are needed because a View can have only one parent; adding
	    // the same instance to the layout twice would throw IllegalStateException.
	    View dividerView2=new View(this);
	    dividerView2.setLayoutParams(lp);
	    dividerView2.setBackgroundDrawable(draw);
	    View dividerView3=new View(this);
	    dividerView3.setLayoutParams(lp);
	    dividerView3.setBackgroundDrawable(draw);
	    View dividerView4=new View(this);
	    dividerView4.setLayoutParams(lp);
	    dividerView4.setBackgroundDrawable(draw);
	    View dividerView5=new View(this);
	    dividerView5.setLayoutParams(lp);
	    dividerView5.setBackgroundDrawable(draw);
	    View dividerView6=new View(this);
	    dividerView6.setLayoutParams(lp);
	    dividerView6.setBackgroundDrawable(draw);
	    View dividerView7=new View(this);
	    dividerView7.setLayoutParams(lp);
	    dividerView7.setBackgroundDrawable(draw);
	    View dividerView8=new View(this);
	    dividerView8.setLayoutParams(lp);
	    dividerView8.setBackgroundDrawable(draw);
	    View dividerView9=new View(this);
	    dividerView9.setLayoutParams(lp);
	    dividerView9.setBackgroundDrawable(draw);
	    View dividerView10=new View(this);
	    dividerView10.setLayoutParams(lp);
	    dividerView10.setBackgroundDrawable(draw);
	    
		//popup layout is a scrollable layout		
		ScrollView sv=new ScrollView(this);				
		// The vertical LinearLayout holds every row and sits inside the ScrollView, so a long list
		// scrolls within the dialog instead of stretching it.
		LinearLayout layout=new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		//start with the stored number's notification, then go backwards through the others
		int s=((TemporaryStorage) getApplicationContext()).getNumber();
		// Each case starts at slot s and walks down, wrapping from 1 to 10, so all ten slots are
		// tried once; with s = 3 the order is 3, 2, 1, 10, 9, 8, 7, 6, 5, 4. An s outside 1 to 10
		// matches no case, so no row is added and the empty message appears.
		switch(s){
		case 1:
			// Each addView returns false once it adds a row and passes an incoming false straight
			// back, so the flag ends true only when all ten slots are empty.
			noNotification=addView1(noNotification,dividerView, layout);
			noNotification=addView10(noNotification,dividerView10, layout);
			noNotification=addView9(noNotification, dividerView9, layout);
			noNotification=addView8(noNotification, dividerView8, layout);
			noNotification=addView7(noNotification, dividerView7, layout);
			noNotification=addView6(noNotification, dividerView6, layout);
			noNotification=addView5(noNotification, dividerView5, layout);
			noNotification=addView4(noNotification, dividerView4, layout);
			noNotification=addView3(noNotification, dividerView3, layout);
			noNotification=addView2(noNotification, dividerView2, layout);	
			break;
		case 2:
			noNotification=addView2(noNotification, dividerView2, layout);	
			noNotification=addView1(noNotification,dividerView, layout);
			noNotification=addView10(noNotification,dividerView10, layout);
			noNotification=addView9(noNotification, dividerView9, layout);
			noNotification=addView8(noNotification, dividerView8, layout);
			noNotification=addView7(noNotification, dividerView7, layout);
			noNotification=addView6(noNotification, dividerView6, layout);
			noNotification=addView5(noNotification, dividerView5, layout);
			noNotification=addView4(noNotification, dividerView4, layout);
			noNotification=addView3(noNotification, dividerView3, layout);
			break;
		case 3:
			noNotification=addView3(noNotification, dividerView3, layout);
			noNotification=addView2(noNotification, dividerView2, layout);	
			noNotification=addView1(noNotification,dividerView, layout);
			noNotification=addView10(noNotification,dividerView10, layout);
			noNotification=addView9(noNotification, dividerView9, layout);
			noNotification=addView8(noNotification, dividerView8, layout);
			noNotification=addView7(noNotification, dividerView7, layout);
			noNotification=addView6(noNotification, dividerView6, layout);
			noNotification=addView5(noNotification, dividerView5, layout);
			noNotification=addView4(noNotification, dividerView4, layout);
			break;
		case 4:
			noNotification=addView4(noNotification, dividerView4, layout);
			noNotification=addView3(noNotification, dividerView3, layout);
			noNotification=addView2(noNotification, dividerView2, layout);	
			noNotification=addView1(noNotification,dividerView, layout);
			noNotification=addView10(noNotification,dividerView10, layout);
			noNotification=addView9(noNotification, dividerView9, layout);
			noNotification=addView8(noNotification, dividerView8, layout);
			noNotification=addView7(noNotification, dividerView7, layout);
			noNotification=addView6(noNotification, dividerView6, layout);
			noNotification=addView5(noNotification, dividerView5, layout);			
			break;
		case 5:
			noNotification=addView5(noNotification, dividerView5, layout);
			noNotification=addView4(noNotification, dividerView4, layout);
			noNotification=addView3(noNotification, dividerView3, layout);
			noNotification=addView2(noNotification, dividerView2, layout);	
			noNotification=addView1(noNotification,dividerView, layout);
			noNotification=addView10(noNotification,dividerView10, layout);
			noNotification=addView9(noNotification, dividerView9, layout);
			noNotification=addView8(noNotification, dividerView8, layout);
			noNotification=addView7(noNotification, dividerView7, layout);
			noNotification=addView6(noNotification, dividerView6, layout);
			break;
		case 6:
			noNotification=addView6(noNotification, dividerView6, layout);
			noNotification=addView5(noNotification, dividerView5, layout);
			noNotification=addView4(noNotification, dividerView4, layout);
			noNotification=addView3(noNotification, dividerView3, layout);
			noNotification=addView2(noNotification, dividerView2, layout);	
			noNotification=addView1(noNotification,dividerView, layout);
			noNotification=addView10(noNotification,dividerView10, layout);
			noNotification=addView9(noNotification, dividerView9, layout);
			noNotification=addView8(noNotification, dividerView8, layout);
			noNotification=addView7(noNotification, dividerView7, layout);
			break;
		case 7:
			noNotification=addView7(noNotification, dividerView7, layout);
			noNotification=addView6(noNotification, dividerView6, layout);
			noNotification=addView5(noNotification, dividerView5, layout);
			noNotification=addView4(noNotification, dividerView4, layout);
			noNotification=addView3(noNotification, dividerView3, layout);
			noNotification=addView2(noNotification, dividerView2, layout);	
			noNotification=addView1(noNotification,dividerView, layout);
			noNotification=addView10(noNotification,dividerView10, layout);
			noNotification=addView9(noNotification, dividerView9, layout);
			noNotification=addView8(noNotification, dividerView8, layout);
			break;
		case 8:
			noNotification=addView8(noNotification, dividerView8, layout);
			noNotification=addView7(noNotification, dividerView7, layout);
			noNotification=addView6(noNotification, dividerView6, layout);
			noNotification=addView5(noNotification, dividerView5, layout);
			noNotification=addView4(noNotification, dividerView4, layout);
			noNotification=addView3(noNotification, dividerView3, layout);
			noNotification=addView2(noNotification, dividerView2, layout);	
			noNotification=addView1(noNotification,dividerView, layout);
			noNotification=addView10(noNotification,dividerView10, layout);
			noNotification=addView9(noNotification, dividerView9, layout);
			break;
		case 9:
			noNotification=addView9(noNotification, dividerView9, layout);
			noNotification=addView8(noNotification, dividerView8, layout);
			noNotification=addView7(noNotification, dividerView7, layout);
			noNotification=addView6(noNotification, dividerView6, layout);
			noNotification=addView5(noNotification, dividerView5, layout);
			noNotification=addView4(noNotification, dividerView4, layout);
			noNotification=addView3(noNotification, dividerView3, layout);
			noNotification=addView2(noNotification, dividerView2, layout);	
			noNotification=addView1(noNotification,dividerView, layout);
			noNotification=addView10(noNotification,dividerView10, layout);
			break;
		case 10:
			// With s = 10 no wrap is needed, and the order is simply 10 down to 1.
			noNotification=addView10(noNotification,dividerView10, layout);
			noNotification=addView9(noNotification, dividerView9, layout);
			noNotification=addView8(noNotification, dividerView8, layout);
			noNotification=addView7(noNotification, dividerView7, layout);
			noNotification=addView6(noNotification, dividerView6, layout);
			noNotification=addView5(noNotification, dividerView5, layout);
			noNotification=addView4(noNotification, dividerView4, layout);
			noNotification=addView3(noNotification, dividerView3, layout);
			noNotification=addView2(noNotification, dividerView2, layout);	
			noNotification=addView1(noNotification,dividerView, layout);
			break;
		}
		
		//if there are no Notifications stored tell the user
		if (noNotification){
			// Reached when every slot was null or s matched no case; it keeps the dialog from
			// opening with no content.
			TextView tv=new TextView(StatusBarActivity.this);
			tv.setText(R.string.no_new_notification);
			tv.setPadding(20, 20, 20, 20);
			tv.setTextSize((float) 20);
			tv.setGravity(Gravity.CENTER);
			layout.addView(tv);
		}
				
		// The scroll view replaces the view given to the builder in preparePopup; the dialog is
		// first shown later, by the battery receiver.
		sv.addView(layout);
		dialog.setView(sv);
				
		//cancel button just cancels dialog and finishes the Activity
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,getText(android.R.string.cancel), 
				new DialogInterface.OnClickListener(){
					// cancel() fires the OnCancelListener, which already calls finish(), so this
					// call repeats the same request.
					public void onClick(DialogInterface dialog,int which) {
						dialog.cancel();
						finish();
					}
				});
		//OK Button clears notifications, cancels dialog and finishes the Activity
		dialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.clear), 
				new DialogInterface.OnClickListener() {
					// clearAll on TemporaryStorage is called before the dialog is cancelled and
					// the activity finishes.
					public void onClick(DialogInterface dialog, int which) {
						((TemporaryStorage) getApplicationContext()).clearAll();
						dialog.cancel();
						finish();
					}
				});
		
		//current time
		Time t = new Time();
		// hour runs from 0 to 23 and minute from 0 to 59, both taken for the current moment in the
		// default time zone.
		t.setToNow();
		int hour=t.hour;
		int minute=t.minute;
		String minuteString=Integer.toString(minute);
		//current date
	    Calendar cal = Calendar.getInstance();
	    // The pattern gives an abbreviated weekday, the full month name and the day of month,
	    // named in the default locale.
	    SimpleDateFormat sdf2 = new SimpleDateFormat("EEE, MMMM d");
	    String strDate = sdf2.format(cal.getTime());
	    String dateLocale;
	    //Chinese and Japanese get an extra suffix after the date
	    if (Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())
				|| Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())){	    	
	    	// The sup and small tags make the date smaller and raised next to the time in the
	    	// title.
	    	dateLocale="<sup><small><small>"+strDate+getString(R.string.current_date)+"</small></small></sup>";
	    }
	    else dateLocale="<sup><small><small>"+strDate+"</small></small></sup>";
	    
		// Pads single-digit minutes, so a minute of 5 becomes 05.
		if (minute<10) minuteString="0"+minuteString;
		// Converts to a 12-hour clock with no AM or PM marker: 14:05 shows as 2:05, 12:30 stays
		// 12:30, and 0:30 becomes 12:30 through the next check.
		if (hour>12) hour=hour-12;
		//12-hour clock shows midnight as 12
		if (hour==0) hour=12;
		// Html.fromHtml turns the markup into a styled Spanned, so the title reads as, for
		// example, 2:05 followed by the smaller, raised date.
		Spanned title=Html.fromHtml(hour+":"+minuteString+" "+dateLocale);

		//set the title to the date and time
		dialog.setTitle(title);
				
		//register the battery changed receiver to get battery information
		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	//broadcast receiver to receive battery information
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
		// Runs first right after registration, because ACTION_BATTERY_CHANGED is a sticky
		// broadcast, and then on each battery change while registered; every run resets the icon
		// and calls show() again.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCharging=false;
			//if it's the ACTION_BATTERY_CHANGED Intent
			if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
				//get the battery values				
				batteryValue = intent.getIntExtra("level", 0);
							
				// EXTRA_STATUS defaults to -1 when absent, which matches neither charging status,
				// so the non-charging icon set is used.
				int plugged = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				
				//get the battery status
				if (plugged==BatteryManager.BATTERY_STATUS_CHARGING
						|| plugged==BatteryManager.BATTERY_STATUS_FULL)
					isCharging=true;
				
				//set the suitable icon for the popup
				if (isCharging){
					// The level is compared as is, with no scaling, against thresholds checked
					// from highest to lowest, and the first match wins: 90 picks the 85 icon, 20
					// fails the >20 test and picks the 15 icon, and 0, or a missing extra, picks
					// the empty icon.
					if (batteryValue>95)				
						dialog.setIcon(R.drawable.ic_qs_battery_charge_100);						
					else if (batteryValue>85)				
						dialog.setIcon(R.drawable.ic_qs_battery_charge_85);
					else if (batteryValue>71)				
						dialog.setIcon(R.drawable.ic_qs_battery_charge_71);
					else if (batteryValue>57)				
						dialog.setIcon(R.drawable.ic_qs_battery_charge_57);
					else if (batteryValue>43)				
						dialog.setIcon(R.drawable.ic_qs_battery_charge_43);
					else if (batteryValue>20)				
						dialog.setIcon(R.drawable.ic_qs_battery_charge_28);
					else if (batteryValue>5)				
						dialog.setIcon(R.drawable.ic_qs_battery_charge_15);
					else
						dialog.setIcon(R.drawable.ic_qs_battery_charge_0);
				}				
				else {
					// Uses the same thresholds as the charging branch, so the same level maps to
					// the same step, with the non-charging icon set.
					if (batteryValue>95)				
						dialog.setIcon(R.drawable.ic_qs_battery_100);						
					else if (batteryValue>85)				
						dialog.setIcon(R.drawable.ic_qs_battery_85);
					else if (batteryValue>71)				
						dialog.setIcon(R.drawable.ic_qs_battery_71);
					else if (batteryValue>57)				
						dialog.setIcon(R.drawable.ic_qs_battery_57);
					else if (batteryValue>43)				
						dialog.setIcon(R.drawable.ic_qs_battery_43);
					else if (batteryValue>20)				
						dialog.setIcon(R.drawable.ic_qs_battery_28);
					else if (batteryValue>5)				
						dialog.setIcon(R.drawable.ic_qs_battery_15);
					else
						dialog.setIcon(R.drawable.ic_qs_battery_0);
				}
				//show the popup window
				dialog.show();				
			}     
		}				
    };
    
    /**
     * Inflates slot 1's RemoteViews with no parent, adds a divider and then the row, and returns
     * false when a row was added, or the incoming flag unchanged when the slot is empty; addView2
     * to addView10 repeat these steps with their own fields and clear calls.
     */
    private boolean addView1(boolean noNotification,View dividerView,LinearLayout layout) {
		if (remViews!=null){
			// apply inflates a new View hierarchy on each call, so a rebuilt popup never reuses
			// rows from an earlier dialog.
			nView = remViews.apply(this, null);
			nView.setOnClickListener(new View.OnClickListener() {				
				// The click clears this slot through TemporaryStorage, finishes the activity, then
				// fires the notification's contentIntent; a null contentIntent or a cancelled
				// PendingIntent ends in the catch and is only logged.
				public void onClick(View v) {
					((TemporaryStorage) getApplicationContext()).clearFirst();
					finish();
					try {
						notif.contentIntent.send();
					} catch (Exception e) {			
						e.printStackTrace();
					}	
				}
			});
			//divider view before notification
			layout.addView(dividerView);
			layout.addView(nView);		
			noNotification=false;
		}
		return noNotification;
	}
    
    /**
     * Its row comes first when s is 2 and last when s is 1, and a click calls clearSecond.
     */
    private boolean addView2(boolean noNotification,View dividerView2,LinearLayout layout) {
		if (remViews2!=null){
		    nView2 = remViews2.apply(this, null);
		    nView2.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					((TemporaryStorage) getApplicationContext()).clearSecond();
					finish();
					try {
						notif2.contentIntent.send();
					} catch (Exception e) {			
						e.printStackTrace();
					}
				}
			});
			layout.addView(dividerView2);
			layout.addView(nView2);
			noNotification=false;
		}
		return noNotification;
    }
    
    /**
     * Its row comes first when s is 3 and is the last row when s is 4, and a click calls
     * clearThird.
     */
    private boolean addView3(boolean noNotification, View dividerView3,LinearLayout layout) {
		if (remViews3!=null){
		    nView3 = remViews3.apply(this, null);
		    nView3.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					((TemporaryStorage) getApplicationContext()).clearThird();
					finish();
					try {
						notif3.contentIntent.send();
					} catch (Exception e) {			
						e.printStackTrace();
					}
				}
			});
			layout.addView(dividerView3);
			layout.addView(nView3);
			noNotification=false;
		}
		return noNotification;
    }
    
    private boolean addView4(boolean noNotification, View dividerView4,LinearLayout layout) {
		if (remViews4!=null){
		    nView4 = remViews4.apply(this, null);
		    nView4.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					((TemporaryStorage) getApplicationContext()).clearFourth();
					finish();
					try {
						notif4.contentIntent.send();
					} catch (Exception e) {			
						e.printStackTrace();
					}	
				}
			});
			layout.addView(dividerView4);
			layout.addView(nView4);
			noNotification=false;
		}
		return noNotification;
    }
    
    private boolean addView5(boolean noNotification,View dividerView5,LinearLayout layout) {
		if (remViews5!=null){
		    nView5 = remViews5.apply(this, null);
		    nView5.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					((TemporaryStorage) getApplicationContext()).clearFifth();
					finish();
					try {
						notif5.contentIntent.send();
					} catch (Exception e) {			
						e.printStackTrace();
					}	
				}
			});
			layout.addView(dividerView5);
			layout.addView(nView5);
			noNotification=false;
		}
		return noNotification;
    }
    
    private boolean addView6(boolean noNotification, View dividerView6,LinearLayout layout) {
		if (remViews6!=null){
		    nView6 = remViews6.apply(this, null);
		    nView6.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					((TemporaryStorage) getApplicationContext()).clearSixth();
					finish();
					try {
						notif6.contentIntent.send();
					} catch (Exception e) {			
						e.printStackTrace();
					}
				}
			});
			layout.addView(dividerView6);
			layout.addView(nView6);
			noNotification=false;
		}
		return noNotification;
    }
    
    private boolean addView7(boolean noNotification,View dividerView7,LinearLayout layout) {
		if (remViews7!=null){
		    nView7 = remViews7.apply(this, null);
		    nView7.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					((TemporaryStorage) getApplicationContext()).clearSeventh();
					finish();
					try {
						notif7.contentIntent.send();
					} catch (Exception e) {			
						e.printStackTrace();
					}
				}
			});
			layout.addView(dividerView7);
			layout.addView(nView7);
			noNotification=false;
		}
		return noNotification;
    }
    
    private boolean addView8(boolean noNotification,View dividerView8,LinearLayout layout) {
		if (remViews8!=null){
		    nView8 = remViews8.apply(this, null);
		    nView8.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					((TemporaryStorage) getApplicationContext()).clearEighth();
					finish();
					try {
						notif8.contentIntent.send();
					} catch (Exception e) {			
						e.printStackTrace();
					}
				}
			});
			layout.addView(dividerView8);
			layout.addView(nView8);
			noNotification=false;
		}
		return noNotification;
    }
    
    private boolean addView9(boolean noNotification,View dividerView9,LinearLayout layout) {
		if (remViews9!=null){
		    nView9 = remViews9.apply(this, null);
		    nView9.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					((TemporaryStorage) getApplicationContext()).clearNinth();
					finish();
					try {
						notif9.contentIntent.send();
					} catch (Exception e) {			
						e.printStackTrace();
					}
				}
			});
			layout.addView(dividerView9);
			layout.addView(nView9);
			noNotification=false;
		}
		return noNotification;
    }
    
    /**
     * Its row comes first when s is 10 and second when s is 1, right after slot 1's row, and a
     * click calls clearTenth.
     */
    private boolean addView10(boolean noNotification, View dividerView10,LinearLayout layout) {
		if (remViews10!=null){
		    nView10 = remViews10.apply(this, null);
		    nView10.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					((TemporaryStorage) getApplicationContext()).clearTenth();
					finish();
					try {
						notif10.contentIntent.send();
					} catch (Exception e) {			
						e.printStackTrace();
					}	
				}
			});
			layout.addView(dividerView10);
			layout.addView(nView10);
			noNotification=false;
		}
		return noNotification;
    }
		
	/**
	 * Dismissing here keeps the dialog window from outliving the activity, which onStop finishes
	 * right after; onResume always builds a new dialog anyway.
	 */
	@Override
    protected void onPause() {
		super.onPause();
		if (dialog!=null) dialog.dismiss();
    }

	/**
	 * Intent does not override equals, so this compares object identity; a newly delivered intent
	 * is normally a different object, so the activity finishes and starts again with it, which
	 * makes onCreate read screenWasOff afresh.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// allows to restart activity if again called and active
		if ( ! getIntent().equals(intent)) {
			finish();
			startActivity(intent);
		}
		else super.onNewIntent(intent);
	}
}
