/*
 * Holds in-memory state for the running app process as its Application subclass. onCreate
 * publishes the instance and the application context in static fields, so static helpers such as
 * makeToastMsg, getThickness and getContext work without a context argument. Nine numbered slots
 * pair a Parcelable with a package name for gesture numbers 1 to 9. The other state is a single
 * Parcelable, a timeout, an access flag and a screen-off flag. Nothing is written to storage, so
 * all values are lost when the process ends, and the static helpers need onCreate to have run
 * first.
 */
package com.lornevia.aiogestures;

import android.app.Application;
import android.content.Context;
import android.os.Parcelable;
import android.widget.Toast;

public class TemporaryStorage extends Application {

	/**
	 * Static, unlike the nine numbered slots, so it is shared across every instance of the class
	 * rather than held per object.
	 */
	private static Parcelable storedP;
	private Parcelable parcelable1 ;
	private Parcelable parcelable2 ;
	private Parcelable parcelable3 ;
	private Parcelable parcelable4;
	private Parcelable parcelable5 ;
	private Parcelable parcelable6 ;
	private Parcelable parcelable7 ;
	private Parcelable parcelable8 ;
	private Parcelable parcelable9 ;
	private static long timeout;
	
	private static boolean access;
	private static boolean screenWasOff;
	private int currentNumber;
	private static Toast mAppToast;
	private static Context mAppContext;
	private static Context mContext;
	
	private String packageName1 ;
	private String packageName2 ;
	private String packageName3 ;
	private String packageName4;
	private String packageName5;
	private String packageName6;
	private String packageName7;
	private String packageName8;
	private String packageName9;
	
	/**
	 * Returns null until onCreate has stored the instance.
	 */
	public static Context getContext(){
	    return mContext;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Each process starts with access denied and the screen treated as having been off.
		access = false;
		screenWasOff = true;
		mContext = this;
		mAppContext = getApplicationContext();
	}
		
	/**
	 * The three storeStuff overloads are chosen by argument type: a Parcelable sets storedP, a
	 * long sets the timeout, and a boolean sets the screen-off flag. An int argument widens to the
	 * long overload.
	 */
	public void storeStuff(Parcelable parc) {
		storedP = parc;
	}
	
	public void storeStuff(long time) {
		timeout = time;
	}

	public void storeStuff(boolean screenOff) {
		screenWasOff = screenOff;
	}
	
	public Parcelable getParcelable() {
		return storedP;
	}
	
	public void setNumber(int number){
		currentNumber =number;
	}
	
	public int getNumber(){
		return currentNumber;
	}
	
	public long getTimeout() {
		return timeout;
	}
	
	public void accessGranted(boolean granted){
		access=granted;
	}
	
	public boolean hasAccess(){
		return access;
	}
	
	public boolean wasScreenOff(){
		return screenWasOff;
	}
		
	public static int getThickness(){
	// getDimension returns pixels as a float, and the cast drops the fraction, so 12.75 becomes
	// 12. Calling this before onCreate sets mContext throws a NullPointerException.
	return (int) mContext.getResources().getDimension(R.dimen.DEFAULT_EDGES_THICKNESS);
	}
	
	public Parcelable getStoredParcelable(int gestureNumber){	
	Parcelable value = null;
    // Numbers outside 1..9, including 0 and negatives, fall to the default and return slot 1.
    switch(gestureNumber){
    case 1:value = parcelable1; break;
    case 2: value = parcelable2; break;
    case 3: value= parcelable3; break;
    case 4: value= parcelable4; break;
    case 5: value= parcelable5; break;
    case 6: value = parcelable6; break;
    case 7: value = parcelable7; break;
    case 8: value = parcelable8; break;
    case 9: value = parcelable9; break;
    default:value = parcelable1; break;
    }
    return value;
	}
	
	public String getPackageName(int position){
		String value = null;
		 // Like getStoredParcelable, a position outside 1..9 returns the package name of slot 1.
		 switch(position){
		 case 1:value = packageName1; break;
		 case 2: value = packageName2; break;
		 case 3: value= packageName3; break;
		 case 4: value= packageName4; break;
		 case 5: value= packageName5; break;
		 case 6: value= packageName6; break;
		 case 7: value= packageName7; break;
		 case 8: value= packageName8; break;
		 case 9: value= packageName9; break;
		 default:value =packageName1; break;
		 }
		 return value;
	}
	
	public void storeParcelable(Parcelable parc, int gestureNumber , String packageName) {
		// Sets both the Parcelable and the package name of one slot. Numbers outside 1..9 match no
		// case and change nothing.
		switch(gestureNumber){
		case 1:parcelable1 = parc;packageName1 = packageName; break;
		case 2: parcelable2 = parc;packageName2 = packageName; break;
		case 3: parcelable3= parc;packageName3 = packageName; break;
		case 4: parcelable4= parc;packageName4 = packageName; break;
		case 5: parcelable5= parc;packageName5 = packageName; break;
		case 6: parcelable6= parc;packageName6 = packageName; break;
		case 7: parcelable7= parc;packageName7 = packageName; break;
		case 8: parcelable8= parc;packageName8 = packageName; break;
		case 9: parcelable9= parc;packageName9 = packageName; break;
		}
	}
	
	/**
	 * Only the Parcelables are set to null. The nine package names keep their values, so
	 * getPackageName still returns them afterwards.
	 */
	public void  clearAll(){
		parcelable1 = null;
		parcelable2 = null;
		parcelable3 = null;
		parcelable4 = null;
		parcelable5 = null;
		parcelable6 = null;
		parcelable7 = null;
		parcelable8 = null;
		parcelable9 = null;
	}
	
	public void clearParcelable(int gestureNumber){
		// Clears only the Parcelable of that slot and leaves its package name in place. Numbers
		// outside 1..9 are ignored.
		switch(gestureNumber){
		case 1:parcelable1 = null; break;
		case 2:parcelable2 = null;  break;
		case 3: parcelable3= null; break;
		case 4: parcelable4= null; break;
		case 5: parcelable5= null; break;
		case 6: parcelable6= null; break;
		case 7: parcelable7= null; break;
		case 8: parcelable8= null; break;
		case 9: parcelable9= null; break;
		}
	}
	
	/**
	 * One Toast is reused. The first call creates and shows it. Later calls set new text, cancel
	 * the toast on screen and show it again, so a new message replaces the one showing.
	 */
	public static void makeToastMsg(String msg){
		if(mAppToast==null){
			mAppToast = Toast.makeText(mAppContext, msg, Toast.LENGTH_SHORT);
			mAppToast.show();
		}
		else{
		mAppToast.setText(msg);
		mAppToast.cancel();
		mAppToast.show();
		}
	}
	
	public static Context getAppContext(){
		return mAppContext;
	}
	
}
