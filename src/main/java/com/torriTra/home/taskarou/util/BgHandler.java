/*
 * Base Handler that processes messages on the looper passed to its constructor and holds its
 * activity only through a weak reference, so queued work cannot keep a finished activity alive.
 * Subclasses implement handleMessage and post results back through executeOnUiThread.
 */
package com.torriTra.home.taskarou.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.home.taskarou.common.Common;

import java.lang.ref.WeakReference;

public abstract class BgHandler<T extends Activity> extends Handler {

    private static final String TAG = Common.class.getName() + ".BgHandler";

    private final WeakReference<T> mActivityReference;

    public BgHandler(T activity, Looper looper) {
        super(looper);

        mActivityReference = new WeakReference<T>(activity);
    }

    @Override
    public abstract void handleMessage(Message msg);
    
    
    public void destroy() {
    	
    	removeCallbacksAndMessages(null);
    	// Queued work is removed before the looper quits, so nothing pending runs afterwards, and
    	// the handler cannot be used again after this call.
    	getLooper().quit();
    	
    	mActivityReference.clear();
    }

    /**
     * Returns null once the activity has been garbage-collected or destroy has cleared the
     * reference, so callers must check the result.
     */
    protected T getActivity() {
        T activity = mActivityReference.get();
        if (activity == null) {
            return null;
        }
        return activity;
    }

    protected void executeOnUiThread(Runnable r) {
        T activity = getActivity();
        // When the activity is gone, the runnable is dropped and only an error is logged.
        if (activity == null) {
            Log.e(TAG, "Unable to retrieve a valid reference to parent activity.");
            return;
        }
        activity.runOnUiThread(r);
    }

    
}
