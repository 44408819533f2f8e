/*
 * Singleton that hides or restores the system navigation bar through root commands. showSystembar
 * lazily builds a shared window manager, handler, views and layout params. It then pins
 * orientation with a temporary zero-width window and kills the SystemUI process. When hiding, it
 * also attaches a full-height overlay whose layout changes decide when the restore step runs. A
 * background thread then waits briefly for a non-secure keyguard and unlocks it. initialize must
 * run first, and the first showSystembar call must come from a thread with a Looper, because the
 * Handler created there binds to that thread.
 */
package be.mirenia.hidebar;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.stericson.RootTools.RootTools;

import java.util.List;

/**
 * The single enum constant gives one process-wide instance, so every field below is state shared
 * between successive toggle requests.
 */
public enum Device {
    
    /** Instance */
    INSTANCE;

    private static final String                 TAG             = "Device";
    private WindowManager                       mWM;
    private View                                mInput;
    private Handler                             mHandler;
    private SharedPreferences                   prefs;
    private WindowManager.LayoutParams          mlLayoutParams;
    private WindowManager.LayoutParams          fixedLayoutParams;
    private View                                fixedInput;
    private KeyguardManager                     keyguardManager;
    /**
     * Set once the overlay has been laid out at full display height. A later shorter layout
     * schedules the restore step only while this is set, and the restore step clears it.
     */
    private boolean                             shouldRestore   ;
    private Context                             mAppContext;
    /**
     * Starts true, so the first toggle hides the bar. It is updated only after the kill and
     * scheduling steps in hideNavBarOnly have run.
     */
    private boolean                             mNavbarVisible  = true;

    /**
     * Gets instance of Device
     *
     */
    public static Device getInstance() {
        return INSTANCE;
    }
    
    /**
     * Initialize the Device singleton.
     * 
     */
    public void initialize(Context appContext) {
        // Every later step uses this context; calling showSystembar before this leaves it null.
        INSTANCE.mAppContext = appContext;
    }
    
    /**
     * Is the navigation bar visible?
     */
    public boolean isNavBarVisible() {
        return mNavbarVisible;
    }

    public boolean isSystembarVisible() {
        return isNavBarVisible();
    }
    
    /**
     * Lazy setup must come first because hideNavBarOnly relies on the handler, window manager and
     * layout params it creates.
     */
    public void showSystembar (boolean makeVisible) {
        iniVaribles();
        hideNavBarOnly(makeVisible);
    }

    private void hideNavBarOnly(boolean makeVisible) {
        forceOrientation();
        if (makeVisible) {
            hideBarMethod(mAppContext);
        } else {
            // The overlay is added through the handler, so it attaches on the handler's thread
            // after this call returns, while the kill below runs at once.
            mHandler.post(viewRunnable);
            hideBarMethod(mAppContext);
            RootContext.hideStock(mAppContext, true);
        }
        
        // state of bar
        mNavbarVisible = makeVisible;
    }

    private void hideBarMethod(Context context) {
        killNavBar(context);
        // Keyguard polling can sleep for about five seconds, so it runs off the calling thread.
        Thread thread = new Thread(dismissKeyguard);
        thread.start();
    }

    private void killNavBar(Context context) {
        boolean busyboxInstalled = RootTools.isBusyboxAvailable(); 
        // With busybox the process is killed by name. Otherwise the SystemUI service's pid is
        // looked up, and a result of -1 means no command is sent.
        if(busyboxInstalled) {
            RootContext.commandCapture (context, "busybox killall com.android.systemui");
        } else {
            int processId = getPid(mAppContext);
            if(processId > 0)   
                RootContext.commandCapture(context, "kill " + processId);
        }
    }
    
    /**
     * Each field is created only when null, so repeated toggles reuse them. mInput is nulled by
     * the restore step and rebuilt here on the next call.
     */
    private void iniVaribles() {
        if(prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        }
        if(mHandler == null) {
            mHandler = new Handler();
        }
        if(mInput == null) {
            mInput = new View(mAppContext);
        }
        if (mWM == null) {
            mWM = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
        }
        if (fixedLayoutParams == null) {
            fixedLayoutParams = new WindowManager.LayoutParams();
            // Zero-width, full-height window with a locked orientation; forceOrientation adds it
            // to hold the current rotation while SystemUI restarts.
            fixedLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            fixedLayoutParams.gravity = Gravity.START; 
            fixedLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            fixedLayoutParams.width = 0;
            fixedLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            fixedLayoutParams.format = PixelFormat.TRANSPARENT;
            fixedLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }
        if (mlLayoutParams == null) {
            mlLayoutParams = new WindowManager.LayoutParams();
            // Overlay params for mInput. The full height lets restoreDetector compare its measured
            // height with the display height.
            mlLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            mlLayoutParams.gravity = Gravity.START; 
            mlLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mlLayoutParams.width = 0;
            mlLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            mlLayoutParams.format = PixelFormat.TRANSPARENT;
        }
    }
    
    private void forceOrientation() {
        // Only one pinning window exists at a time; a call while one is attached adds nothing. The
        // window is removed after 10 seconds, or 3 seconds after a keyguard unlock reschedules the
        // removal.
        if (fixedInput == null) {
            fixedInput = new View(mAppContext);
            mWM.addView(fixedInput, fixedLayoutParams);
            mHandler.removeCallbacks(removeViewRunnable);
            mHandler.postDelayed(removeViewRunnable, 10000);
        }
    }
    
    private void restoreDetector(View view) {
        // Example: on a display 1920 pixels high, an overlay laid out at 1920 sets shouldRestore.
        // A later layout at 1776 then schedules the restore step 100 ms out, and further layouts
        // in that window keep pushing it back.
        int disHeight = mAppContext.getResources().getDisplayMetrics().heightPixels;
        if (view != null && disHeight <= view.getHeight()) {
            shouldRestore = true;
        } else {
            if (shouldRestore) {
                mHandler.removeCallbacks(doWhenRestoreRunnable);
                mHandler.postDelayed(doWhenRestoreRunnable, 100);
            }
        }
    }
    
    /**
     * Removes the overlay and, if the bar is meant to stay hidden, calls hideStock with false. It
     * runs either from the layout check or from the 10-second fallback set in viewRunnable.
     */
    private Runnable doWhenRestoreRunnable = new Runnable() {

        @Override
        public void run() {
            shouldRestore = false;
            if (mInput != null) {
                mWM.removeView(mInput);
                mInput = null;
            }
            if (!mNavbarVisible) {
                RootContext.hideStock(mAppContext, false);
            }
        }
    };
    
    private Runnable viewRunnable = new Runnable() { // adds the layout detector and schedules restoring the bar

        @Override
        public void run() {
            mHandler.removeCallbacks(doWhenRestoreRunnable);
            // Fallback: the restore step still runs after 10 seconds even if no qualifying layout
            // change is seen.
            mHandler.postDelayed(doWhenRestoreRunnable, 10000);
            mWM.addView(mInput, mlLayoutParams);
            final ViewTreeObserver vto = mInput.getViewTreeObserver();
            // The listener is tied to this view instance, so each layout pass of the overlay
            // re-checks its height.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    restoreDetector(mInput);
                }
            });
        }
    };
    
    private Runnable removeViewRunnable = new Runnable() {
        @Override
        public void run() {
            if (fixedInput != null) {
                    mWM.removeView(fixedInput);
                    fixedInput = null;
            }
        }
    };
    
    private Runnable dismissKeyguard = new Runnable() {
        
        @SuppressLint("NewApi")
        @Override
        public void run() {
            if (keyguardManager == null) {
                keyguardManager = (KeyguardManager) mAppContext.getSystemService(Context.KEYGUARD_SERVICE);
            }
            // Secure keyguards are left alone. For other keyguards, the loop polls
            // isKeyguardLocked up to 100 times, 50 ms apart (about 5 seconds), and unlocks on the
            // first locked result.
            if (keyguardManager.isKeyguardSecure()) {//not work for secure lock
                return;
            } else {
                boolean locked = false;
                for (int i = 100; i > 0; --i) {
                    locked = keyguardManager.isKeyguardLocked();
                    if (locked) {
                        RootContext.unlock(mAppContext);
                        // After an unlock, the orientation window's removal is moved up to 3
                        // seconds, replacing the 10-second timer.
                        mHandler.removeCallbacks(removeViewRunnable);
                        mHandler.postDelayed(removeViewRunnable, 3000);
                        return;
                    } else {
                        Common.sleepThread(50);
                    }
                }
            }
        }
    };
    
    private int getPid(Context context) {
        ActivityManager actmanager = (ActivityManager) context.getSystemService (Context.ACTIVITY_SERVICE);
        if(actmanager != null) {
            // 9999 caps the number of services returned. The match is on the full class name, so
            // the pid of the first SystemUIService entry is returned.
            List<ActivityManager.RunningServiceInfo> services = actmanager.getRunningServices(9999);
            if(services != null) {
                for (ActivityManager.RunningServiceInfo info : services) {
                    // this name include package name (that is a unique name)
                    String classFullName = info.service.getClassName();
                    if ("com.android.systemui.SystemUIService".equals(classFullName)) {
                        return info.pid;
                    }
                }
            }
        }
        return -1; // service is not running
    }
}
