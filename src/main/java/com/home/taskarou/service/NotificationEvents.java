/*
 * Runs as an accessibility service that turns window, click and long-click events from the system
 * UI into gesture actions, and manages the small overlay windows those gestures rely on.
 * onAccessibilityEvent is the single entry point. Window-state changes update the static current
 * and previous package and drive power-menu, double-tap, single-tap and long-press detection.
 * Window changes track where the navigation bar sits, and system UI long clicks on image views are
 * matched to soft keys. Detected gestures are queued by setting data on the shared actionRunnable
 * and posting it to mHandler, while mErrorListener records the touch times the detectors compare
 * against.
 */
package com.home.taskarou.service;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.trigger.ActionRunnable;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * None of prefs, wm, mHandler, actionRunnable, the overlay views or the text sets are assigned in
 * this class, and most are used without null checks, so a subclass has to supply them before
 * events arrive.
 */
public abstract class NotificationEvents extends AccessibilityService {

    private static final String TAG = "NotificationEvents";

    /**
     * Static so other classes can read the foreground package through getCurrentPackage.
     * currentPackage is overwritten on every window-state event, even with null. previousPackage
     * only advances once a non-null event has been fully processed, so it always holds the last
     * package that passed detection.
     */
    protected static CharSequence currentPackage;
    protected static CharSequence previousPackage;

    private CharSequence eventClassName;

    private static final String SYSTEM_UI = "com.android.systemui";

    private static long currentEventTime;
    private long previousEventTime;
    protected Handler mHandler;

    protected boolean overrideRecents;
    protected boolean overrideUp;
    protected boolean overrideDown;
    protected boolean overrideMenu;
    protected boolean overrideHome;
    protected boolean overrideBack;
    protected boolean overrideSearch;
    protected boolean overrideFocus;
    protected boolean overrideCamera;
    protected boolean overrideCall;
    protected boolean overrideBrightUp;
    protected boolean overrideBrightDown;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor editor;
    protected String location;
    protected WindowManager wm;
    protected WindowManager.LayoutParams dotNotTouchable;
    /**
     * While true, onAccessibilityEvent drops every event before reading its type.
     */
    protected static boolean pauseService;
    /**
     * Raised for one second after a top long press fires. It blocks both a second long press and
     * the system UI branch of singleAndLongPress.
     */
    private static boolean stopDetector;
    protected static boolean needKeys;
    /**
     * Raised after a top long press whose configured intent is set and is not "isApp_SCREEN"; the
     * static accessors let other classes read and reset it.
     */
    private static boolean shouldCollapsePanel;

    public static boolean isShouldCollapsePanel() {
        return shouldCollapsePanel;
    }

    public static void setShouldCollapsePanel(boolean shouldCollapsePanel) {
        NotificationEvents.shouldCollapsePanel = shouldCollapsePanel;
    }

    protected long keyDownTime;
    /**
     * Uptime of the most recent TYPE_VIEW_CLICKED event, exposed through getClickedEventTime.
     */
    private static long clickedEventTime;
    private long errorUpTime;
    private static long eventTime;
    /**
     * Set from MotionEvent.getEventTime, which uses the uptimeMillis time base, so detectors
     * subtract it directly from SystemClock.uptimeMillis. errorUpTime is the ACTION_UP
     * counterpart.
     */
    private static long errorDownTime;
    /**
     * Uptime of the last system UI window-state event seen while single tap or top long press is
     * enabled. singleAndLongPress runs before this is updated, so it compares against the previous
     * system UI event.
     */
    private long lastSystemUiTime;
    public static long getEventTime() {
        return eventTime;
    }

    public static long getErrorDownTime() {
        return errorDownTime;
    }

    public static CharSequence getCurrentPackage() {
        return currentPackage;
    }

    public static long getClickedEventTime() {
        return clickedEventTime;
    }

    private WindowManager.LayoutParams dotCanTouch;
    protected Vibrator vibrator;
    /**
     * Results of the last window scan. Position 1 is a window as tall as the navbar, 2 a window as
     * wide as the navbar flush with the right edge, 3 one starting at x 0, and 0 anything else.
     */
    private boolean navbarVisibility;
    private boolean previousVisibility;
    private int navbarPosition;
    protected View accessibilityView;
    protected View mViewAlertLandscape;
    protected View mViewAlert;
    protected View mNavBarView;
    protected View mViewError;
    private WindowManager.LayoutParams backBlockLP;
    /**
     * Any key on the view first takes the view out of the zero-size back block, then returns false
     * so the key is not consumed.
     */
    protected  View.OnKeyListener backKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            removeBackBlock();
            return false;
        }
    };
    /**
     * Set only when backButtonDetection swaps mViewError to the back-block layout. It tells
     * removeBackBlock there is a layout to undo.
     */
    protected boolean shouldRemoveBackBlock;
    private String IMAGE_VIEW = "android.widget.ImageView";
    /**
     * The drag loop in touchThread resets this to false and stops early once it turns true.
     */
    protected boolean homeViewTouched;
    protected ActivityManager am;
    protected Set<String> defaultOverviewText;
    protected Set<String> defaultHomeText;
    protected Set<String> defaultBackText;
    private boolean softHomeEnabled;
    private boolean softBackEnabled;
    private boolean softRecentEnabled;
    /**
     * Latch that ignores further soft-key long clicks for 500 ms after one is handled.
     */
    private boolean longClickPerformed;
    protected Set<String> custom_key_set;
    protected ActionRunnable actionRunnable;
    protected long alertTappedTime;
    /**
     * animationChangedTime and animationValue together keep the animation scale to restore after
     * the temporary speed-up on returning home.
     */
    private long animationChangedTime;
    private float animationValue;

    @SuppressLint("NewApi")
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        // While the screen is inactive or the service is paused, no timestamps or packages are
        // updated, so they keep their last values.
        if(!Common.isScreenActive(this) || pauseService) return;

            int eventType = event.getEventType();

            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {

                clickedEventTime = SystemClock.uptimeMillis();

            }else if(eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
                
                // Navbar tracking needs getWindows, so it is limited to API 22 and up and only
                // runs when both navbar double tap and the service are enabled.
                if (Build.VERSION.SDK_INT >= 22 && prefs.getBoolean("navbar_double_tap", false) && prefs.getBoolean("status_startPref", false)) {

                    // Cleared before the scan, so if no window matches a navbar shape the bar is
                    // treated as hidden.
                    navbarVisibility = false;

                    List<AccessibilityWindowInfo> mWindow = getWindows();
                    for (AccessibilityWindowInfo info : mWindow) {
                        Rect bounds = new Rect();
                        info.getBoundsInScreen(bounds);
                        if (info.getType() == AccessibilityWindowInfo.TYPE_SYSTEM) {

                            // A system window at the origin whose height equals the status bar
                            // height is the status bar, and it is skipped.
                            if(bounds.left == bounds.top && bounds.left == 0 && bounds.bottom - bounds.top == Common.getStatusBarHeight(this)){

                                continue;
                            }

                            // A window exactly as tall as the navbar is taken as a horizontal bar
                            // at position 1.
                            if(bounds.bottom - bounds.top == Common.getNavbarHeight(this)){

                                navbarVisibility = true;
                                navbarPosition = 1;
                                continue;
                            }

                            // A window exactly as wide as the navbar is a vertical bar. For
                            // example, with a real width of 1080 and a navbar of 126, bounds 954
                            // to 1080 give position 2 and bounds 0 to 126 give 3. A match on
                            // neither edge sets position 0 and leaves visibility unchanged.
                            if(bounds.right - bounds.left == Common.getNavbarHeight(this)){

                                if(bounds.right == Common.getRealWidth(this) && !(bounds.left == 0)){

                                    navbarVisibility = true;
                                    navbarPosition = 2;
                                }
                                else if(!(bounds.right == Common.getRealWidth(this)) && bounds.left == 0){

                                    navbarVisibility = true;
                                    navbarPosition = 3;
                                }
                                else navbarPosition = 0;
                            }
                        }
                    }

                    // The overlay is relaid out only when visibility flips, not on every window
                    // change. The new layout uses the navbarPosition found just above.
                    if (accessibilityView != null && previousVisibility != navbarVisibility) {

                        wm.updateViewLayout(accessibilityView, getNavbarUntouchable());
                    }

                    previousVisibility = navbarVisibility;
                }

            } else if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {

                // currentPackage is stored before the null check, so a null package is still
                // visible to readers even though processing stops.
                currentPackage = event.getPackageName();
                eventClassName = event.getClassName();


                if(currentPackage == null || eventClassName == null) return;

                // Power-menu detection runs whether or not status_startPref is on.
                powerMenuDetector();

                if (prefs.getBoolean("status_startPref", false)) {

                    currentEventTime = event.getEventTime();

                    if (prefs.getBoolean("double_tap", false)) {

                        doubleTap();
                    }

                    // singleAndLongPress runs before lastSystemUiTime is refreshed, so its
                    // one-second check sees the time of the earlier system UI event.
                    if (Common.singleTapForLollipop(this) || prefs.getBoolean("long_press_top", false)) {

                        singleAndLongPress();

                        if (currentPackage.equals(SYSTEM_UI)) {

                            lastSystemUiTime = SystemClock.uptimeMillis();
                        }

                    }
                }

                if (prefs.getBoolean("hide_after_home", false) && previousPackage != null) {

                    if (!Common.immersiveVisibility(this)) {

                        if (currentPackage.equals(Common.getLauncherName(this))) {

                            // Launcher came up from a different app within one second of a home
                            // press.
                            if (!(previousPackage.equals(currentPackage)) && SystemClock.uptimeMillis() - TaskarouService.getHomePressedTime() < 1000) {

                                if (Common.hasAnimationPermission(this)){

                                    try {
                                        IWindowManager wm = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));

                                        // If the scale was already changed less than a second ago,
                                        // the current value may be the temporary 0.2, so the
                                        // larger value is kept. For example, a scale of 1.0 is
                                        // saved and set to 0.2; a second change 500 ms later reads
                                        // 0.2 and max(1.0, 0.2) still keeps 1.0.
                                        if(SystemClock.uptimeMillis() - animationChangedTime < 1000){

                                            animationValue = Math.max(animationValue, wm.getAnimationScale(0));
                                        }
                                        else animationValue = wm.getAnimationScale(0);

                                        // Only one restore is ever pending, and it fires 1000 ms
                                        // after the latest change.
                                        mHandler.removeCallbacks(restoreAnimationRunnable);
                                        mHandler.postDelayed(restoreAnimationRunnable, 1000);
                                        wm.setAnimationScale(0, 0.2f);
                                        animationChangedTime = SystemClock.uptimeMillis();
                                    }catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // API 23 and up inject drags through touchThread; older versions
                                // toggle enableForAll off and on instead.
                                if (Build.VERSION.SDK_INT >= 23)
                                    touchThread();
                                else {

                                    CommonAction.enableForAll(getBaseContext(), false);
                                    CommonAction.enableForAll(getBaseContext(), true);
                                }

                            } else if (previousPackage.equals(currentPackage) && SystemClock.uptimeMillis() - TaskarouService.getHomePressedTime() < 200) {


                                // Home was pressed while the launcher was already in front, within
                                // 200 ms of the press.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    if (mNavBarView != null) {
                                        wm.updateViewLayout(mNavBarView, getTouchableLayout());
                                    }

                                    touchThread();
                                } else {

                                    CommonAction.enableForAll(getBaseContext(), false);
                                    CommonAction.enableForAll(getBaseContext(), true);
                                }
                            }
                        }
                    }
                }

                // Immersive mode that stopped for a blacklisted app returns in the next app that is
                // not blacklisted.
                if (ImmersiveService.shouldStartImmersive() && !currentPackage.equals(SYSTEM_UI)
                        && !currentPackage.equals(previousPackage)
                        && !ImmersiveService.getReturnedBlacklist().contains(currentPackage.toString()))
                    startService(new Intent(this, ImmersiveService.class));

                // Advanced last, so every check above compares the new package with the one before
                // it.
                previousPackage = currentPackage;

            }else if(eventType == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED){

                // Only long clicks on system UI image views count, and only while hard_startPref
                // is enabled.
                if(prefs.getBoolean("hard_startPref", false) && event.getPackageName().equals(SYSTEM_UI) && event.getClassName() != null && event.getClassName().toString().equals(IMAGE_VIEW))

                    softKeyDetector(event);
            }

    }

    /**
     * Reacts when the system power dialog's window appears, provided show_power and hard_startPref
     * are on and TaskarouService has not already received the global-actions intent.
     */
    private void powerMenuDetector(){

        if(!TaskarouService.isGlobalActionsIntentGet() && prefs.getBoolean("show_power", false) && prefs.getBoolean("hard_startPref", false) && eventClassName.toString().contains("GlobalActionsDialog")){

            // A pause request is used up by one appearance: the flag is cleared and the system
            // menu is left open.
            if(TaskarouService.isPausePowerMenu()){

                TaskarouService.setPausePowerMenu(false);

            } else {

                // The system dialogs are closed first, then TaskarouService is asked to show its
                // own dialog through the "showDialog" action.
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                startService(new Intent(this, TaskarouService.class).setAction("showDialog"));
            }

        }
    }

    /**
     * Makes mNavBarView a full-screen touchable overlay, then injects drags on a background
     * thread.
     */
    protected void touchThread(){

        if(mNavBarView != null){

            wm.updateViewLayout(mNavBarView, getTouchableLayout());
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                homeViewTouched = false;
                // Makes up to 10 attempts, 100 ms apart, so about one second in all. Each drag is
                // at the horizontal center between 3/5 and 2/5 of the screen height; on a
                // 1920-pixel-high screen that is y 1152 and y 768.
                for(int i = 0; i < 10 && !homeViewTouched; i++){

                    Common.sleepThread(100);

                    CommonAction.drag(Common.getScreenWidth(getBaseContext()) / 2, Common.getScreenWidth(getBaseContext()) / 2, Common.getScreenHeight(getBaseContext()) * 3 / 5, Common.getScreenHeight(getBaseContext()) * 2 / 5, 3);
                }
            }
        }).start();
    }

    /**
     * Filters a soft-key long click before actionDetection dispatches it.
     */
    private void softKeyDetector(AccessibilityEvent event) {

        if(longClickPerformed) return;

        // Each key counts as enabled only if it has a stored intent and is shown. These are
        // re-read on every click, so preference changes apply at once.
        softHomeEnabled = prefs.getString("SOFT_HOME_LONG_intent", null) != null && prefs.getBoolean("show_soft_home", false);

        softBackEnabled = prefs.getString("SOFT_BACK_LONG_intent", null) != null && prefs.getBoolean("show_soft_back", false);

        softRecentEnabled = prefs.getString("SOFT_RECENT_LONG_intent", null) != null && prefs.getBoolean("show_soft_recent", false);

        if(!softHomeEnabled && !softBackEnabled && !softRecentEnabled) return;

        // While the service is paused and the trigger is hidden, soft keys are ignored.
        if(BasicService.isFrom_pause_service() && !BasicService.isTriggerVisible()) return;

        // The latch is cleared after 500 ms by a timer thread that also cancels its own Timer.
        longClickPerformed = true;

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                longClickPerformed = false;
                timer.cancel();
            }
        }, 500);

        actionDetection(event);

    }

    /**
     * Matches the first text item or the content description against the configured label sets.
     */
    private void actionDetection(AccessibilityEvent event) {

        // An event with no text yields null, so only the content description can match.
        CharSequence mText = event.getText().isEmpty() ? null : event.getText().get(0);

        // Back is checked first and needs no root shell. Recent and home need one, and any other
        // key falls back to recent.
        if (defaultBackText.contains(mText) || defaultBackText.contains(event.getContentDescription())) {

            backButtonDetection();

        } else if(RootContext.isRootShellRunning()){

            if (defaultOverviewText.contains(mText) || defaultOverviewText.contains(event.getContentDescription())) {

                recentButtonDetection();
            } else if (defaultHomeText.contains(mText) || defaultHomeText.contains(event.getContentDescription())) {

                homeButtonDetection();
            }
            else recentButtonDetection();
        }

    }

    /**
     * Fires the recent long-press action only when that key is enabled.
     */
    private void recentButtonDetection() {

        if (softRecentEnabled) {

            pauseTouch();

            actionRunnable.setData("SOFT_RECENT_LONG", 0);

            mHandler.post(actionRunnable);
        }
    }

    private void homeButtonDetection() {

        // Home long press is handled only on API 23 and up. Vibration is on by default, with a
        // default strength of 20.
        if (Build.VERSION.SDK_INT >= 23 && softHomeEnabled) {

            if (prefs.getBoolean("vibrate_feedback", true))
                vibrator.vibrate(prefs.getInt("vibrate_strength", 20));

            pauseTouch();

            actionRunnable.setData("SOFT_HOME_LONG", 0);

            mHandler.post(actionRunnable);
        }
    }

    private void backButtonDetection() {

        if (softBackEnabled) {

            // Without a root shell, mViewError is shrunk to the zero-size back block until the
            // next key or outside touch calls removeBackBlock.
            if(RootContext.isRootShellRunning()) pauseTouch();
            else if(mViewError != null){

                wm.updateViewLayout(mViewError, backBlockLP);
                shouldRemoveBackBlock = true;
            }

            actionRunnable.setData("SOFT_BACK_LONG", 0);

            mHandler.post(actionRunnable);
        }
    }

    /**
     * On a background thread, sets the root event state to 0 and back to 1 after 100 ms; the timer
     * cancels itself once done.
     */
    private void pauseTouch() {

        new Thread(new Runnable() {
            @Override
            public void run() {


                RootContext.setEvent(getBaseContext(), 0);

                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {


                        RootContext.setEvent(getBaseContext(), 1);
                        timer.cancel();
                    }
                }, 100);
            }
        }).start();
    }

    private void phoneSingleTap(AccessibilityEvent event){

        if(previousPackage == null || eventClassName == null || (currentPackage.equals("com.android.systemui") && event.getText().isEmpty()) || eventClassName.toString().toLowerCase(Locale.US).contains("recent") || eventClassName.toString().toLowerCase(Locale.US).contains("brightness")) return;

        if(previousPackage.equals(SYSTEM_UI) && !currentPackage.equals(SYSTEM_UI)){


            if((currentEventTime - previousEventTime < 600) && SystemClock.uptimeMillis() - TaskarouService.recentPressedTime > 500){

                location = "SINGLE_TAP";

                actionForSingleTap();

            }
        }

        previousEventTime = currentEventTime;
    }

    /**
     * On a switch from another app into system UI, the status-bar dot is made touchable for a
     * short window so a second tap can reach mErrorListener as ACTION_UP.
     */
    private void doubleTap(){

        if(previousPackage == null || eventClassName == null || eventClassName.toString().toLowerCase(Locale.US).contains("recent") || eventClassName.toString().toLowerCase(Locale.US).contains("brightness")) return;

        if(!previousPackage.equals(SYSTEM_UI) && currentPackage.equals(SYSTEM_UI)){


            // Without the dot view there is nothing to make touchable.
            if(mViewError == null) return;

            updateDotTouchable();

            long diff = SystemClock.uptimeMillis() - errorDownTime;

            // The window is whatever remains of 350 ms since the outside touch. A touch 100 ms ago
            // gives 250 ms. If more than 350 ms have passed, the delay is negative and the
            // runnable runs as soon as the handler is free.
            long offset = Math.min(400, 350 - diff);

            mHandler.postDelayed(updateUntouchableRunnable, offset);
        }
    }

    private void actionForSingleTap() {

        actionRunnable.setData(location, 0);
        mHandler.post(actionRunnable);

    }

    /**
     * Zero-size layout for mViewError; it must be built before backButtonDetection uses
     * backBlockLP.
     */
    protected void backBlockParam() {

        backBlockLP = new WindowManager.LayoutParams();

        backBlockLP.format = PixelFormat.TRANSLUCENT;
        backBlockLP.height = 0;
        backBlockLP.width = 0;
        backBlockLP.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        backBlockLP.flags = (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
    }

    /**
     * Status-bar-high strip at the top that receives touches. Unlike dotNotTouchable, it lacks
     * FLAG_NOT_TOUCHABLE and FLAG_SHOW_WHEN_LOCKED.
     */
    protected void canBeTouched() {

        dotCanTouch = new WindowManager.LayoutParams();

        dotCanTouch.width = WindowManager.LayoutParams.MATCH_PARENT;
        dotCanTouch.height = Common.getStatusBarHeight(this);
        dotCanTouch.gravity = Gravity.TOP;
        dotCanTouch.format = PixelFormat.TRANSLUCENT;
        dotCanTouch.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        dotCanTouch.flags = (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
    }

    /**
     * Default layout for the dot, also used by removeBackBlock. With FLAG_NOT_TOUCHABLE and
     * FLAG_WATCH_OUTSIDE_TOUCH, touches pass through while outside events still reach
     * mErrorListener.
     */
    protected void notTouchable() {

        dotNotTouchable = new WindowManager.LayoutParams();

        dotNotTouchable.width = WindowManager.LayoutParams.MATCH_PARENT;
        dotNotTouchable.height = Common.getStatusBarHeight(this);
        dotNotTouchable.gravity = Gravity.TOP;
        dotNotTouchable.format = PixelFormat.TRANSLUCENT;
        dotNotTouchable.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        dotNotTouchable.flags = (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    private void updateDotTouchable() {

        if(mViewError != null) wm.updateViewLayout(mViewError, dotCanTouch);

    }

    private void updateDotNotTouchable() {

        if(mViewError != null) wm.updateViewLayout(mViewError, dotNotTouchable);

    }

    /**
     * Scheduled by doubleTap and by the locked-screen branch of mErrorListener to end the
     * touchable window.
     */
    private Runnable updateUntouchableRunnable = new Runnable() {
        @Override
        public void run() {

            if(mViewError != null) updateDotNotTouchable();
        }
    };


    /**
     * Pending posts of actionRunnable are removed before its data is replaced, so it runs once
     * with the double-tap location.
     */
    private void actionForDoubleTap(){

        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        mHandler.removeCallbacks(actionRunnable);

        actionRunnable.setData(location, 0);
        mHandler.post(actionRunnable);

    }

    /**
     * Resets only after a back block was applied, so the frequent calls from key and touch
     * handlers are no-ops otherwise.
     */
    private void removeBackBlock() {

        if(shouldRemoveBackBlock){

            if(mViewError != null) wm.updateViewLayout(mViewError, dotNotTouchable);
            shouldRemoveBackBlock = false;
        }

    }

    /**
     * Puts back the animation scale saved when home was pressed. It runs 1000 ms after the latest
     * change.
     */
    private Runnable restoreAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                IWindowManager wm = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
                wm.setAnimationScale(0, animationValue);
            }catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    protected static long firstX;
    protected static long firstY;
    /**
     * Runs 50 ms after an outside touch and copies the pointer position from
     * NookTouchButtonService into firstX and firstY.
     */
    private Runnable singleTapDetector = new Runnable() {
        @Override
        public void run() {

            firstX = NookTouchButtonService.getCurrentX();
            firstY = NookTouchButtonService.getCurrentY();
        }
    };

    /**
     * Ends the 300 ms touchable period that an outside touch gives the navbar overlay.
     */
    private Runnable restoreNavbarRunnable = new Runnable() {
        @Override
        public void run() {

            if(accessibilityView != null){

                wm.updateViewLayout(accessibilityView, getNavbarUntouchable());
            }
        }
    };

    /**
     * Both branches return false, so the touch is never consumed.
     */
    protected View.OnTouchListener mErrorListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
            switch (event.getActionMasked()) {

                case MotionEvent.ACTION_UP:

                    // An ACTION_UP only reaches the dot while doubleTap has made it touchable, so
                    // with double tap on it counts as the second tap.
                    if (prefs.getBoolean("double_tap", false)) {
                        location = "DOUBLE_TAP";

                        actionForDoubleTap();
                    }

                    errorUpTime = event.getEventTime();
                    break;

                case MotionEvent.ACTION_OUTSIDE:

                    if ((Common.singleTapForLollipop(getBaseContext()) || prefs.getBoolean("long_press_top", false)) && prefs.getBoolean("status_startPref", false)) {

                        // Repeated touches restart the 50 ms delay rather than queue more
                        // captures.
                        mHandler.removeCallbacks(singleTapDetector);
                        mHandler.postDelayed(singleTapDetector, 50);
                    }

                    if (Build.VERSION.SDK_INT >= 22 && prefs.getBoolean("status_startPref", false)) {


                        // Makes the navbar overlay touchable and schedules its return to
                        // untouchable 300 ms after the latest outside touch.
                        if(prefs.getBoolean("navbar_double_tap", false) && wm != null && accessibilityView != null && mHandler != null){

                            wm.updateViewLayout(accessibilityView, getNavbarTouchable());

                            mHandler.removeCallbacks(restoreNavbarRunnable);
                            mHandler.postDelayed(restoreNavbarRunnable, 300);
                        }

                    }

                    // On the lock screen no window change opens the touch window, so the dot is
                    // made touchable here for 400 ms.
                    if (Common.isScreenLocked(getBaseContext()) && prefs.getBoolean("status_startPref", false) && prefs.getBoolean("double_tap", false) && mViewError != null) {

                        mHandler.removeCallbacks(updateUntouchableRunnable);
                        mHandler.postDelayed(updateUntouchableRunnable, 400);

                        updateDotTouchable();
                    }

                    // Recorded after the checks above; singleAndLongPress, doubleTap and
                    // longPressRunnable measure from this time.
                    errorDownTime = event.getEventTime();

                    removeBackBlock();
                    break;
            }

            return false;
        }
    };

    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {

            // Cancels the press if a finger went up less than a second ago, a swipe is in
            // progress, recents were pressed within 500 ms, or another long press fired within the
            // last second.
            if(SystemClock.uptimeMillis() - NookTouchButtonService.getUpTime() < 1000 || SystemClock.uptimeMillis() - errorUpTime < 1000 || !NookTouchButtonService.notSwipe() || SystemClock.uptimeMillis() - TaskarouService.recentPressedTime <= 500 || stopDetector)
                return;

            stopDetector = true;

            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {

                    stopDetector = false;
                }
            }, 1000);

            // The second argument is 2 here, where the tap and soft-key actions pass 0.
            actionRunnable.setData("LONG_PRESS_TOP", 2);

            mHandler.post(actionRunnable);

            String intent = prefs.getString("LONG_PRESS_TOP_intent", null);

            if(intent != null && !intent.equals("isApp_SCREEN")) shouldCollapsePanel = true;

        }
    };

    private void singleAndLongPress() {

        if (currentPackage == null || previousPackage == null || eventClassName.toString().toLowerCase(Locale.US).contains("recent") || eventClassName.toString().toLowerCase(Locale.US).contains("brightness")) return;

        // Leaving system UI cancels any pending long press; the checks below apply only while
        // system UI is in front.
        if(currentPackage.equals(SYSTEM_UI)) {

            // A repeat system UI event within a second of the last one is ignored, as is
            // everything while stopDetector is set.
            if((previousPackage.equals(SYSTEM_UI) && SystemClock.uptimeMillis() - lastSystemUiTime < 1000) || stopDetector) return;

            // A quick tap is a finger lifted under 300 ms ago with an outside touch under 500 ms
            // ago, at least a second after the last panel pull. It runs performBack, then the
            // SINGLE_TAP action.
            if (SystemClock.uptimeMillis() - NookTouchButtonService.getUpTime() < 300 && SystemClock.uptimeMillis() - errorDownTime < 500 && SystemClock.uptimeMillis() - ActionRunnable.getPulledTime() > 1000) {

                if (NookTouchButtonService.notSwipe() && Common.singleTapForLollipop(this)) {

                    CommonAction.performBack(getBaseContext());

                    actionRunnable.setData("SINGLE_TAP", 0);
                    mHandler.post(actionRunnable);
                }

            } else {

                eventTime = SystemClock.uptimeMillis();

                // The delay is at least 500 ms: a preference of 400 gives 500, while 800 stays
                // 800. The press is scheduled only if the outside touch is still within that
                // delay.
                int longPressTime = Math.max(prefs.getInt("long_press_for_button", 400), 500);

                if(prefs.getBoolean("long_press_top", false) && SystemClock.uptimeMillis() - errorDownTime < longPressTime) {

                    mHandler.postDelayed(longPressRunnable, longPressTime);
                }
            }

        }else

            mHandler.removeCallbacks(longPressRunnable);
    }

    /**
     * Full-width, zero-height overlay that takes no focus but still gets outside-touch events.
     */
    protected WindowManager.LayoutParams getNotFocusableLayout() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        return lp;
    }

    /**
     * Full-screen overlay that takes touches without focus; touchThread applies it before
     * injecting drags.
     */
    private WindowManager.LayoutParams getTouchableLayout(){

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        return lp;
    }

    /**
     * Overlay over the navbar slot, sized and placed by navbarPosition.
     */
    private WindowManager.LayoutParams getNavbarTouchable(){

        WindowManager.LayoutParams touchableParams = new WindowManager.LayoutParams();

        switch (navbarPosition){

            case 0: case 1: {

                // It sits at the screen edge only when immersive mode and a visible navbar
                // coincide. Otherwise it is moved out by the navbar height, which
                // FLAG_LAYOUT_NO_LIMITS permits.
                if(inImmersiveMode() && navbarVisibility)
                    touchableParams.y = 0;
                else
                    touchableParams.y = -Common.getNavbarHeight(this);

                touchableParams.width = getViewWidth();
                touchableParams.height = Common.getNavbarHeight(this);
                break;
            }
            case 2: {

                if(inImmersiveMode() && navbarVisibility)
                    touchableParams.x = 0;
                else

                    touchableParams.x = -Common.getNavbarHeight(this);

                touchableParams.width = Common.getNavbarHeight(this);
                touchableParams.height = getViewWidth();
                break;
            }
            case 3: {

                // A left-edge bar has no overlay geometry, so the overlay covers no area.
                touchableParams.width = 0;
                touchableParams.height = 0;
            }
        }

        // On a locked screen the width becomes 0 so the overlay covers nothing.
        if(Common.isScreenLocked(this)) touchableParams.width = 0;

        touchableParams.gravity = getViewGravity();
        touchableParams.format = PixelFormat.TRANSLUCENT;
        touchableParams.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        touchableParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        return touchableParams;
    }

    /**
     * Same geometry as getNavbarTouchable with FLAG_NOT_TOUCHABLE added; the two are swapped while
     * keeping position and size.
     */
    protected WindowManager.LayoutParams getNavbarUntouchable(){

        WindowManager.LayoutParams untouchableParams = new WindowManager.LayoutParams();

        switch (navbarPosition){

            case 0: case 1: {

                if(inImmersiveMode() && navbarVisibility)
                    untouchableParams.y = 0;
                else
                    untouchableParams.y = -Common.getNavbarHeight(this);

                untouchableParams.width = getViewWidth();
                untouchableParams.height = Common.getNavbarHeight(this);
                break;
            }
            case 2: {

                if(inImmersiveMode() && navbarVisibility)
                    untouchableParams.x = 0;
                else

                    untouchableParams.x = -Common.getNavbarHeight(this);

                untouchableParams.width = Common.getNavbarHeight(this);
                untouchableParams.height = getViewWidth();
                break;
            }
            case 3: {

                untouchableParams.width = 0;
                untouchableParams.height = 0;
            }
        }

        if(Common.isScreenLocked(this)) untouchableParams.width = 0;

        untouchableParams.gravity = getViewGravity();
        untouchableParams.format = PixelFormat.TRANSLUCENT;
        untouchableParams.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        untouchableParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        return untouchableParams;
    }

    /**
     * Length of the overlay along the bar is a fraction of the screen. Phones use one eighth, for
     * example 1080 / 8 = 135 pixels. Tablets use a fifth in landscape and a seventh in portrait,
     * and a right-edge bar measures against the real height.
     */
    private int getViewWidth(){

        boolean isTablet = Common.isTablet(this);

        boolean isLandscape = TaskarouService.isLandscape(this);

        int divider = 8;

        if(isTablet && isLandscape) divider = 5;
        if(isTablet && !isLandscape) divider = 7;

        return navbarPosition == 2 ? Common.getRealHeight(this)/divider : Common.getRealWidth(this)/divider;
    }

    /**
     * Places the overlay along the bar according to trigger_position, which defaults to "right".
     */
    private int getViewGravity(){

        int gravity;

        String position = prefs.getString("trigger_position", "right");

        switch(position){

            // With "left", positions other than 0 and 1 get END | BOTTOM.
            case "left": {

                switch (navbarPosition){

                    case 0: case 1: {

                        gravity = Gravity.START | Gravity.BOTTOM;
                        break;
                    }
                    case 2: {

                        gravity = Gravity.END | Gravity.BOTTOM;
                    }

                    default: gravity = Gravity.END | Gravity.BOTTOM;
                }
                break;
            }
            case "center": {

                switch (navbarPosition){

                    case 0: case 1: {

                        gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        break;
                    }
                    case 2: {

                        gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                        break;
                    }

                    default: gravity = Gravity.END | Gravity.BOTTOM;
                }
                break;
            }

            default:{

                switch (navbarPosition){

                    case 0: case 1: {

                        gravity = Gravity.END | Gravity.BOTTOM;
                        break;
                    }
                    case 2: {

                        gravity = Gravity.END | Gravity.TOP;
                        break;
                    }

                    default: gravity = Gravity.END | Gravity.BOTTOM;
                }
            }
        }

        return gravity;
    }

    /**
     * Treats the alert views as sizing probes: if the portrait view's height or the landscape
     * view's width differs from the display size, immersive mode is assumed; a missing view counts
     * as not immersive.
     */
    private boolean inImmersiveMode(){

        int realHeight = getResources().getDisplayMetrics().heightPixels;
        int realWidth = getResources().getDisplayMetrics().widthPixels;

        return (mViewAlert != null && realHeight != mViewAlert.getHeight()) || (mViewAlertLandscape != null && realWidth != mViewAlertLandscape.getWidth());
    }
}
