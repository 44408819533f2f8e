package com.lornevia.aiogestures;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Application that keeps its context in a static field for callers without their own context.
 */
public class AppContext extends Application {

	/**
	 * Set in onCreate; getAppContext returns null before then.
	 */
	private static Context mAppContext;

	private static final int MSG_SHOW_TOAST = 1;
	private static final int MSG_LONG_TOAST = 2;
	private static Toast mAppToast;

	/**
	 * Notifications kept for the status-bar popup in slots 1 to 9 (0 is unused), in memory only.
	 */
	private final Parcelable[] stored = new Parcelable[10];
	private int number;

	// Allow Toast to be used from other threads, that is by putting messages in 
	//	the message queue of the thread the Handler was created on, which then
	//	shows the Toast when it handles the message.
	private static Handler messageHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
			String text;
			// Each new toast cancels the previous one, so only the latest text shows.
			if (msg.what == MSG_SHOW_TOAST) {
				text = (String) msg.obj;
				if (mAppToast != null)
					mAppToast.cancel();
				// Relies on onCreate having set mAppContext before any message is handled.
				mAppToast = Toast.makeText(mAppContext, text, Toast.LENGTH_SHORT);
				mAppToast.show();
			} else if (msg.what == MSG_LONG_TOAST) {
				text = (String) msg.obj;
				if (mAppToast != null)
					mAppToast.cancel();
				mAppToast = Toast.makeText(mAppContext, text, Toast.LENGTH_LONG);
				mAppToast.show();
			}
	    }
	};

	public static void makeToast(final String text) {
		Message msg = new Message();
		msg.what = MSG_SHOW_TOAST;
		msg.obj = text;
		messageHandler.sendMessage(msg);
	}

	public static void makeToast(final String text, final boolean longToast) {
		Message msg = new Message();
		msg.what = longToast ? MSG_LONG_TOAST : MSG_SHOW_TOAST;
		msg.obj = text;
		messageHandler.sendMessage(msg);
	}

	public Parcelable getStoredParcelable(int slot) {
		return stored[slot];
	}

	/**
	 * The slot stored last; the popup lists the slots downwards from it.
	 */
	public int getNumber() {
		return number;
	}

	public void clearAll() {
		Arrays.fill(stored, null);
	}

	public void clearParcelable(int slot) {
		stored[slot] = null;
	}

	public static Context getAppContext() {
		return mAppContext;
	}

	@Override	
	public void onCreate(){
		super.onCreate();
		mAppContext = getApplicationContext();
	}

}
