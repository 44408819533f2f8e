/*
 * Hosts an android.preference hierarchy inside a support ListFragment by driving the framework
 * PreferenceManager through reflection on its hidden constructor and methods. It also ties each
 * gesture-trigger preference to the background TaskarouService. onCreate builds the manager,
 * inflates the XML resource into a screen and posts a bind message, and the Handler later binds
 * that screen to the single ListView that onCreateView returns. On each resume, initPreferences
 * starts and binds the service when a start preference is set and attaches one shared change
 * listener to the preferences. That listener pushes edge and corner flags to the bound binder,
 * writes or clears SharedPreferences keys, and opens the action picker. Binding state is shared by
 * bindKM, unbindKM and the ServiceConnection through two AtomicBooleans, and onStop unbinds.
 */
package com.lornevia.aiogestures;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.torriTra.home.taskarou.service.PersistentStatusbarService;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.trigger.CornerTrigger;
import com.home.taskarou.trigger.HorizontalTrigger;
import com.torriTra.home.taskarou.util.MenuActionsSelection;
import com.torriTra.home.taskarou.util.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows a list of preferences that can be modified
 *
 * Each setting action is handled in this class
 */
@SuppressLint("ValidFragment")
public class PreferenceFragment2 extends ListFragment {
    /**
     * The framework re-creates fragments through this no-argument constructor; xmlId is then
     * restored in onCreate from the "xml" entry that onSaveInstanceState writes.
     */
    public PreferenceFragment2() {
    }

    /**
     * Takes the XML resource that onCreate inflates; the class-level ValidFragment suppression is
     * what allows this non-default constructor.
     */
    public PreferenceFragment2(int xmlId) {
        this.xmlId = xmlId;
    }

    /**
     * These keys are compared against the changed preference's key in the listener, and
     * refreshViews reads the same lowercase keys as booleans. The uppercase forms such as
     * "MOUSE_FIRST_LEFT" are separate SharedPreferences string keys that hold the summary text of
     * the chosen action, plus an "_intent" companion key.
     */
    public static String START_PREF = "stylus_startPref";
    public static String MOUSE_FIRST_LEFT = "mouse_first_left";
    public static String MOUSE_FIRST_RIGHT = "mouse_first_right";
    public static String MOUSE_FIRST_TOP = "mouse_first_top";
    public static String MOUSE_FIRST_BOTTOM = "mouse_first_bottom";
    public static String MOUSE_FIRST_TOPLEFT = "mouse_first_topleft";
    public static String MOUSE_FIRST_TOPRIGHT = "mouse_first_topright";
    public static String MOUSE_FIRST_BOTTOMRIGHT = "mouse_first_bottomright";
    public static String MOUSE_FIRST_BOTTOMLEFT = "mouse_first_bottomleft";
    /**
     * The what code of the single message type the Handler handles; postBindPreferences uses it to
     * check whether a bind is already queued.
     */
    private final static int MSG_BIND_PREFERENCES = 0;
    /**
     * Request code handed to the hidden PreferenceManager constructor.
     */
    private final static int FIRST_REQUEST_CODE = 100;
    /**
     * Loading indicator shown before the service starts or the action picker opens; onResume
     * dismisses it when the fragment comes back.
     */
    ProgressHUD mProgressHUD;

    /**
     * Inflated once in onCreate and returned from every onCreateView, so the same list survives
     * view re-creation; onDestroy drops it.
     */
    private ListView lv;
    private PreferenceManager mPreferenceManager;
    private int xmlId;
    /**
     * Kept in a field so the status bar dialog's click handler can update its summary;
     * initPreferences assigns it.
     */
    CheckBoxPreference swipe_status_bar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // The returned list was created in onCreate, so onCreate must already have run; a bind is
        // posted again because the list is being attached to a new container.
        postBindPreferences();
        return lv;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A view that still has a parent cannot be added to another ViewGroup, so the list is
        // detached here for the next onCreateView to reuse it.
        ViewParent p = lv.getParent();
        if (p != null) {
            ((ViewGroup) p).removeView(lv);
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // A saved Bundle takes precedence over the constructor argument, so re-creation through
        // the no-argument constructor still knows which XML to inflate.
        if (b != null) {
            xmlId = b.getInt("xml");
        }
        // The manager must exist first, because addPreferencesFromResource and getPreferenceScreen
        // invoke hidden methods on it; the list is inflated without a parent and attached later in
        // onCreateView.
        mPreferenceManager = onCreatePreferenceManager();
        lv = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.preference_list_content, null);
        lv.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
        // Inflation ends in setPreferenceScreen, which may already have queued a bind; the
        // following post then returns early because of the pending-message check.
        addPreferencesFromResource(xmlId);
        postBindPreferences();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The hidden dispatchActivityDestroy call lets the manager notify its registered
        // listeners. Any reflection failure, such as the method being absent on a platform
        // version, is printed and ignored.
        lv = null;
        try {
            Method m = PreferenceManager.class.getDeclaredMethod("dispatchActivityDestroy");
            m.setAccessible(true);
            m.invoke(mPreferenceManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the resource id under the same "xml" key that onCreate reads back.
        outState.putInt("xml", xmlId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Forwards results to the hidden dispatchActivityResult, so preferences that started
            // activities with request codes receive their results.
            Method m = PreferenceManager.class.getDeclaredMethod("dispatchActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(mPreferenceManager, requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler uses the Looper of the thread that constructs the fragment, so
     * binding runs on a later pass of that loop rather than inline.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BIND_PREFERENCES:
                    bindPreferences();
                    break;
            }
        }
    };

    /**
     * Keeps at most one bind message queued. For example, if setPreferenceScreen posts during
     * onCreate and onCreate then posts again before the loop runs, the second call returns here
     * and the list is bound once.
     */
    private void postBindPreferences() {
        if (mHandler.hasMessages(MSG_BIND_PREFERENCES)) {
            return;
        }
        mHandler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
    }

    /**
     * Set only by mConnection when the service connects, and cleared on unbind or disconnect.
     * Because binding is asynchronous, every use checks it for null.
     */
    protected TaskarouService.TasKarouServiceBinder mBinder;
    /**
     * True from onServiceConnected until a disconnect or unbindKM; bindKM skips binding while it
     * is set.
     */
    protected AtomicBoolean mBound = new AtomicBoolean(false);
    /**
     * True once bindService has returned true, so unbindKM only calls unbindService for a binding
     * that was actually requested.
     */
    private final AtomicBoolean mBindRequested = new AtomicBoolean(false);

    /**
     * Attaches the screen's adapter to the list. It does nothing when there is no screen, as when
     * the manager could not be created.
     */
    private void bindPreferences() {
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.bind(lv);
        }
    }

    /**
     * Calls the hidden PreferenceManager(Activity, int) constructor. On failure it returns null;
     * later reflective invokes on the null manager then throw inside their try blocks, and
     * findPreference returns null.
     */
    private PreferenceManager onCreatePreferenceManager() {
        PreferenceManager manager;
        try {
            Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            manager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            manager = null;
        }
        return manager;
    }

    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    /**
     * The hidden setPreferences returns true only when the screen actually changed, and only then,
     * with a non-null screen, is a bind posted.
     */
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
            m.setAccessible(true);
            boolean result = (Boolean) m.invoke(mPreferenceManager, preferenceScreen);
            if (result && preferenceScreen != null) {
                postBindPreferences();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the manager's current screen through a hidden getter, and returns null if the
     * reflective call fails.
     */
    public PreferenceScreen getPreferenceScreen() {
        PreferenceScreen screen;
        try {
            Method m = PreferenceManager.class.getDeclaredMethod("getPreferenceScreen");
            m.setAccessible(true);
            screen = (PreferenceScreen) m.invoke(mPreferenceManager);
        } catch (Exception e) {
            e.printStackTrace();
            screen = null;
        }
        return screen;
    }

    public void addPreferencesFromIntent(Intent intent) {
        throw new RuntimeException("too lazy to include this bs");

    }

    /**
     * Passes the current screen, null on the first call, as the root to inflate into, then
     * installs the result through setPreferenceScreen, which posts the bind.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
            m.setAccessible(true);
            PreferenceScreen prefScreen = (PreferenceScreen) m.invoke(mPreferenceManager, getActivity(), preferencesResId, getPreferenceScreen());
            setPreferenceScreen(prefScreen);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the manager could not be created, instead of throwing.
     */
    public Preference findPreference(CharSequence key) {
        return mPreferenceManager == null ? null : mPreferenceManager.findPreference(key);
    }

    @Override
    public void onResume() {
        // initPreferences runs on every resume, so listeners and summaries are refreshed after
        // returning from the action picker, which may have stored a new summary.
        super.onResume();
        initPreferences();
        // close the statusbar if it is down
        Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getActivity().sendBroadcast(closeDialogs);
        //dismiss progress bar if it was loading
        if (mProgressHUD != null) {
            // Closes the indicator that was shown before the picker activity started.
            mProgressHUD.dismiss();
        }
    }

    /**
     * One listener shared by every preference, dispatched on the key. Returning true accepts the
     * new value; only the tap_status_bar branch can return false, which leaves the checkbox
     * unchanged. Every edit is committed synchronously.
     */
    final Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final String prefKey = preference.getKey();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final SharedPreferences.Editor editor = prefs.edit();

            if (prefKey.equals(START_PREF)) {
                // The top edge is switched off on the binder first, whatever the new value is.
                if (mBinder != null) {
                    mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.TOP, false);
                }

                Boolean actualValue = (Boolean) newValue;
                // When the switch turns on, the mouse and touch start flags are cleared, and
                // stylus_count is incremented (0 becomes 1 on first use). pageNumber is set to 2,
                // and refreshViews pushes the stored edge flags to the binder if it is already
                // connected.
                if (actualValue) {
                    editor.putBoolean("mouse_startPref", false).commit();
                    editor.putBoolean("touch_startPref", false).commit();
                    editor.putInt("stylus_count", prefs.getInt("stylus_count", 0) + 1).commit();
                    editor.putInt("pageNumber", 2).commit();
                    refreshViews();

                    // When the last tab is "stylus", which is also the default when unset, the
                    // indicator is shown and a worker thread waits 500 ms before starting the
                    // service. Otherwise the activity finishes and the app restarts.
                    if (prefs.getString("lastTab", "stylus").equals("stylus")) {
                        getActivity().invalidateOptionsMenu();
                        mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                    launchService();
                                    if (mProgressHUD != null) {
                                        mProgressHUD.dismiss();
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        getActivity().finish();
                        Common.restartTheApp(getActivity());
                    }

                    // lastTab is recorded as "stylus" on both paths of this branch.
                    editor.putString("lastTab", "stylus").commit();
                } else {//to stop the service when uncheck the startup service
                    // Turning the switch off goes to the home screen and then stops the service;
                    // stopService unbinds first.
                    editor.putString("lastTab", "stylus").commit();
                    CommonAction.goHome(getActivity());
                    stopService();
                }
            } else if (prefKey.equals(MOUSE_FIRST_LEFT)) {
                // Each edge branch follows one pattern. The new flag goes to the binder. When
                // checked, the indicator is shown while firstLoad is still true (its default), and
                // MenuActionsSelection opens with the uppercase key as the "Action" extra. When
                // unchecked, the stored summary and its "_intent" key are removed and the summary
                // is cleared.
                if (mBinder != null) mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.LEFT, (Boolean) newValue);
                if ((Boolean) newValue == true) {
                    if (prefs.getBoolean("firstLoad", true)) {
                        mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
                    }
                    Intent selectionIntent = new Intent(getActivity(), MenuActionsSelection.class);
                    selectionIntent.putExtra("Action", "MOUSE_FIRST_LEFT");
                    startActivity(selectionIntent);
                } else {
                    editor.remove("MOUSE_FIRST_LEFT").commit();
                    editor.remove("MOUSE_FIRST_LEFT_intent").commit();
                    preference.setSummary(null);
                }
            } else if (prefKey.equals(MOUSE_FIRST_RIGHT)) {
                if (mBinder != null) mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.RIGHT, (Boolean) newValue);
                if ((Boolean) newValue == true) {
                    if (prefs.getBoolean("firstLoad", true)) {
                        mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
                    }
                    Intent selectionIntent = new Intent(getActivity(), MenuActionsSelection.class);
                    selectionIntent.putExtra("Action", "MOUSE_FIRST_RIGHT");
                    startActivity(selectionIntent);
                } else {
                    editor.remove("MOUSE_FIRST_RIGHT").commit();
                    editor.remove("MOUSE_FIRST_RIGHT_intent").commit();
                    preference.setSummary(null);
                }
            } else if (prefKey.equals(MOUSE_FIRST_TOP)) {
                if (mBinder != null) mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.TOP, (Boolean) newValue);
                if ((Boolean) newValue == true) {
                    if (prefs.getBoolean("firstLoad", true)) {
                        mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
                    }
                    Intent selectionIntent = new Intent(getActivity(), MenuActionsSelection.class);
                    selectionIntent.putExtra("Action", "MOUSE_FIRST_TOP");
                    startActivity(selectionIntent);
                } else {
                    editor.remove("MOUSE_FIRST_TOP").commit();
                    editor.remove("MOUSE_FIRST_TOP_intent").commit();
                    preference.setSummary(null);
                }
            } else if (prefKey.equals(MOUSE_FIRST_BOTTOM)) {
                if (mBinder != null) mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, (Boolean) newValue);
                if ((Boolean) newValue == true) {
                    if (prefs.getBoolean("firstLoad", true)) {
                        mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
                    }
                    Intent selectionIntent = new Intent(getActivity(), MenuActionsSelection.class);
                    selectionIntent.putExtra("Action", "MOUSE_FIRST_BOTTOM");
                    startActivity(selectionIntent);
                } else {
                    editor.remove("MOUSE_FIRST_BOTTOM").commit();
                    editor.remove("MOUSE_FIRST_BOTTOM_intent").commit();
                    preference.setSummary(null);
                }
            } else if (prefKey.equals(MOUSE_FIRST_TOPLEFT)) {
                // The corner branches follow the edge pattern but call updateCornerEdgeView with a
                // CornerTriggerEdge value.
                if (mBinder != null) mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.TOPLEFT, (Boolean) newValue);
                if ((Boolean) newValue == true) {
                    if (prefs.getBoolean("firstLoad", true)) {
                        mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
                    }
                    Intent selectionIntent = new Intent(getActivity(), MenuActionsSelection.class);
                    selectionIntent.putExtra("Action", "MOUSE_FIRST_TOPLEFT");
                    startActivity(selectionIntent);
                } else {
                    editor.remove("MOUSE_FIRST_TOPLEFT").commit();
                    editor.remove("MOUSE_FIRST_TOPLEFT_intent").commit();
                    preference.setSummary(null);
                }
            } else if (prefKey.equals(MOUSE_FIRST_TOPRIGHT)) {
                if (mBinder != null) mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.TOPRIGHT, (Boolean) newValue);
                if ((Boolean) newValue == true) {
                    if (prefs.getBoolean("firstLoad", true)) {
                        mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
                    }
                    Intent selectionIntent = new Intent(getActivity(), MenuActionsSelection.class);
                    selectionIntent.putExtra("Action", "MOUSE_FIRST_TOPRIGHT");
                    startActivity(selectionIntent);
                } else {
                    editor.remove("MOUSE_FIRST_TOPRIGHT").commit();
                    editor.remove("MOUSE_FIRST_TOPRIGHT_intent").commit();
                    preference.setSummary(null);
                }
            } else if (prefKey.equals(MOUSE_FIRST_BOTTOMLEFT)) {
                if (mBinder != null) mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.BOTTOMLEFT, (Boolean) newValue);
                if ((Boolean) newValue == true) {
                    if (prefs.getBoolean("firstLoad", true)) {
                        mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
                    }
                    Intent selectionIntent = new Intent(getActivity(), MenuActionsSelection.class);
                    selectionIntent.putExtra("Action", "MOUSE_FIRST_BOTTOMLEFT");
                    startActivity(selectionIntent);
                } else {
                    editor.remove("MOUSE_FIRST_BOTTOMLEFT").commit();
                    editor.remove("MOUSE_FIRST_BOTTOMLEFT_intent").commit();
                    preference.setSummary(null);
                }
            } else if (prefKey.equals(MOUSE_FIRST_BOTTOMRIGHT)) {
                if (mBinder != null) mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.BOTTOMRIGHT, (Boolean) newValue);
                if ((Boolean) newValue == true) {
                    if (prefs.getBoolean("firstLoad", true)) {
                        mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
                    }
                    Intent selectionIntent = new Intent(getActivity(), MenuActionsSelection.class);
                    selectionIntent.putExtra("Action", "MOUSE_FIRST_BOTTOMRIGHT");
                    startActivity(selectionIntent);
                } else {
                    editor.remove("MOUSE_FIRST_BOTTOMRIGHT").commit();
                    editor.remove("MOUSE_FIRST_BOTTOMRIGHT_intent").commit();
                    preference.setSummary(null);
                }
            } else if (prefKey.equals("tap_status_bar")) {
                if ((Boolean) newValue == true) {
                    // Returning false rejects the check while the accessibility service is off, so
                    // the box stays unchecked after the hint is shown.
                    if (!Common.isAccessibilityServiceEnabled()) {//check if accessibility service is running
                        MainActivity.showMessage(getString(R.string.hint_you_need_to_enable), R.string.hint_you_need_to_enable);
                        return false;
                    }

                    if (prefs.getBoolean("firstLoad", true)) {
                        mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true);
                    }
                    Intent selectionIntent = new Intent(getActivity(), MenuActionsSelection.class);
                    selectionIntent.putExtra("Action", "TAP_STATUS_BAR");
                    startActivity(selectionIntent);
                } else {
                    editor.remove("TAP_STATUS_BAR").commit();
                    editor.remove("TAP_STATUS_BAR_intent").commit();
                    // TAP_STATUS_BAR was just removed, so this lookup falls back to the default
                    // hint text and the summary resets to it.
                    preference.setSummary(prefs.getString("TAP_STATUS_BAR", getString(R.string._2_or_3_taps_on_the_status_bar_to_perform_actions_)));
                }
            } else if (prefKey.equals("swipe_status_bar")) {
                // Checking this preference opens the style dialog and starts the status bar
                // service; unchecking stops that service and restores the default summary.
                if ((Boolean) newValue == true) {
                    showStatusBarDialog();
                    getActivity().startService(new Intent(getActivity(), PersistentStatusbarService.class));
                } else {
                    getActivity().stopService(new Intent(getActivity(), PersistentStatusbarService.class));
                    preference.setSummary(getString(R.string.status_bar_can_be_pulled_down_in_full_screen_games_));
                }
            }
            // the start preference has no transition animation
            if (!prefKey.equals(START_PREF) && prefs.getBoolean("show_animation", true)) {
                // Applies the show and close animations to the next activity transition, such as
                // the picker launch, for every key except the start switch, while show_animation
                // is true (its default).
                getActivity().overridePendingTransition(R.anim.show, R.anim.close);
            }
            return true;
        }
    };

    private void initPreferences() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // When any of the three start flags is set, the service is started and bound on every
        // resume; bindKM skips binding if a connection already exists.
        if (prefs.getBoolean("mouse_startPref", false) || prefs.getBoolean("touch_startPref", false) || prefs.getBoolean("stylus_startPref", false)) {
            launchService();
        }
        // Each key must exist in the inflated XML with the cast type, because the result is used
        // without a null check.
        SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
        startPref.setOnPreferenceChangeListener(mPrefChangeListener);

        CheckBoxPreference LEFT = (CheckBoxPreference) findPreference(MOUSE_FIRST_LEFT);
        LEFT.setOnPreferenceChangeListener(mPrefChangeListener);
        // The summary shows the stored action text; a missing key yields null, which clears the
        // summary.
        LEFT.setSummary(prefs.getString("MOUSE_FIRST_LEFT", null));

        CheckBoxPreference RIGHT = (CheckBoxPreference) findPreference(MOUSE_FIRST_RIGHT);
        RIGHT.setOnPreferenceChangeListener(mPrefChangeListener);
        RIGHT.setSummary(prefs.getString("MOUSE_FIRST_RIGHT", null));

        CheckBoxPreference TOP = (CheckBoxPreference) findPreference(MOUSE_FIRST_TOP);
        TOP.setOnPreferenceChangeListener(mPrefChangeListener);
        TOP.setSummary(prefs.getString("MOUSE_FIRST_TOP", null));

        CheckBoxPreference BOTTOM = (CheckBoxPreference) findPreference(MOUSE_FIRST_BOTTOM);
        BOTTOM.setOnPreferenceChangeListener(mPrefChangeListener);
        BOTTOM.setSummary(prefs.getString("MOUSE_FIRST_BOTTOM", null));

        CheckBoxPreference BOTTOMLEFT = (CheckBoxPreference) findPreference(MOUSE_FIRST_BOTTOMLEFT);
        BOTTOMLEFT.setOnPreferenceChangeListener(mPrefChangeListener);
        BOTTOMLEFT.setSummary(prefs.getString("MOUSE_FIRST_BOTTOMLEFT", null));

        CheckBoxPreference BOTTOMRIGHT = (CheckBoxPreference) findPreference(MOUSE_FIRST_BOTTOMRIGHT);
        BOTTOMRIGHT.setOnPreferenceChangeListener(mPrefChangeListener);
        BOTTOMRIGHT.setSummary(prefs.getString("MOUSE_FIRST_BOTTOMRIGHT", null));

        CheckBoxPreference TOPLEFT = (CheckBoxPreference) findPreference(MOUSE_FIRST_TOPLEFT);
        TOPLEFT.setOnPreferenceChangeListener(mPrefChangeListener);
        TOPLEFT.setSummary(prefs.getString("MOUSE_FIRST_TOPLEFT", null));

        CheckBoxPreference TOPRIGHT = (CheckBoxPreference) findPreference(MOUSE_FIRST_TOPRIGHT);
        TOPRIGHT.setOnPreferenceChangeListener(mPrefChangeListener);
        TOPRIGHT.setSummary(prefs.getString("MOUSE_FIRST_TOPRIGHT", null));

        CheckBoxPreference tap_status_bar = (CheckBoxPreference) findPreference("tap_status_bar");
        tap_status_bar.setOnPreferenceChangeListener(mPrefChangeListener);
        tap_status_bar.setSummary(prefs.getString("TAP_STATUS_BAR", getString(R.string._2_or_3_taps_on_the_status_bar_to_perform_actions_)));

        PreferenceCategory status_bar_category = (PreferenceCategory) findPreference("status_bar_category");
        swipe_status_bar = (CheckBoxPreference) findPreference("swipe_status_bar");
        //remove the swipe status bar option on KitKat and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (swipe_status_bar != null) {
                status_bar_category.removePreference(swipe_status_bar);
            }
        } else {
            swipe_status_bar.setOnPreferenceChangeListener(mPrefChangeListener);
            if (swipe_status_bar.isChecked()) {
                if (prefs.getBoolean("pull_down_status_bar", false)) {
                    swipe_status_bar.setSummary(getString(R.string.status_bar_pulled_down));
                } else {
                    swipe_status_bar.setSummary(getString(R.string.status_bar_displayed));
                }
            } else {
                swipe_status_bar.setSummary(getString(R.string.status_bar_can_be_pulled_down_in_full_screen_games_));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinding does not stop the service, because launchService also started it with
        // startService. The hidden dispatchActivityStop call is then forwarded to the manager.
        unbindKM();
        try {
            Method m = PreferenceManager.class.getDeclaredMethod("dispatchActivityStop");
            m.setAccessible(true);
            m.invoke(mPreferenceManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The service is both started and bound, so it keeps running after onStop unbinds, and the
     * binding supplies mBinder for live edge updates.
     */
    protected void launchService() {
        Intent serviceIntent = new Intent(getActivity(), TaskarouService.class);
        getActivity().startService(serviceIntent);
        bindKM(serviceIntent);
    }

    protected void stopService() {
        // The connection is released before the stop request.
        unbindKM();
        getActivity().stopService(new Intent(getActivity(), TaskarouService.class));
    }

    protected void bindKM(Intent serviceIntent) {
        // Binding is skipped while a connection is active. mBindRequested is set only when
        // bindService reports success, so a failed bind leaves nothing for unbindKM to release.
        if (!mBound.get()) {
            if (getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE)) {
                mBindRequested.set(true);
            }
        }
    }

    protected void unbindKM() {
        // getAndSet makes sure unbindService runs once per successful bind request. The flag and
        // binder are cleared here because onServiceDisconnected is not called for a voluntary
        // unbind.
        if (mBindRequested.getAndSet(false)) {
            getActivity().unbindService(mConnection);
            mBound.compareAndSet(true, false);
            mBinder = null;
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // compareAndSet means a repeated connected callback does not overwrite a binder that
            // is already held. The cast assumes the service returns its own binder type in this
            // process.
            if (mBound.compareAndSet(false, true)) {
                mBinder = (TaskarouService.TasKarouServiceBinder) service;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the binder when the service connection is lost, so later updates are skipped
            // until the service reconnects.
            if (mBound.compareAndSet(true, false)) {
                mBinder = null;
            }
        }
    };

    public interface OnPreferenceAttachedListener {
        public void onPreferenceAttached(PreferenceScreen root, int xmlId);
    }


    /**
     * Reads the eight edge and corner flags, each false by default, and pushes them all to the
     * binder. It does nothing while the binder is not yet connected, such as right after the first
     * launchService.
     */
    public void refreshViews() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean top = prefs.getBoolean("mouse_first_top", false);
        boolean bottom = prefs.getBoolean("mouse_first_bottom", false);
        boolean left = prefs.getBoolean("mouse_first_left", false);
        boolean right = prefs.getBoolean("mouse_first_right", false);
        boolean topleft = prefs.getBoolean("mouse_first_topleft", false);
        boolean bottomleft = prefs.getBoolean("mouse_first_bottomleft", false);
        boolean bottomright = prefs.getBoolean("mouse_first_bottomright", false);
        boolean topright = prefs.getBoolean("mouse_first_topright", false);

        if (mBinder != null) {
            mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.RIGHT, right);
            mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.LEFT, left);
            mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.TOP, top);
            mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, bottom);
            mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.BOTTOMRIGHT, bottomright);
            mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.TOPLEFT, topleft);
            mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.TOPRIGHT, topright);
            mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.BOTTOMLEFT, bottomleft);
        }
    }

    public void showStatusBarDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preselected item follows the stored flag: false selects index 0 ("displayed"), and
        // true selects index 1 ("pulled down").
        int choiceNumber = 0;
        if (prefs.getBoolean("pull_down_status_bar", false)) {
            choiceNumber = 1;
        }

        // The order of this array must match the indices handled in the click switch.
        String[] statusBarChoices = new String[]{getString(R.string.status_bar_displayed), getString(R.string.status_bar_pulled_down)};

        Dialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.status_bar_preference).setSingleChoiceItems(statusBarChoices, choiceNumber, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A click stores the chosen flag, updates the summary and dismisses the dialog.
                final SharedPreferences.Editor editor = prefs.edit();
                switch (which) {
                    case 0:
                        editor.putBoolean("pull_down_status_bar", false).commit();
                        swipe_status_bar.setSummary(getString(R.string.status_bar_displayed));
                        break;

                    case 1:
                        editor.putBoolean("pull_down_status_bar", true).commit();
                        swipe_status_bar.setSummary(getString(R.string.status_bar_pulled_down));
                        break;

                }
                dialog.dismiss();
                // pull_down_status_bar_first defaults to true, so the explanatory message appears
                // on the first pick only, and the flag is then set to false.
                if (prefs.getBoolean("pull_down_status_bar_first", true)) {
                    MainActivity.messageBarSwipeStatusBar();
                    editor.putBoolean("pull_down_status_bar_first", false).commit();
                }
            }
        }).create();
        alertDialog.show();
    }
}
