/*
 * Runs as a long-lived background service that keeps edge and corner trigger views on screen,
 * shows overlay dialogs (custom power menu, reboot and power-off confirmations, brightness slider,
 * boost dialog) and reacts to system broadcasts. onCreate stops the service at once when it is
 * disabled in settings; otherwise it acquires root, builds the triggers and registers mReceiver.
 * onStartCommand handles actions sent by other components, mostly by toggling a dialog open or
 * closed. mReceiver shows, hides or rebuilds the triggers on screen, dream and custom actions. It
 * also catches the system power menu's close-dialogs broadcast and opens the custom menu in its
 * place. Trigger objects, prefs, triggerVisible and several timestamps are inherited fields shared
 * by the receiver, the binder and the dialogs, and static accessors let other classes read the
 * service's flags.
 */
package com.home.taskarou.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.CommonForPreference;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.powermenu.PowerAdapterNonRoot;
import com.home.taskarou.powermenu.PowerMenuAdapter;
import com.home.taskarou.powermenu.ScreenCaptureImageActivity;
import com.home.taskarou.receiver.GestureReceiver;
import com.home.taskarou.trigger.ActionRunnable;
import com.home.taskarou.trigger.CornerTrigger;
import com.home.taskarou.trigger.HorizontalTrigger;
import com.torriTra.home.taskarou.util.Utils;
import com.lornevia.activities.BlankActivity;
import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;
import com.pribelio.supercleanmaster.widget.circleprogress.BoostDialog;

import java.util.Timer;
import java.util.TimerTask;

public class TaskarouService extends BasicService {

    private static final String TAG = "TaskarouService";
    /**
     * Set true when a close-dialogs broadcast with reason "globalactions" passes both preference
     * checks; this class never sets it back to false.
     */
    private static boolean globalActionsIntentGet;

    /**
     * One reusable close-system-dialogs broadcast, sent five times after the system power menu is
     * caught and again whenever a custom power menu item is clicked.
     */
    private Intent closeMenu = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

    /**
     * Reboot dialog choice: 0 for a normal reboot, 1 for recovery. rebootDialog resets it to 0,
     * rebootButtonListener changes it and CustomListener reads it.
     */
    private int index;
    private AlertDialog brightnessDialog, powerMenuDialog;
    private BoostDialog boostDialog;
    /**
     * Position of the last clicked power menu item, or -1 when none was clicked; the dismiss
     * listener uses it to choose which broadcast to send.
     */
    private int powerMenuDialogPosition;
    /**
     * When true, the next accepted "globalactions" broadcast clears this flag and lets the system
     * power menu stay open, so the menu opened by non-root item 0 is not replaced by the custom
     * one again.
     */
    private static boolean pausePowerMenu;
    /**
     * powerMenuShownTime is the uptime of the last custom menu launch or item click, and launches
     * within 1000 ms of it are skipped; startCommandTime is the uptime of the last handled start
     * command, used to drop repeats within 100 ms.
     */
    private long powerMenuShownTime, startCommandTime;

    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    public static boolean isGlobalActionsIntentGet() {
        return globalActionsIntentGet;
    }

    public static long getHomePressedTime() {
        return homePressedTime;
    }

    public static boolean isPausePowerMenu() {
        return pausePowerMenu;
    }

    public static void setPausePowerMenu(boolean mPausePowerMenu) {
        pausePowerMenu = mPausePowerMenu;
    }

    public static int checkOrientation() {
        return mOrientation;
    }

    /**
     * Uses the orientation recorded by onConfigurationChanged; when neither landscape nor portrait
     * has been recorded it compares screen sizes, so width 1920 and height 1080 gives landscape
     * while a square screen gives portrait.
     */
    public static boolean isLandscape(Context context) {
        boolean inLandscape;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            inLandscape = true;
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            inLandscape = false;
        } else {
            inLandscape = (Common.getScreenWidth(context) - Common.getScreenHeight(context) > 0);
        }
        return inLandscape;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Common.hasOverlayPermission(this);
        // When the service is disabled it stops itself and none of the setup below runs, so
        // mReceiver is never registered and serviceRunning stays false.
        if (!Common.serviceEnabled(this)) {
            stopSelf();
        } else {
            RootContext.acquireRoot(this);

            setVariables();

            initializeTriggers();

            fakeNotification();

            registerIntentFilter();

            new CommonForPreference(this);

            Common.checkAccessibility(this);

            Common.updateNotificationService(this);

            if (Common.shouldDisableSearch(this, false)) {
                // status bar "disable search" flag
                RootContext.setDisabled(this, 33554432);
            }

            // Set only after every setup step has run, so isServiceRunning reports false during
            // setup and on the disabled path.
            serviceRunning = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A command arriving within 100 ms of the last handled one is ignored completely,
        // including the null-intent branch. The timestamp moves only when a command is handled:
        // with commands at 0, 60 and 150 ms, the one at 60 is dropped and the one at 150 runs
        // because 150 - 0 > 100.
        if ((SystemClock.uptimeMillis() - startCommandTime) > 100) {
            if (intent != null && intent.getAction() != null) {
                // prefs and editor are filled in here if still null, because the actions below and
                // the receiver read settings through them.
                if (prefs == null)
                    prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (editor == null) editor = prefs.edit();

                String action = intent.getAction();
                switch (action) {
                    case "acquireRoot":
                        if (!RootContext.isRootShellRunning())
                            RootContext.acquireRoot(getBaseContext());
                        updateViews();
                        break;
                    case "noNotification":
                        updateNotification();
                        break;
                    case "hideAtBoot":
                        doWhenBoot();
                        break;
                    // This case and the two dialog cases below act as toggles: a request that
                    // arrives while the dialog is showing dismisses it instead of opening a second
                    // one.
                    case "showDialog":
                        if (powerMenuDialog != null && powerMenuDialog.isShowing())
                            powerMenuDialog.dismiss();
                        else
                            showPowerMenuDialog();
                        break;
                    case "boostDialog":
                        // The boost dialog opens only below API level 24 (Nougat); on newer
                        // versions this action does nothing.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            if (boostDialog != null && boostDialog.isShowing())
                                boostDialog.dismissDialog();
                            else
                                boostDialog = new BoostDialog(this);
                        }
                        break;
                    case "brightnessSlider":
                        if (brightnessDialog != null && brightnessDialog.isShowing())
                            brightnessDialog.dismiss();
                        else
                            customBrightnessSlider(this);
                        break;
                }
            } else {
                // A start with a null intent or an intent with no action only refreshes the views.
                updateViews();
            }
            startCommandTime = SystemClock.uptimeMillis();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * At boot, views and listeners are built only while the screen is locked; an unlocked boot
     * does nothing here.
     */
    private void doWhenBoot() {
        if (Common.isScreenLocked(getBaseContext())) {
            createViewAndListener();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only definite landscape or portrait values are stored, so other values leave
        // currentOrientation as it was and isLandscape keeps its fallback.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            currentOrientation = newConfig.orientation;

            orientationChanged();
            // The handler is created on demand. Removing the pending callback before posting keeps
            // a single rotationRunnable queued, so a burst of rotations runs it once, 500 ms after
            // the last one.
            if (mHandler == null)
                mHandler = new Handler();
            mHandler.removeCallbacks(rotationRunnable);
            mHandler.postDelayed(rotationRunnable, 500);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but every binder acts on this same service's triggers.
        return new TasKarouServiceBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so static checks see the service as stopped while teardown is still
        // running.
        serviceRunning = false;

        removeTriggers();

        removeAlertView();

        removeErrorView();

        stopForeground(true);

        stopService(new Intent(this, ImmersiveService.class));

        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, as on the onCreate path where the service stopped itself; the exception is
        // only logged.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Positive-button handler for the reboot and power-off dialogs. It is set on the button after
     * show(), replacing the builder's null listener, so the dialog closes before the root command
     * runs. "power_off" shuts down, "reboot" goes to recovery when index is 1 and reboots normally
     * otherwise, and any other string only dismisses.
     */
    private class CustomListener implements View.OnClickListener {
        private AlertDialog dialog;
        String mString;

        private CustomListener(AlertDialog dialog, String command) {
            this.mString = command;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            if (mString.equals("power_off")) {
                RootContext.shutDownCommand(getBaseContext());
            } else if (mString.equals("reboot")) {
                if (index == 1) {
                    RootContext.rebootCommand(getBaseContext(), "recovery");
                } else {
                    RootContext.rebootCommand(getBaseContext(), null);
                }
            }
        }
    }

    /**
     * Closes system dialogs and then flips trigger visibility. Visible triggers are destroyed.
     * Hidden ones are rebuilt only when the touch or stylus start preference is on, and the corner
     * trigger also needs "basic_ui", which defaults to true. triggerVisible flips even when
     * nothing was rebuilt.
     */
    private void toggleHotspot(Context context) {
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);

        if (triggerVisible) {
            if (mCTrigger != null) mCTrigger.destroyViews();
            if (mHTrigger != null) mHTrigger.destroyViews();
        } else {
            if (prefs.getBoolean("touch_startPref", false)
                    || prefs.getBoolean("stylus_startPref", false)) {
                if (mHTrigger != null) mHTrigger.updateViews();
                if (mCTrigger != null && prefs.getBoolean("basic_ui", true))
                    mCTrigger.updateViews();
            }
        }
        triggerVisible = !triggerVisible;
        manageRestoreNotifications();
    }

    /**
     * Unregisters first so a repeated call does not register the receiver twice; on the first call
     * that throws IllegalArgumentException, which is caught. The filter adds the service's own
     * action constants to the screen, dream, user and close-dialog broadcasts.
     */
    @SuppressLint("InlinedApi")
    private void registerIntentFilter() {
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_DREAMING_STARTED);
        intentFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
        intentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(TOGGLE_VIEWS);
        intentFilter.addAction(DESTROY_VIEWS);
        intentFilter.addAction(CREATE_VIEWS);
        intentFilter.addAction(PAUSE_SERVICE);
        intentFilter.addAction(Intent.ACTION_DELETE);

        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Single receiver for every action in registerIntentFilter; it branches on the action string,
     * and an action matching none of the branches does nothing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(Intent.ACTION_DREAMING_STARTED)) {
                // While the screensaver runs the edges get ARGB 0, which is fully transparent;
                // when it stops they get the saved "myColor", or opaque grey 0xff888888 if none
                // was saved.
                if (mHTrigger != null) mHTrigger.updateEdgesColor(0);
                if (mCTrigger != null) mCTrigger.updateEdgesColor(0);
            } else if (action.equals(Intent.ACTION_DREAMING_STOPPED)) {
                int basicColor = 0xff888888;
                int defaultColor = prefs.getInt("myColor", basicColor);
                if (mHTrigger != null) mHTrigger.updateEdgesColor(defaultColor);
                if (mCTrigger != null) mCTrigger.updateEdgesColor(defaultColor);
            } else if (action.equals(Intent.ACTION_USER_BACKGROUND)) {
                // Only for multi-user devices
                context.stopService(new Intent(context, ImmersiveService.class));
            } else if (action.equals(DESTROY_VIEWS)) {
                if (mHTrigger != null) mHTrigger.destroyViews();
                if (mCTrigger != null) mCTrigger.destroyViews();
            } else if (action.equals(CREATE_VIEWS)) {
                recreateTrigger();
            } else if (action.equals(PAUSE_SERVICE)) {
                // Pause works as a toggle keyed on triggerVisible. When triggers are visible it
                // pauses NotificationService and GestureReceiver, hides the triggers and asks
                // NotificationService to destroy its views; when they are hidden it optionally
                // shows a toast, resumes both and recreates them. from_pause_service is set so
                // that later "globalactions" broadcasts are ignored while paused this way.
                from_pause_service = true;
                if (triggerVisible) {
                    NotificationService.setPauseService(true);
                    GestureReceiver.setPauseService(true);
                    toggleHotspot(context);
                    if (updateStatusBar() && Common.isAccessibilityServiceEnabled()) {
                        startService(new Intent(getBaseContext(), NotificationService.class)
                                .setAction("destroy_views"));
                    }
                } else {
                    if (prefs.getBoolean("show_toast", true)) {
                        AppContext.makeToast(getString(R.string.service_started));
                    }
                    NotificationService.setPauseService(false);
                    GestureReceiver.setPauseService(false);
                    toggleHotspot(context);
                    if (updateStatusBar() && Common.isAccessibilityServiceEnabled()) {
                        startService(new Intent(getBaseContext(), NotificationService.class)
                                .setAction("create_views"));
                    }
                }
            } else if (action.equals(TOGGLE_VIEWS)) {
                // Toggling here clears from_pause_service, so triggers hidden this way do not stop
                // the custom power menu from opening.
                from_pause_service = false;
                toggleHotspot(context);
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // This service's own closeMenu broadcasts also arrive here without a reason, so
                // they close the brightness and boost dialogs as well. The power menu closes only
                // for the homekey reason or when ActionRunnable recorded a home press less than
                // 500 ms ago.
                String reason = intent.getStringExtra("reason");
                if (brightnessDialog != null)
                    brightnessDialog.dismiss();
                if (boostDialog != null)
                    boostDialog.dismissDialog();
                if (SystemClock.uptimeMillis() - ActionRunnable.getHomePressedTime() < 500
                        && powerMenuDialog != null)
                    powerMenuDialog.dismiss();
                if (reason != null && reason.equals("homekey")) {
                    // showPowerMenuDialog reads this time: a home press less than 3000 ms earlier
                    // is passed to the non-root adapter.
                    homePressedTime = SystemClock.uptimeMillis();
                    if (powerMenuDialog != null)
                        powerMenuDialog.dismiss();
                } else if (reason != null && reason.equals("recentapps")) {
                    recentPressedTime = SystemClock.uptimeMillis();
                } else if (reason != null && reason.equals("globalactions")) {
                    // The custom menu replaces the system one only when both "show_power" and
                    // "hard_startPref" are on; otherwise the method returns and the system menu
                    // stays.
                    if (!prefs.getBoolean("show_power", false) ||
                            !prefs.getBoolean("hard_startPref", false))
                        return;
                    globalActionsIntentGet = true;
                    if (from_pause_service && !triggerVisible)
                        return;
                    if (pausePowerMenu)
                        pausePowerMenu = false;
                    else {
                        // A worker thread schedules five close-dialogs broadcasts at 0, 100, 200,
                        // 300 and 400 ms, with i from 0 to 4. Each uses its own Timer, cancelled
                        // inside its task so its thread ends.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i <= 4; i++) {
                                    final Timer timer = new Timer();
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            context.sendBroadcast(closeMenu);
                                            timer.cancel();
                                        }
                                    }, i * 100);
                                }
                            }
                        }).start();
                        // Opens the custom menu at most once per second. Clicking an item also
                        // updates powerMenuShownTime, so a "globalactions" broadcast within 1000
                        // ms of a click does not reopen it.
                        if ((SystemClock.uptimeMillis() - powerMenuShownTime) > 1000) {
                            powerMenuShownTime = SystemClock.uptimeMillis();
                            RootContext.customPowerMenu(getBaseContext());
                        }
                    }
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // On screen-on, any pending rotation refresh is cancelled and views are built only
                // if the keyguard is showing. USER_PRESENT removes them only once the device is
                // unlocked, and SCREEN_OFF always removes them.
                screenOnTime = SystemClock.uptimeMillis();
                mHandler.removeCallbacks(rotationRunnable);
                if (Common.isScreenLocked(getBaseContext())) {
                    createViewAndListener();
                }
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                if (!Common.isScreenLocked(getBaseContext()))
                    removeViewsAndRestore();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                removeViewsAndRestore();
            }
        }
    };

    /**
     * Uses the root adapter while a root shell is running and the non-root adapter otherwise,
     * passing whether home was pressed within the last 3000 ms. The position is reset to -1 so a
     * dismissal without a click sends the dismissdialog broadcast.
     */
    private void showPowerMenuDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        boolean homePressed;
        if ((SystemClock.uptimeMillis() - homePressedTime) < 3000) {
            homePressed = true;
        } else {
            homePressed = false;
        }
        if (RootContext.isRootShellRunning())
            builder.setAdapter(new PowerMenuAdapter(this), mDialogListener);
        else
            builder.setAdapter(new PowerAdapterNonRoot(this, homePressed), mDialogListener);
        powerMenuDialogPosition = -1;
        powerMenuDialog = builder.create();
        // On a locked screen the dialog uses the system-error window type with
        // FLAG_SHOW_WHEN_LOCKED so it can draw over the keyguard; otherwise it uses the
        // system-alert type.
        if (Common.isScreenLocked(this)) {
            powerMenuDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            powerMenuDialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else
            powerMenuDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        powerMenuDialog.setCanceledOnTouchOutside(true);
        powerMenuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a click on position 2 sends the screenshot broadcast, whichever adapter was
                // used. Every other dismissal, including a touch outside or a back press, sends
                // dismissdialog.
                if (powerMenuDialogPosition == 2)
                    sendBroadcast(new Intent("com.home.taskarou.powermenu.screenshot"));
                else
                    sendBroadcast(new Intent("com.home.taskarou.powermenu.dismissdialog"));
            }
        });
        powerMenuDialog.show();
    }

    private DialogInterface.OnClickListener rebootButtonListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Negative values are not list rows, so only rows 0 (reboot) and 1 (recovery)
                    // change index.
                    if (which >= 0)
                        index = which;
                }
            };

    /**
     * Item meanings depend on which adapter built the menu. The item is recorded, system dialogs
     * are closed and the time is stamped before the switch, so a "globalactions" broadcast caused
     * by the action cannot reopen the custom menu within a second.
     */
    private DialogInterface.OnClickListener mDialogListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    powerMenuDialogPosition = which;
                    sendBroadcast(closeMenu);
                    powerMenuShownTime = SystemClock.uptimeMillis();
                    switch (which) {
                        case 0:
                            if (RootContext.isRootShellRunning())
                                powerOffDialog();
                            else {
                                // Set before the system power menu is opened, so the
                                // "globalactions" broadcast it causes is let through once. The
                                // menu opens 100 ms later on a one-shot Timer thread.
                                pausePowerMenu = true;
                                final Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        Utils.openPowerMenu(getBaseContext());
                                        timer.cancel();
                                    }
                                }, 100);
                            }
                            break;
                        case 1:
                            if (RootContext.isRootShellRunning())
                                rebootDialog();
                            else {
                                final Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Non-root item 1 starts the screen capture activity 200
                                        // ms later, in a new task because the caller is a service.
                                        startActivity(new Intent(getBaseContext(),
                                                ScreenCaptureImageActivity.class)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                        timer.cancel();
                                    }
                                }, 200);
                            }
                            break;
                        case 2:
                            // With root, item 2 captures the screen after 500 ms, while the
                            // dismiss listener sends the screenshot broadcast for position 2;
                            // without root, item 2 runs hide-bar detection.
                            if (RootContext.isRootShellRunning()) {
                                final Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        RootContext.screenCapture(getBaseContext());
                                        timer.cancel();
                                    }
                                }, 500);
                            } else {
                                CommonAction.hideBarDetection(getBaseContext());
                            }
                            break;
                        case 3:
                            if (RootContext.isRootShellRunning()) {
                                CommonAction.hideBarDetection(getBaseContext());
                            } else {
                                CommonAction.toggleMute(getBaseContext(), false);
                            }
                            break;
                        case 4:
                            if (RootContext.isRootShellRunning())
                                CommonAction.toggleAirplane(getBaseContext());
                            else {
                                // The torch is switched on a separate thread, and only when the
                                // device reports a flashlight.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Toggle torch if supported
                                        if (CommonAction.hasFlashlight(getBaseContext())) {
                                            CommonAction.switchFlash(getBaseContext());
                                        }
                                    }
                                }).start();
                            }
                            break;
                        case 5:
                            // Item 5 behaves the same with either adapter: it flips mobile data
                            // when a mobile connection exists and toggles mute otherwise.
                            if (Common.hasMobileConnection(getBaseContext())) {
                                if (mDataConManager.getMobileDataEnabled())
                                    mDataConManager.switchMobileEnableState(false);
                                else
                                    mDataConManager.switchMobileEnableState(true);
                            } else {
                                CommonAction.toggleMute(getBaseContext(), false);
                            }
                    }
                }
            };

    /**
     * Offers reboot or recovery with row 0 preselected, matching the reset of index to 0. The
     * positive listener is attached after show() because an AlertDialog's buttons do not exist
     * before it is shown. Unlike the power menu, FLAG_SHOW_WHEN_LOCKED is added whether or not the
     * screen is locked.
     */
    private void rebootDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                Common.themeColorForDialog(this)));
        String[] items = {getString(R.string.reboot), getString(R.string.recovery)};
        index = 0;
        AlertDialog alertDialog = builder.setTitle(R.string.reboot_device)
                .setSingleChoiceItems(items, 0, rebootButtonListener)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create();
        if (Common.isScreenLocked(this)) {
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        } else
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        alertDialog.show();
        Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new CustomListener(alertDialog, "reboot"));
        // After the dialog is shown, BlankActivity is started through a root "am start" command.
        RootContext.commandCapture(this,
                "am start -n com.lornevia.aiogestures/com.lornevia.activities" +
                        ".BlankActivity"
        );
    }

    /**
     * Same window setup and button wiring as rebootDialog, without a choice list and without
     * starting BlankActivity.
     */
    private void powerOffDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, Common.themeColorForDialog(this)))
                .setTitle(R.string.power_off)
                .setMessage(R.string.your_device_will_shut_down_)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create();
        if (Common.isScreenLocked(this)) {
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        } else
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        alertDialog.show();
        Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new CustomListener(alertDialog, "power_off"));
    }

    /**
     * Lets bound clients change trigger views live. Each method checks for a null trigger, so
     * calls made before the triggers exist do nothing. updateAllEdges and updateEdgesHeight make
     * the same call, and updateCornerSize sets the corner trigger's thickness.
     */
    public class TasKarouServiceBinder extends Binder {

        public void updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge triggerEdge, boolean isChecked) {
            if (mHTrigger != null) mHTrigger.updateView(triggerEdge, isChecked);
        }

        public void updateCornerEdgeView(CornerTrigger.CornerTriggerEdge triggerEdge, boolean isChecked) {
            if (mCTrigger != null) mCTrigger.updateView(triggerEdge, isChecked);
        }

        public void updateEdgesThickness(int input) {
            if (mHTrigger != null) mHTrigger.updateEdgesThickness(input);
        }

        public void updateAllEdges() {
            if (mHTrigger != null) mHTrigger.updateEdgesHeight();
        }

        public void updateCornerSize(int input) {
            if (mCTrigger != null) mCTrigger.updateEdgesThickness(input);
        }

        public void updateEdgesHeight() {
            if (mHTrigger != null) mHTrigger.updateEdgesHeight();
        }

        public void updateEdgesColor(int input) {
            if (mHTrigger != null) mHTrigger.updateEdgesColor(input);
            if (mCTrigger != null) mCTrigger.updateEdgesColor(input);
        }

        public void updateForegroundStatus(boolean isChecked) {
            putInForeground(isChecked);
        }

        // The edges are what opens the menu here: they are made again from the current settings.
        public void updatePieMenu() {
            recreateTrigger();
        }
    }

    /**
     * The slider works in steps of 25. The stored brightness, 100 if unset, becomes progress by
     * integer division, so 100 gives 4 and 255 gives 10, and each change writes 25 * progress, so
     * progress 10 stores 250. On release, progress / 10.0 is sent to BlankActivity, for example 4
     * gives 0.4.
     */
    private void customBrightnessSlider(Context mContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final View mView = LayoutInflater.from(mContext).inflate(R.layout.brightness_dialog,
                null, false);
        final CheckBox mButton = (CheckBox) mView.findViewById(R.id.autoBright);
        final SeekBar mSeekBar = (SeekBar) mView.findViewById(R.id.brightness_slider);
        if (CommonAction.isAutoBrightness(mContext))
            mButton.setChecked(true);
        else
            mButton.setChecked(false);
        int value = android.provider.Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 100);
        int newValue = (value / 25);
        mSeekBar.setProgress(newValue);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                android.provider.Settings.System.putInt(mContext.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 25 * progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                int newValue = seekBar.getProgress();
                float floatValue = (float) (newValue / 10.0);
                Intent intent = new Intent(mContext, BlankActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("changeBrightness");
                intent.putExtra("brightnessValue", floatValue);
                mContext.startActivity(intent);
            }
        });
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new mode is chosen from the current system setting, not from the checkbox
                // state, and the checkbox is then set to match it.
                if (CommonAction.isAutoBrightness(mContext)) {
                    android.provider.Settings.System.putInt(mContext.getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    mButton.setChecked(false);
                } else {
                    android.provider.Settings.System.putInt(mContext.getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    mButton.setChecked(true);
                }
            }
        });
        builder.setView(mView);
        brightnessDialog = builder.create();
        brightnessDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        brightnessDialog.setCanceledOnTouchOutside(true);
        // Every key event, including key-up and volume keys, dismisses the dialog; returning false
        // leaves the event for default handling.
        brightnessDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                dialog.dismiss();
                return false;
            }
        });
        // Shown at the top centre without dimming the screen behind it, so the change in
        // brightness stays visible while dragging.
        brightnessDialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        brightnessDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        brightnessDialog.show();
    }
}
