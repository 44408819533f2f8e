/*
 * Keeps a zero-sized overlay view in the window manager whose system UI visibility flags request
 * immersive mode, and turns the effect on or off by switching the view between two layout
 * parameter sets. onStartCommand applies the flags; when the blacklist preference is on, it checks
 * the foreground package against Common's blacklist and either holds off or starts a two-second
 * polling timer that stops immersive mode once a blacklisted app comes forward. Key, touch and
 * visibility listeners on the view handle back, search and menu presses and reappearing bars by
 * switching params and posting mStartImmersive, which restarts the service after a delay. A
 * broadcast receiver reschedules restarts on unlock and screen on, pauses polling on screen off,
 * and toggles the foreground app in the user blacklist.
 */
package com.torriTra.home.taskarou.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.torriTra.home.taskarou.Common;
import com.torriTra.home.taskarou.RootContext;
import com.torriTra.home.taskarou.util.Utils;
import com.lornevia.aiogestures.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InlinedApi")
public class ImmersiveService extends Service {

    /**
     * Custom action handled by mReceiver; each broadcast of it toggles the foreground app between
     * the user blacklist and the whitelist.
     */
    private static final String ACTION_BLACKLIST = "com.lornevia.aiogestures.ACTION_BLACKLIST";

    private SharedPreferences prefs;
    /**
     * Static so other code can read it through shouldStartImmersive(); it is set when a
     * blacklisted app held immersive mode back, or one second after mStopImmersive, and cleared on
     * each normal start and in onDestroy.
     */
    private static boolean shouldStartImmersive;
    /**
     * Package last seen in front, recorded by onStartCommand and the timer task so the task only
     * reacts when the foreground app changes.
     */
    private String currentPackage;
    private SharedPreferences.Editor editor;
    /**
     * The single polling timer, null when not polling; it is cancelled and nulled on each start,
     * on screen off, on a blacklist toggle and in onDestroy.
     */
    private Timer timer;
    /**
     * backPressed is set by forBack; it suppresses the visibility listener's restart and enables
     * the touch listener's 500 ms restart. restartTimer records whether polling was active at
     * screen off, so SCREEN_ON can resume it.
     */
    private boolean backPressed, restartTimer;
    /**
     * Static and tracking whether immersive mode is applied, not whether the service object
     * exists; it is cleared while a blacklisted app is in front or after mStopImmersive.
     */
    private static boolean serviceRunning;
    private View mView;
    private ActivityManager am;
    private WindowManager wm;
    private Handler mHandler;
    /**
     * Both sets are zero-sized with the same type and format, and their flag values differ only by
     * 8; the view is switched between them with updateViewLayout rather than being re-added.
     */
    private WindowManager.LayoutParams localLayoutParams, notFocusableParams;

    public static boolean shouldStartImmersive() {
        return shouldStartImmersive;
    }

    @Override
    public IBinder onBind(Intent paramIntent) {
        return null;
    }

    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setVariables();
        registerIntentFilter();
        putNotification();

        Common.updateBlacklist(this);
    }

    @SuppressWarnings("deprecation")
    private void putNotification() {
        // The foreground notification, id 777, is posted only when the blacklist is enabled and
        // TaskarouService reports its trigger visible.
        if (this.prefs.getBoolean("enable_immersive_blacklist", false) && TaskarouService.triggerVisible) {
            startForeground(777, Common.immersiveNotification(this));
        }
    }

    @SuppressLint("NewApi")
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        // Each start resets backPressed and drops any pending delayed restart and polling timer,
        // so repeated starts never stack callbacks or timers.
        serviceRunning = true;
        this.backPressed = false;
        this.mHandler.removeCallbacks(this.mStartImmersive);
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        // A non-null action forces immersive mode even over a blacklisted app; mStartImmersive
        // sends no action, so its restarts still respect the blacklist.
        String forceImmersive = null;
        if (paramIntent != null) forceImmersive = paramIntent.getAction();
        setView();
        if (this.prefs.getBoolean("enable_immersive_blacklist", false)) {
            // Assumes getRunningTasks returns at least one task; get(0) would throw on an empty
            // list.
            String topPackageName = this.am.getRunningTasks(1).get(0).topActivity.getPackageName();
            if (topPackageName != null && Common.getBlacklist().contains(topPackageName)
                    && forceImmersive == null) {
                // Blacklisted app in front: immersive mode is marked pending and reported as not
                // running, and the view keeps the other params.
                shouldStartImmersive = true;
                serviceRunning = false;
                this.wm.updateViewLayout(this.mView, this.notFocusableParams);
            } else {
                blacklistTimer();
                shouldStartImmersive = false;
                serviceRunning = true;
                this.wm.updateViewLayout(this.mView, this.localLayoutParams);
                // The same params are applied again after one second; the null check covers
                // onDestroy having removed the view in the meantime.
                this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mView != null) wm.updateViewLayout(mView, localLayoutParams);
                    }
                }, 1000);
            }
            // Recorded in both branches so the timer task compares against this app and only acts
            // on a later switch.
            this.currentPackage = topPackageName;
        } else {
            shouldStartImmersive = false;
            serviceRunning = true;
            this.wm.updateViewLayout(this.mView, this.localLayoutParams);
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }


    @Override
    public void onDestroy() {
        serviceRunning = false;
        shouldStartImmersive = false;
        this.mHandler.removeCallbacks(this.mStartImmersive);
        // The view is switched to notFocusableParams before removal and then nulled, so delayed
        // runnables that test mView skip it.
        if (this.mView != null && this.wm != null) {
            this.wm.updateViewLayout(this.mView, this.notFocusableParams);
            this.wm.removeView(this.mView);
            this.mView = null;
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that is caught and only logged.
        try {
            unregisterReceiver(this.mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // With the blacklist enabled, ending this service starts TaskarouService with the action
        // "noNotification".
        if (this.prefs.getBoolean("enable_immersive_blacklist", false)) {
            Intent serviceIntent = new Intent(this, TaskarouService.class);
            serviceIntent.setAction("noNotification");
            startService(serviceIntent);
        }
        super.onDestroy();
    }

    private void setVariables() {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.editor = this.prefs.edit();
        this.am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        this.localLayoutParams = new WindowManager.LayoutParams(0, 0, 2007, 262176, 1);
        this.notFocusableParams = new WindowManager.LayoutParams(0, 0, 2007, 262184, 1);
        this.mHandler = new Handler();
        this.wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        this.mView = new View(this);
        this.mView.setOnTouchListener(this.backListener);
        // The only place the view is added; later code just updates its layout, so setVariables
        // must run before anything that uses wm, mView or the params.
        this.wm.addView(this.mView, this.notFocusableParams);
    }

    // Polls the foreground app and leaves immersive mode once a blacklisted app comes to the front.
    private void blacklistTimer() {
        // onStartCommand and the receivers null the field before calling here, so this normally
        // creates a fresh timer.
        if (this.timer == null) this.timer = new Timer();
        // Captured so the task cancels the timer it belongs to, and the posted check clears the
        // field only if no newer timer has replaced it.
        final Timer ownTimer = this.timer;
        this.timer.schedule(new TimerTask() {
                                public void run() {
                                    // Runs on the timer thread every 2000 ms after a 2000 ms
                                    // delay, so view work goes through mHandler. Example: A is
                                    // recorded, the user opens blacklisted B; within about 2 s the
                                    // task sees B differs from A, posts mStopImmersive, cancels
                                    // polling and records B.
                                    String topPackageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
                                    if (!topPackageName.equals(currentPackage)) {
                                        if (Common.getBlacklist().contains(topPackageName)) {
                                            mHandler.post(mStopImmersive);
                                            ownTimer.cancel();
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (timer == ownTimer) timer = null;
                                                }
                                            });
                                        }
                                        // Updated for non-blacklisted switches too, so each
                                        // foreground change is examined once.
                                        currentPackage = topPackageName;
                                    }
                                }
                            }
                , 2000, 2000);
    }

    @SuppressLint({"NewApi"})
    private void setView() {
        // The immersive_statusbar preference defaults to true; the two flag values differ only by
        // 4.
        if (this.prefs.getBoolean("immersive_statusbar", true)) {
            this.mView.setSystemUiVisibility(4610);
        } else {
            mView.setSystemUiVisibility(4614);
        }
        this.mView.setOnKeyListener(this.mKeyListener);
        this.mView.setOnSystemUiVisibilityChangeListener(this.mListener);
    }

    private void registerIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.USER_PRESENT");
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction(ACTION_BLACKLIST);
        registerReceiver(this.mReceiver, intentFilter);
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressWarnings("deprecation")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Unlock replaces any pending restart with one 3 s later.
            if (action.equals("android.intent.action.USER_PRESENT")) {
                mHandler.removeCallbacks(mStartImmersive);
                mHandler.postDelayed(mStartImmersive, 3000);
            } else if (action.equals("android.intent.action.SCREEN_ON")) {
                // On screen on, a restart is scheduled only when not locked; otherwise the later
                // USER_PRESENT broadcast schedules it.
                if (!Common.isLocked(context)) {
                    mHandler.removeCallbacks(mStartImmersive);
                    mHandler.postDelayed(mStartImmersive, 3000);
                }
                // Resumes polling only if screen off stopped a running timer.
                if (restartTimer) {
                    restartTimer = false;
                    blacklistTimer();
                }
            } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                    restartTimer = true;
                } else restartTimer = false;
            } else if (action.equals(ACTION_BLACKLIST)) {
                // CLOSE_SYSTEM_DIALOGS is broadcast first; polling then stops because the user is
                // choosing the app's status directly.
                Intent it = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
                sendBroadcast(it);
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                String topPackageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = null;
                // An unknown package leaves ai null, and the toast falls back to the package name.
                try {
                    ai = pm.getApplicationInfo(topPackageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                String applicationName = ai != null ? pm.getApplicationLabel(ai).toString() : topPackageName;
                // The blacklist check picks the branch, so each broadcast flips the app's state;
                // updateBlacklist then refreshes Common's set for later checks.
                if (Common.getBlacklist().contains(topPackageName)) {
                    removeFromBlacklist(context, topPackageName, applicationName);
                } else {
                    addToBlacklist(context, topPackageName, applicationName);
                }
                Common.updateBlacklist(context);
            }
        }
    };

    private Runnable backRunnable = new Runnable() {
        public void run() {
            // Records the foreground app in the auto blacklist if flags still request immersive
            // mode, then sends back through the accessibility service or, failing that, the root
            // shell; with neither, nothing is sent.
            addToAutoBlacklist(getBaseContext());
            if (Common.isAccessibilityServiceEnabled()) Utils.execBackButton(getBaseContext());
            else if (RootContext.isRootShellRunning()) {
                RootContext.keycodeCommand(getBaseContext(), KeyEvent.KEYCODE_BACK);
            }
        }
    };

    private Runnable mStartImmersive = new Runnable() {
        public void run() {
            // Starting the service again reruns onStartCommand, which reapplies the flags and the
            // blacklist check; the intent has no action, so a blacklisted app still blocks it.
            Intent i = new Intent(getBaseContext(), ImmersiveService.class);
            startService(i);
        }
    };

    private Runnable mStopImmersive = new Runnable() {
        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        public void run() {
            // Marks immersive mode off and switches the view's params; a one-shot timer then sets
            // shouldStartImmersive after 1 s if the blacklist is still enabled.
            serviceRunning = false;
            if (ImmersiveService.this.mView != null && ImmersiveService.this.wm != null)
                ImmersiveService.this.wm.updateViewLayout(ImmersiveService.this.mView, ImmersiveService.this.notFocusableParams);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (prefs.getBoolean("enable_immersive_blacklist", false))
                        shouldStartImmersive = true;
                }
            }, 1000);
        }
    };

    private View.OnTouchListener backListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // A touch after back shortens the restart to 500 ms, replacing the 6 s one scheduled
            // by forBack.
            if (backPressed) {
                mHandler.removeCallbacks(mStartImmersive);
                mHandler.postDelayed(mStartImmersive, 500);
            }
            return false;
        }
    };

    private View.OnKeyListener mKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                downAction(v.getContext(), keyCode);
            return false;
        }
    };

    @SuppressLint({"NewApi"})
    private View.OnSystemUiVisibilityChangeListener mListener = new View.OnSystemUiVisibilityChangeListener() {
        public void onSystemUiVisibilityChange(int paramVisibility) {
            // Reported flags of 0 or 1 that were not caused by a back press schedule a restart 5 s
            // later, replacing any pending one.
            if ((paramVisibility == 0 || paramVisibility == 1) && !backPressed) {
                wm.updateViewLayout(mView, notFocusableParams);
                mHandler.removeCallbacks(mStartImmersive);
                mHandler.postDelayed(mStartImmersive, 5000);
            }
        }
    };

    @SuppressWarnings("deprecation")
    private void addToBlacklist(Context context, String topPackageName, String applicationName) {
        // The read sets are copied into new HashSets before being written, since sets from
        // getStringSet must not be modified; commit writes synchronously. The app leaves the
        // whitelist and joins blacklist_user.
        Set tempSet = this.prefs.getStringSet("whitelist_for_immersive", new HashSet<String>());
        List uList = new ArrayList(tempSet);
        uList.remove(topPackageName);
        this.editor.putStringSet("whitelist_for_immersive",
                new HashSet<String>(uList)).commit();
        Set tempSet2 = this.prefs.getStringSet("blacklist_user",
                new HashSet<String>());
        List uList2 = new ArrayList(tempSet2);
        uList2.add(topPackageName);
        this.editor.putStringSet("blacklist_user",
                new HashSet<String>(uList2)).commit();

        // Immersive mode is stopped 500 ms after the app is blacklisted.
        this.mHandler.postDelayed(this.mStopImmersive, 500);
        String mString = applicationName + " " + getString(R.string.has_been_added_to_the_blacklist_);
        Toast.makeText(context, mString, Toast.LENGTH_LONG).show();
    }

    @SuppressWarnings("deprecation")
    private void removeFromBlacklist(Context context, String topPackageName, String applicationName) {
        // Only the whitelist gains the package; blacklist_user and blacklist_auto are left as they
        // are.
        Set tempSet = this.prefs.getStringSet("whitelist_for_immersive", new HashSet<String>());
        List uList = new ArrayList(tempSet);
        uList.add(topPackageName);
        this.editor.putStringSet("whitelist_for_immersive",
                new HashSet<String>(uList)).commit();
        String mString = applicationName + " " + getString(R.string.has_been_removed_from_the_blacklist_);
        Toast.makeText(context, mString, Toast.LENGTH_LONG).show();
    }


    private void downAction(Context context, int keyCode) {
        // Only ACTION_DOWN reaches here; the listener returns false, so the key event is not
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            forBack(context);
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            forSearch(context);
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            forMenu();
        }
    }

    private void forMenu() {
        if (this.mView != null && this.wm != null) {
            this.wm.updateViewLayout(this.mView, this.notFocusableParams);
        }
        // With a root shell, the menu key is injected 400 ms later and the restart follows in 3 s;
        // otherwise the restart is scheduled 4 s later and no key is sent.
        if (RootContext.isRootShellRunning()) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    RootContext.keycodeCommand(getBaseContext(), KeyEvent.KEYCODE_MENU);
                }
            }, 400);
            mHandler.removeCallbacks(mStartImmersive);
            mHandler.postDelayed(mStartImmersive, 3000);
        } else {
            wm.updateViewLayout(mView, notFocusableParams);
            mHandler.removeCallbacks(mStartImmersive);
            mHandler.postDelayed(mStartImmersive, 4000);
        }
    }

    private void forSearch(Context context) {
        // The search key is injected after 400 ms through the root shell, and the service is
        // stopped at once, so the injection runs after stopSelf.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                RootContext.keycodeCommand(getBaseContext(), KeyEvent.KEYCODE_SEARCH);
            }
        }, 400);
        wm.updateViewLayout(mView, notFocusableParams);
        stopSelf();
        if (prefs.getBoolean("show_toast", true))
            Toast.makeText(context, getString(R.string.stopping_immersive_mode_), Toast.LENGTH_SHORT).show();
    }


    private void forBack(Context context) {
        // backPressed is set only when the view exists, which mutes the visibility listener's
        // restart.
        if ((mView != null) && (wm != null)) {
            wm.updateViewLayout(mView, notFocusableParams);
            backPressed = true;
        }
        // With neither an accessibility service nor a root shell, back cannot be sent, so the
        // service stops instead.
        if (!Common.isAccessibilityServiceEnabled() && !RootContext.isRootShellRunning()) {
            wm.updateViewLayout(mView, notFocusableParams);
            stopSelf();
            if (prefs.getBoolean("show_toast", true))
                Toast.makeText(context, getString(R.string.stopping_immersive_mode_), Toast.LENGTH_LONG).show();
        } else {
            // Back is sent 300 ms later and the restart 6 s later; each replaces any pending copy
            // of itself.
            mHandler.removeCallbacks(backRunnable);
            mHandler.postDelayed(backRunnable, 300);
            mHandler.removeCallbacks(mStartImmersive);
            mHandler.postDelayed(mStartImmersive, 6000);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void addToAutoBlacklist(Context mContext) {
        if (this.prefs.getBoolean("enable_immersive_blacklist", false)) {
            // The app is recorded only when the view's flag value is at least 4098 and the
            // blacklist is enabled; copying into a new set keeps duplicates out.
            if (mView.getSystemUiVisibility() >= 4098) {
                String topPackageName = am.getRunningTasks(1).get(0).topActivity
                        .getPackageName();

                Set tempSet = prefs.getStringSet("blacklist_auto",
                        new HashSet<String>());
                List uList = new ArrayList(tempSet);
                uList.add(topPackageName);
                editor.putStringSet("blacklist_auto", new HashSet<String>(uList)).commit();

                mHandler.post(mStopImmersive);
                Common.updateBlacklist(mContext);
            }
        }
    }
}
