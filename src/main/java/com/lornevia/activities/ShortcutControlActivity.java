/*
 * Turns a shortcut intent into a gesture action and closes at once, showing a toast instead when
 * the service is not enabled. The EXTRA_KEY_EVENT string becomes a key such as "isShortcut_BACK",
 * which the ActionRunnable is set up with. MENU, BACK and SCROLL, and POWER when there is neither
 * a root shell nor an accessibility service, are run later rather than at once. KILL asks
 * TaskarouService for its boost dialog, and SCREENSHOT without a root shell opens the capture
 * activity. Any other key posts the runnable straight away.
 */
package com.lornevia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.powermenu.ScreenCaptureImageActivity;
import com.home.taskarou.service.NotificationEvents;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.trigger.ActionRunnable;
import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;

public class ShortcutControlActivity extends Activity {

    private static final String TAG = "ShortcutControlActivity";

	/**
	 * Both fields stay null when the service is not enabled, because onHandleIntent is never
	 * reached in that case.
	 */
	private Handler mHandler;
	private ActionRunnable actionRunnable;
	
	@Override
    public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
    	if (!Common.serviceEnabled(this)) {
    		AppContext.makeToast(getString(R.string.service_not_enabled_));
    	} else {
    		mHandler = new Handler();
			actionRunnable = new ActionRunnable(this);
			onHandleIntent(getIntent());
    	}
    	// Called on every path, so any deferred action runs after this activity has begun to
    	// close.
    	finish();
    }
	
	private void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		if (bundle.containsKey(Intent.EXTRA_KEY_EVENT)) {

			final String key = "isShortcut_" + bundle.getString(Intent.EXTRA_KEY_EVENT);
			// Set up before the branches, so every path that later posts the runnable runs this
			// key.
			actionRunnable.setData(key, false, 0);
			
			final boolean waitAndPerformAction = key.equals("isShortcut_POWER") && !RootContext.isRootShellRunning()
					&& !Common.isAccessibilityServiceEnabled();
			
			
			if (key.equals("isShortcut_MENU") || key.equals("isShortcut_BACK") || key.equals("isShortcut_SCROLL") || waitAndPerformAction) {
				
			    // The POWER case needs the accessibility service to be off, so it always takes the
			    // 500 ms postDelayed branch.
			    if (Common.isAccessibilityServiceEnabled())
			    	new Thread(new Runnable() {
			    		@Override
			    		public void run() {
			    			delayedLoop();
			    		}
			    	}).start();
			    else
			    	mHandler.postDelayed(actionRunnable, 500);
				
			} else if (key.equals("isShortcut_KILL")) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Intent serviceIntent = new Intent(getBaseContext(), TaskarouService.class);
						serviceIntent.setAction("boostDialog");
						getBaseContext().startService(serviceIntent);
					}
				}).start();
			} else if (key.equals("isShortcut_SCREENSHOT") && !RootContext.isRootShellRunning()) {
				// Without a root shell the screenshot is taken by the capture activity
				startActivity(new Intent(this, ScreenCaptureImageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				
			} else {
				mHandler.post(actionRunnable);
			}
				
		}
	}
	
    /*
     * Polls up to a fixed number of times, sleeping between checks, until this
     * 	app is no longer the current package; then posts the action at once.
     */
    private void delayedLoop() {
    	
    	// Max iterations count:
    	int max = 20;
    	
    	// Wake-up interval in ms:
    	int wakeUp = 100;
    	
    	// The loop:
    	int k = 0;
    	// With 20 tries at 100 ms each, this waits at most about 2 seconds. If this app is still
    	// the current package after the 20th check, nothing is posted.
    	while (k < max) {
    		
    		Common.sleepThread(wakeUp);
    		
			if (NotificationEvents.getCurrentPackage().equals(getPackageName())) {
				k++;
				continue;
			} else {
				// The handler and runnable are recreated here in case the fields are null.
				if (mHandler == null)
					mHandler = new Handler();
				if (actionRunnable == null)
					actionRunnable = new ActionRunnable(this);
				mHandler.post(actionRunnable);
				break;
			}
    	
    	}

    }

}
