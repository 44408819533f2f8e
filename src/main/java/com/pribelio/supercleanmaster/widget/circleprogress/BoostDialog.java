/*
 * Shows a floating system dialog that reports free RAM as an animated arc and as an
 * "available/total" text, with a Boost button that kills background processes not on a reserved
 * list and then refreshes the figures. The constructor inflates the layout, shows the dialog and
 * fills the data. A Timer posts ticks to a Handler that raises the arc one step at a time toward
 * `freeMemoryPercent`. Boost runs `BoostAsyncTask`, which kills processes behind a progress dialog
 * and ends by calling `fillData` again. `timer`, `arcStore` and `freeMemoryPercent` are shared by
 * `fillData`, the handler and the dismiss listener.
 */
package com.pribelio.supercleanmaster.widget.circleprogress;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.lornevia.aiogestures.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Constructing an instance shows the dialog at once; callers then use isShowing and dismissDialog
 * to query or close it.
 */
public class BoostDialog {

    private ArcProgress arcStore;
    private Context context;
    private AlertDialog boostDialog;
    /**
     * Replaced by each fillData call; cancelled by the handler when the arc reaches its target,
     * and by the dismiss listener.
     */
    private Timer timer;
    private TextView capacity, empty;
    /**
     * Written by fillData and read by the handler on the handler's thread; it holds the percentage
     * before truncation.
     */
    private double freeMemoryPercent;

    private static final String TAG = "";

    /**
     * The no-argument Handler binds to the Looper of the thread that builds BoostDialog, so the
     * arc is updated there even though the ticks come from the Timer's own thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Each timer tick moves the arc up by 1 until it reaches the truncated free-memory
            // percentage, e.g. freeMemoryPercent = 37.5 stops at 37, about 37 ticks of 10 ms. When freeMemoryPercent is below 1,
            // the first message already cancels the timer.
            if (arcStore.getProgress() >= (int) freeMemoryPercent) {
                // Messages already queued still arrive after this and take this branch again;
                // calling cancel a second time has no further effect.
                timer.cancel();
            } else {
                arcStore.setProgress(arcStore.getProgress() + 1);
            }
        }
    };

    /**
     * The order matters: the views must be found before fillData uses them, and showDialog must
     * create boostDialog before presentShowcaseView attaches to it.
     */
    public BoostDialog(Context context) {

        this.context = context;

        View view = LayoutInflater.from(context).inflate(R.layout.boost_dialog, null);
        arcStore = (ArcProgress) view.findViewById(R.id.arc_store);

        Animation fadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        arcStore.startAnimation(fadeInAnimation);

        capacity = (TextView) view.findViewById(R.id.capacity);
        empty = (TextView) view.findViewById(R.id.empty);

        showDialog(view);
        fillData();

        // A NullPointerException from the showcase is printed and swallowed, so the dialog and its
        // data stay up without the hint.
        try {
            presentShowcaseView(context, empty, 1000);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Inner (non-static) class: doInBackground reads the outer context, and onPostExecute calls
     * the outer fillData. The URL parameter type is unused; execute() is called with no arguments.
     */
    class BoostAsyncTask extends AsyncTask<URL, Integer, String> {

        private Context mContext;
        private ProgressDialog mDialog;

        public BoostAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {

            // Picks a light device-default dialog theme, using the style resource from API 23 and
            // the ProgressDialog constant below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mDialog = new ProgressDialog(mContext, android.R.style.Theme_DeviceDefault_Light_Dialog);
            } else {
                mDialog = new ProgressDialog(mContext, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
            }

            mDialog.setMessage(mContext.getString(R.string.cleaning_));
            mDialog.setCancelable(true);
            // Gives the progress dialog a system window type, as the boost dialog has, so it can
            // appear over other apps.
            mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            mDialog.show();
        }

        @Override
        protected String doInBackground(URL... params) {

            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);


            // From API 22, ActivityManager.getRunningAppProcesses reports only the caller's own
            // processes, so the list comes from AndroidProcesses instead.
            if (Build.VERSION.SDK_INT >= 22) {


                // i is the 1-based count sent as progress; z is the pause in ms after each
                // process, starting at 30 and dropping by one, e.g. five processes sleep
                // 30+29+28+27+26 = 140 ms in all.
                int i = 1, z = 30;
                List<ActivityManager.RunningAppProcessInfo> listProcesses = AndroidProcesses.getRunningAppProcessInfo(context);
                // With fewer than 3 processes the maximum is left as it was; with 10 it becomes 8.
                if (listProcesses.size() >= 3) {
                    mDialog.setMax(listProcesses.size() - 2);
                }
                for (ActivityManager.RunningAppProcessInfo processInfo : listProcesses) {
                    // Drops any ":suffix" from the process name, e.g. "com.example.app:remote"
                    // becomes "com.example.app", so the reserved check and the kill use the
                    // package part.
                    String pn = processInfo.processName.split(":")[0];

                    if (!getReservedList(context).contains(pn))
                        am.killBackgroundProcesses(pn);

                    Common.sleepThread(z);
                    z--;

                    // Queued to onProgressUpdate on the UI thread, since the dialog cannot be
                    // touched from this worker thread.
                    publishProgress(i);
                    i++;
                }

            } else {


                int i = 1, z = 30;
                // Before API 22 the system call still lists other apps' processes; the loop below
                // matches the one above.
                List<ActivityManager.RunningAppProcessInfo> listProcesses = am.getRunningAppProcesses();
                if (listProcesses.size() >= 3) {
                    mDialog.setMax(listProcesses.size() - 2);
                }
                for (ActivityManager.RunningAppProcessInfo processInfo : listProcesses) {
                    String pn = processInfo.processName.split(":")[0];

                    if (!getReservedList(context).contains(pn)) {
                        am.killBackgroundProcesses(pn);
                    }

                    Common.sleepThread(z);
                    z--;

                    publishProgress(i);
                    i++;
                }

            }

            // The result is not used; onPostExecute only dismisses the dialog and refreshes.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            mDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mDialog.dismiss();
            // Re-reads memory after the kills and restarts the arc from 0 toward the new free
            // percentage.
            fillData();
        }
    }

    /**
     * Builds a fresh list on each call: the app's own package, the enabled keyboards, the current
     * launcher, then fixed system and vendor names. The caller tests membership with
     * List.contains, so a name is kept only when it is exactly equal.
     */
    private static List<String> getReservedList(Context context) {

        List<String> reservedPackages = new ArrayList<>();

        reservedPackages.add(context.getPackageName());
        reservedPackages.addAll(CommonAction.getEnabledKeyboard(context));
        reservedPackages.add(Common.getLauncherName(context));

        reservedPackages.add("system");
        reservedPackages.add("android");
        reservedPackages.add("com.android.wallpaper");
        reservedPackages.add("com.google.process.gapps");
        reservedPackages.add("android.process.acore");
        reservedPackages.add("android.process.media");
        reservedPackages.add("com.android.phone");
        reservedPackages.add("com.android.providers.telephony");
        reservedPackages.add("com.android.bluetooth");
        reservedPackages.add("com.android.certinstaller");
        reservedPackages.add("com.android.contacts");
        reservedPackages.add("com.android.defcontainer");
        reservedPackages.add("com.android.deskclock");
        reservedPackages.add("com.android.development");
        reservedPackages.add("com.android.emailpolicy");
        reservedPackages.add("com.android.htcsettings");
        reservedPackages.add("com.android.htmlviewer");
        reservedPackages.add("com.android.inputmethod.latin");
        reservedPackages.add("com.android.launcher");
        reservedPackages.add("com.android.magicsmoke");
        reservedPackages.add("com.android.packageinstaller");
        reservedPackages.add("com.android.protips");
        reservedPackages.add("com.android.quicksearchbox");
        reservedPackages.add("com.android.server.vpn");
        reservedPackages.add("com.android.settings");
        reservedPackages.add("com.android.spare_parts");
        reservedPackages.add("com.android.stk");
        reservedPackages.add("com.android.providers.subscribedfeeds");
        reservedPackages.add("com.google.android.backup");
        reservedPackages.add("com.google.android.feedback");
        reservedPackages.add("com.google.android.googlequicksearchbox");
        reservedPackages.add("com.android.providers.contacts");
        reservedPackages.add("com.android.providers.downloads");
        reservedPackages.add("com.android.providers.drm");
        reservedPackages.add("com.android.providers.media");
        reservedPackages.add("com.google.android.location");
        reservedPackages.add("android.tts");
        reservedPackages.add("com.google.android.syncadapters.calendar");
        reservedPackages.add("com.google.android.syncadapters.contacts");
        reservedPackages.add("com.htc.copyright");
        reservedPackages.add("com.noshufou.android.su");
        reservedPackages.add("com.sec.android.app.lbstestmode");
        reservedPackages.add("net.samdroid.samdroidtools");
        reservedPackages.add("org.openintents.filemanager");
        reservedPackages.add("com.android.server.vpn.enterprise");
        reservedPackages.add("com.android.smspush");
        reservedPackages.add("com.android.hiddenmenu");
        reservedPackages.add("com.samsung.syncmlservice");
        reservedPackages.add("com.sec.android.app.bluetoothtest");
        reservedPackages.add("com.android.providers.assisteddialing");
        reservedPackages.add("com.samsung.sec.android.application.csc");
        reservedPackages.add("com.sec.android.inputmethod");
        reservedPackages.add("com.google.android.gsf");
        reservedPackages.add("com.android.server.device.enterprise");
        reservedPackages.add("com.android.providers.security");
        reservedPackages.add("com.sec.android.sCloudRelayData");
        reservedPackages.add("com.android.vending");
        reservedPackages.add("com.samsung.vmmhux");
        reservedPackages.add("com.sec.android.provider.logsprovider");
        reservedPackages.add("com.android.providers.applications");
        reservedPackages.add("com.android.providers.userdictionary");
        reservedPackages.add("com.android.alarmclock");
        reservedPackages.add("com.android.dialer");
        reservedPackages.add("com.android.nfc");
        reservedPackages.add("com.android.MtpApplication");
        reservedPackages.add("com.android.calendar");
        reservedPackages.add("com.android.mms");
        reservedPackages.add("com.android.keychain");
        reservedPackages.add("com.android.inputmethod.pinyin");
        reservedPackages.add("com.android.clock");
        reservedPackages.add("com.android.music");
        reservedPackages.add("com.android.phasebeam");
        reservedPackages.add("com.google.android.gms");
        reservedPackages.add("com.google.android.gsf.login");
        reservedPackages.add("com.google.android.inputmethod.pinyin");
        reservedPackages.add("com.google.android.providers.gmail");
        reservedPackages.add("com.google.android.apps.gtalkservice");
        reservedPackages.add("com.google.android.googleapps");
        reservedPackages.add("com.google.android.talk");
        reservedPackages.add("com.google.android.gm");
        reservedPackages.add("com.google.android.apps.uploader");
        reservedPackages.add("com.google.android.apps.maps:FriendService");
        reservedPackages.add("com.google.android.partnersetup");
        reservedPackages.add("com.android.voicedialer");
        reservedPackages.add("com.android.providers.calendar");
        reservedPackages.add("com.tmobile.myfaves");
        reservedPackages.add("com.svox.pico");
        reservedPackages.add("com.osp.app.signin");
        reservedPackages.add("com.android.activate");
        reservedPackages.add("com.zxly.assist");
        reservedPackages.add("com.samsung.android.providers.context");
        reservedPackages.add("com.motorola.usb");
        reservedPackages.add("com.android.systemui");
        reservedPackages.add("com.android.providers.settings");
        reservedPackages.add("com.motorola.mmsp.motohome");
        reservedPackages.add("com.motorola.hiddenmenu");
        reservedPackages.add("com.motorola.thumbnailservice");
        reservedPackages.add("com.sec.android.widgetapp.favoriteswidget");
        reservedPackages.add("com.motorola.blur.home.synccontrol");
        reservedPackages.add("com.motorola.blur.friendfeed");
        reservedPackages.add("com.sec.android.app.keyguard");
        reservedPackages.add("com.meizu.mzsyncservice");

        return reservedPackages;
    }

    /**
     * Bytes currently available, from a fresh MemoryInfo snapshot.
     */
    private static long getAvailMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    /**
     * Total bytes, from a separate snapshot, so the two figures are read at slightly different
     * moments.
     */
    private static long getTotalMemory(Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.totalMem;
    }


    /**
     * The hint is drawn over boostDialog and points at the given view after withDelay ms.
     */
    private void presentShowcaseView(Context context, View tv, int withDelay) {

        new MaterialShowcaseView.Builder(context)
                .setTarget(tv)
                .setDismissText(context.getString(R.string.got_it))
                .setContentText(context.getString(R.string.this_feature_is_provided_by))
                .setDelay(withDelay)
                .singleUse(("10")) // provide a unique ID used to ensure it is only shown once
                .show(boostDialog);
    }

    private void showDialog(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setView(view);
        // A null listener is used here because the real one is attached after show, which keeps
        // the dialog open when Boost is tapped; Close keeps the default dismiss.
        builder.setPositiveButton(R.string.boost, null);
        builder.setNegativeButton(R.string.close, null);
        boostDialog = builder.create();
        boostDialog.setCancelable(false);
        // The dialog ignores cancel, but any key event, such as Back, dismisses it. Returning
        // false lets the event continue to other handlers.
        boostDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                dialog.dismiss();
                return false;
            }
        });

        // A system alert window lets the dialog be shown from a context that is not an activity,
        // above other apps.
        boostDialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Stops the arc animation and broadcasts the dismiss action so that other components can
        // react to the dialog closing.
        boostDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (timer != null)
                    timer.cancel();

                context.sendBroadcast(new Intent("com.home.taskarou.powermenu.dismissdialog"));
            }
        });

        // The buttons exist only once the dialog is shown, so on tablets their text size is set in
        // the show listener.
        if (Common.isTablet(context)) {
            boostDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface mDialog) {
                    Button btnPositive = boostDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    btnPositive.setTextSize(20f);
                    Button btnNegative = boostDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    btnNegative.setTextSize(20f);
                }
            });
        }
        boostDialog.show();

        // getButton returns null until show() has run, so the listener is attached only after it.
        Button theButton = boostDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new CustomListener(context));
    }

    /**
     * AsyncTask instances run only once, so each tap builds a new BoostAsyncTask.
     */
    private class CustomListener implements View.OnClickListener {
        private Context context;

        private CustomListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {

            new BoostAsyncTask(context).execute();
        }
    }

    public void dismissDialog() {
        if (boostDialog != null)
            boostDialog.dismiss();
    }

    public boolean isShowing() {
        return boostDialog != null && boostDialog.isShowing();
    }

    /**
     * Computes free memory as a percentage, e.g. 2 GB available of 5 GB gives 40.0, so the arc
     * climbs from 0 to 40. Cancelling the old timer first stops two timers from driving the arc at
     * once.
     */
    private void fillData() {

        if (timer != null)
            timer.cancel();
        timer = new Timer();

        long availMem = getAvailMemory(context);
        long totalMem = getTotalMemory(context);
        freeMemoryPercent = (((double) availMem / (double) totalMem) * 100);

        arcStore.setProgress(0);

        if (Common.isTablet(context))
            arcStore.setSuffixText(" %");
        else arcStore.setSuffixText("%");

        // Shows both amounts through StorageUtil.convertStorage, joined by "/", as available over
        // total.
        String textToSet = StorageUtil.convertStorage(availMem) + "/" + StorageUtil.convertStorage(totalMem);

        capacity.setText(textToSet);

        // Sends one tick at once, so the arc moves off 0 before the timer's first run.
        mHandler.obtainMessage(1).sendToTarget();


        // animate the arc one step at a time until it reaches the free-memory percentage
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.obtainMessage(1).sendToTarget();
            }
        }, 100, 10);
    }
}
