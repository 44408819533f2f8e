/*
 * Turns a stored gesture slot key into a feedback cue and a device action. The constructor loads
 * preferences, the vibrator and six sound samples into a SoundPool. A caller then picks a slot, a
 * toast flag and a feedback mode through one of the setData overloads before each run. run
 * resolves the slot to an action string, gives a touch sound or vibration, and dispatches on the
 * string's prefix and name to CommonAction, RootContext or a system service. The pool, sample IDs
 * and last toast live in fields, so one instance reuses them across runs.
 */
package com.torriTra.home.taskarou.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.torriTra.home.taskarou.Common;
import com.torriTra.home.taskarou.CommonAction;
import com.torriTra.home.taskarou.RootContext;
import com.torriTra.home.taskarou.service.NotificationService;
import com.lornevia.aiogestures.R;

public class ActionRunnable implements Runnable {

    /**
     * Action string resolved by the latest run: either a rewritten shortcut key or the value
     * stored under location + "_intent". Null means run does nothing.
     */
    String intent;
    public static final String TAG = CommonAction.class.getName();
    private SharedPreferences prefs;
    private Context mContext;
    private Toast mToast;
    private boolean mShowToast;
    /**
     * Feedback mode: 0 skips all feedback, 1 prefers the touch sound over vibration, and any other
     * value only vibrates.
     */
    private int doVibrate;
    private Vibrator vibrator;
    /**
     * soundCompleted is set by the load listener and read by playSound to choose between the pool
     * and a one-off MediaPlayer.
     */
    boolean mBoolean, soundCompleted;
    /**
     * location is the slot key from setData; newIntent is the action string with its "isApp_"
     * prefix removed.
     */
    private String location, newIntent;
    private SoundPool mSoundPool;
    /**
     * Sample IDs returned by SoundPool.load. Zero marks a sample not yet requested, which
     * findSound uses to skip reloading it.
     */
    private int sound1, sound2, sound3, sound4, sound5, touchSound;
    /**
     * Counts only loads that finished with status 0, so a single failed load keeps soundCompleted
     * false for good.
     */
    private int loadedSamples;

    public ActionRunnable(Context context){
        mContext = context;

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        }
        if (vibrator == null) {
            vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        }

        // Loading is asynchronous, so it starts here to give the samples time to finish before the
        // first run.
        findSound();
    }

    private void findSound(){
        if(mSoundPool == null){
            // Plays one stream at a time on the notification audio stream.
            mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);

            mSoundPool.setOnLoadCompleteListener(
                    new SoundPool.OnLoadCompleteListener(){
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status){
                            // This turns true only after all six samples have loaded.
                            if(status == 0 && ++loadedSamples == 6){
                                soundCompleted = true;
                            }

                        }
                    });
        }

        // Each guard skips a sample whose ID is already set, so calling findSound again does not
        // queue duplicate loads.
        if(sound1 == 0){
            sound1 = mSoundPool.load(mContext, R.raw.crystal_lock, 1);
        }
        if(sound2 == 0){
            sound2 = mSoundPool.load(mContext, R.raw.lens_flare_lock, 1);
        }
        if(sound3 == 0){
            sound3 = mSoundPool.load(mContext, R.raw.whitehole_lock, 1);
        }
        if(sound4 == 0){
            sound4 = mSoundPool.load(mContext, R.raw.lock40, 1);
        }
        if(sound5 == 0){
            sound5 = mSoundPool.load(mContext, R.raw.lock44, 1);
        }
        if(touchSound == 0){
            touchSound = mSoundPool.load(mContext, R.raw.touch_s_hw_touch, 1);
        }
    }

    /**
     * Same as the three-argument overload with showToast fixed to true.
     */
    public void setData(String data, int vibration){
        location = data;
        mShowToast = true;
        doVibrate = vibration;
    }

    /**
     * Saving the arguments to instance variables
     */
    public void setData(String data, boolean showToast, int vibration){
        location = data;
        mShowToast = showToast;
        doVibrate = vibration;
    }

    @Override
    public void run(){

        // Shortcut keys carry their action in the key itself and skip the preference lookup. For
        // example, "isShortcut_HOME" becomes "isApp_HOME". replace substitutes every occurrence of
        // the prefix.
        if(location.startsWith("isShortcut_")){
            intent = location.replace("isShortcut_", "isApp_");
        }else{
            // Other keys read a companion preference: slot "left" reads "left_intent". A missing
            // entry gives null, and then neither feedback nor any action happens.
            intent = prefs.getString(location + "_intent", null);
        }

        if(intent != null){
            // Feedback comes before the action. With mode 1, play_sound set and vibrate_feedback
            // left at its default, only the touch sound plays and the device does not vibrate.
            if(doVibrate != 0){
                if(doVibrate == 1){
                    if(prefs.getBoolean("play_sound", false)){
                        mSoundPool.play(touchSound, 1.0f, 1.0f, 0, 0, 1.0f); // play touch sound
                    }else if(prefs.getBoolean("vibrate_feedback", true)){ // if sound not enabled, check for vibration
                        // Vibration length in milliseconds comes from vibrate_strength, defaulting
                        // to 20.
                        vibrator.vibrate(prefs.getInt("vibrate_strength", 20));
                    }
                }else{
                    if(prefs.getBoolean("vibrate_feedback", true)){
                        vibrator.vibrate(prefs.getInt("vibrate_strength", 20));
                    }
                }
            }

            // A string with neither "isApp_" nor "short_" gets feedback but reaches no action.
            if (intent.startsWith("isApp_")){

                // For example, "isApp_BACK" becomes "BACK". A name that matches no branch below
                // and is not "NOACTION" is treated as an app reference.
                newIntent = intent.replace("isApp_", "");

                if (newIntent.equals("CAMERA")) {
                    // launch camera
                    if(RootContext.isRootShellRunning()){
                        // CAMERA, MENU and SEARCH need the root shell. Without it they show a long
                        // failure toast, which ignores both show_toast and mShowToast.
                        RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_CAMERA);
                    }else{
                        Toast.makeText(mContext, R.string.failed_to_acquire_root_access, Toast.LENGTH_LONG).show();
                    }

                } else if (newIntent.equals("HOME")) {
                    displayToast(R.string.home);
                    // go home
                    CommonAction.goHome(mContext);

                    // The close-system-dialogs broadcast is sent only on API level 21 and above.
                    if(Build.VERSION.SDK_INT >= 21){
                        mContext.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); // broadcast close system dialogs
                    }

                } else if (newIntent.equals("BACK")) {
                    displayToast(R.string.back);
                    // perform back
                    CommonAction.performBack(mContext);

                } else if (newIntent.equals("RECENT")) {
                    displayToast(R.string.recent_app);
                    // detect recent apps
                    CommonAction.recentAppsDetection(mContext);

                } else if (newIntent.equals("MENU")) {
                    if(RootContext.isRootShellRunning()){
                        displayToast(R.string.menu);
                        RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_MENU);
                    }else{
                        Toast.makeText(mContext, R.string.failed_to_acquire_root_access, Toast.LENGTH_LONG).show();
                    }

                } else if (newIntent.equals("SCREEN")) {
                    // The screen-off sound plays on a new thread. screenOff is called right away
                    // without waiting for it. A screen_off_sound of 0, the default, plays nothing;
                    // 1 to 5 pick a sample.
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run(){
                                    final int soundValue = prefs.getInt("screen_off_sound", 0);

                                    if (soundValue != 0)
                                        playSound(soundValue);
                                }
                            }).start(); // play sound in a separate thread

                    CommonAction.screenOff(mContext);

                }else if (newIntent.equals("POWER")) {
                    displayToast(R.string.power_menu);
                    RootContext.powerLongPress(mContext);

                } else if (newIntent.equals("SEARCH")) {
                    if(RootContext.isRootShellRunning()){
                        displayToast(R.string.search);
                        RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_SEARCH);
                    }else{
                        Toast.makeText(mContext, R.string.failed_to_acquire_root_access, Toast.LENGTH_LONG).show();
                    }

                } else if (newIntent.equals("SEARCHLONG")) {
                    displayToast(R.string.search_key_long_press);
                    CommonAction.longSearch(mContext);

                } else if (newIntent.equals("TEXTSEARCH")) {
                    displayToast(R.string.text_search);
                    CommonAction.textSearch(mContext);

                } else if (newIntent.equals("VOICE")) {
                    displayToast(R.string.voice_search);
                    CommonAction.voiceSearch(mContext);

                } else if (newIntent.equals("INPUT")) {
                    ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();

                } else if (newIntent.equals("ALTTAB")) {
                    displayToast(R.string.alt_tab);
                    CommonAction.altTab(mContext);

                } else if (newIntent.equals("KILL")) {
                    CommonAction.killApp(mContext);

                } else if (newIntent.equals("NOTIFICATIONPANEL")) {
                    displayToast(R.string.notification_panel);
                    CommonAction.showNotification(mContext, Build.VERSION.SDK_INT);

                } else if (newIntent.equals("QUICKSETTINGS")) {
                    displayToast(R.string.quick_settings);
                    CommonAction.showQuickSettings(mContext, Build.VERSION.SDK_INT);

                } else if (newIntent.equals("CUSTOMTOGGLES")) {
                    CommonAction.customToggle(mContext);

                } else if (newIntent.equals("SCREENSHOT")) {
                    RootContext.screenCapture(mContext);

                } else if (newIntent.equals("VOLUMEUP")) {
                    CommonAction.changeVolume(mContext, AudioManager.ADJUST_RAISE);

                } else if (newIntent.equals("VOLUMEDOWN")) {
                    CommonAction.changeVolume(mContext, AudioManager.ADJUST_LOWER);

                } else if (newIntent.equals("MUTE")) {
                    CommonAction.toggleMute(mContext, true);

                } else if (newIntent.equals("SAMEVOLUME")) {
                    CommonAction.changeVolume(mContext, AudioManager.ADJUST_SAME);

                } else if (newIntent.equals("PGDOWN")) {
                    if(Common.isAccessibilityServiceEnabled()){
                        // Page down is passed to NotificationService as the "page_down" action
                        // only when Common.isAccessibilityServiceEnabled returns true; otherwise
                        // nothing happens.
                        mContext.startService(new Intent(mContext, NotificationService.class).setAction("page_down"));
                    }

                } else if (newIntent.equals("SCROLL")) {
                    RootContext.backToTop(mContext);

                } else if (newIntent.equals("PREVIOUSTRACK")) {
                    CommonAction.controlMusic(mContext, KeyEvent.KEYCODE_MEDIA_PREVIOUS);

                } else if (newIntent.equals("PLAYPAUSE")) {
                    CommonAction.controlMusic(mContext, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);

                } else if (newIntent.equals("NEXTTRACK")) {
                    CommonAction.controlMusic(mContext, KeyEvent.KEYCODE_MEDIA_NEXT);

                }else if(newIntent.equals("HIDE")){
                    CommonAction.hideBarDetection(mContext);

                }else if(newIntent.equals("ACTIONS")){
                    // Passes the original slot key, not the action string.
                    CommonAction.showActionPanel(mContext, location);

                }else if(newIntent.equals("SETTINGS")){
                    CommonAction.launchSystemSetting(mContext);

                }else if(!newIntent.equals("NOACTION")){
                    // launch app
                    displayToast(prefs.getString(location, null));

                    // The toast above shows the text stored under the slot key itself, not under
                    // its "_intent" companion key.
                    CommonAction.parseApplication(newIntent, mContext);
                }

            }else if (intent.startsWith("short_")){ // custom shortcuts
                // Uses the same slot-key label. The full string, including its "short_" prefix,
                // goes to parseShortcut.
                displayToast(prefs.getString(location, null));

                CommonAction.parseShortcut(intent, mContext);
            }
        }

    }

    /**
     * Function to display toast
     */
    private void displayToast(int stringId){
        // A new toast is built only when none exists or the last one is no longer on screen. This
        // keeps rapid triggers from stacking toasts, but it also means a visible toast keeps its
        // old text. The new toast is stored even when it is not shown, and showing it needs both
        // the show_toast preference (default true) and mShowToast.
        if(mToast == null || !mToast.getView().isShown()){
            mToast = Toast.makeText(mContext, mContext.getString(stringId), Toast.LENGTH_SHORT);

            if(prefs.getBoolean("show_toast", true) && mShowToast){
                mToast.show();
            }
        }
    }

    /**
     * Function to display toast
     */
    private void displayToast(String text){
        // Same as the resource overload but takes ready text, which is used for app and shortcut
        // labels read from preferences.
        if(mToast == null || !mToast.getView().isShown()){
            mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);

            if(prefs.getBoolean("show_toast", true) && mShowToast){
                mToast.show();
            }
        }
    }

    /**
     * Play custom lock sound
     */
    private void playSound(int which){
        // Once all samples have loaded, the pool is used; before that, each call creates a new
        // MediaPlayer for the same raw sound. Values outside 1 to 5 play nothing.
        switch(which){
            case 1: // crystal lock
                if(soundCompleted){
                    mSoundPool.play(sound1, 1.0f, 1.0f, 0, 0, 1.0f);
                }else{
                    playOnce(R.raw.crystal_lock);
                }
                break;
            case 2: // lens flare lock
                if(soundCompleted){
                    mSoundPool.play(sound2, 1.0f, 1.0f, 0, 0, 1.0f);
                }else{
                    playOnce(R.raw.lens_flare_lock);
                }
                break;
            case 3: // white hole lock
                if(soundCompleted){
                    mSoundPool.play(sound3, 1.0f, 1.0f, 0, 0, 1.0f);
                }else{
                    playOnce(R.raw.whitehole_lock);
                }
                break;
            case 4:
                if(soundCompleted){
                    mSoundPool.play(sound4, 1.0f, 1.0f, 0, 0, 1.0f);
                }else{
                    playOnce(R.raw.lock40);
                }
                break;
            case 5:
                if(soundCompleted){
                    mSoundPool.play(sound5, 1.0f, 1.0f, 0, 0, 1.0f);
                }else{
                    playOnce(R.raw.lock44);
                }
                break;
       }
    }

    private void playOnce(int resId){
        // Fallback used before all samples have loaded. Each call creates its own player, so
        // overlapping calls can play together.
        MediaPlayer player = MediaPlayer.create(mContext, resId);
        // The listener frees each player once it finishes. Nothing stops or releases a player
        // earlier.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp){
                mp.release();
            }
        });
        player.start();
    }
}
