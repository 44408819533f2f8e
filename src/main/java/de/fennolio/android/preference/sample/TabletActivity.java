/*
 * A settings screen built on PreferenceActivity that shows preference headers, offers option-menu
 * dialogs that rewrite SharedPreferences keys and then relaunch the app, manages a banner ad and
 * an in-app purchase that removes it, and runs startup checks for root and permissions. onCreate
 * calls manageVariable before the other setup steps that read prefs and editor. It then starts a
 * Startup AsyncTask, whose postAction begins the permission chain requestPermission,
 * onRequestPermissionsResult and requestRestOfPermissions. State passes between lifecycle calls
 * through fields and preferences: the static currentPage is saved in onPause, and the
 * "shouldResumeFragment" flag written by restartPackage makes onResumeFragments reopen that page
 * after the relaunch.
 */
package de.fennolio.android.preference.sample;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.CommonForPreference;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.service.NotificationService;
import com.home.taskarou.service.TaskarouService;
import com.melnykov.fab.FloatingActionButton;
import com.lornevia.activities.BlankActivity;
import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.ChangeLogDialog;
import com.lornevia.aiogestures.R;
import com.lornevia.aiogestures.SplashScreen;
import com.stericson.RootTools.RootTools;

import de.fennolio.android.preference.activity.PreferenceActivity;
import de.fennolio.android.preference.activity.PreferenceHeader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity keeps no model of its own. Every choice made here is written straight to the
 * default SharedPreferences through one shared editor, and other components pick the values up
 * from there.
 */
public class TabletActivity extends PreferenceActivity {
    private static final String TAG = "TabletActivity";
    private IabHelper mHelper;
    private ProgressDialog progressDialog;
    private ChangeLogDialog changeLogDialog;
    /**
     * Static, so it outlives the instance that restartPackage finishes and is readable through
     * getCurrentPage. It is refreshed in onPause and onPrepareOptionsMenu. Page 0 shows the UI and
     * input menu items, and page 2 shows the custom-key item and the floating button.
     */
    private static int currentPage;
    /**
     * Holds the last key code captured by the custom-key dialog. addCustomKey resets it to 0, and
     * 0 makes the Add button refuse to save.
     */
    private int currentKeyCode;
    private SharedPreferences.Editor editor;
    /**
     * Labels of the most recent multi-select key dialog. onClickForMultiKey walks it in step with
     * the checked array built from the same lists.
     */
    private CharSequence[] array;
    /**
     * Set by mAdListener and read by showHideAds to choose between the ad banner and the purchase
     * prompt.
     */
    private boolean adLoaded;
    private LinearLayout adLayout;
    private LinearLayout snackView;
    private Button purchaseButton;
    private TextView purchaseText;
    private Snackbar snackbar;
    private TextView customKey;
    private FloatingActionButton fab;
    private static int link = 0;
    /**
     * Set after a custom key is saved and consumed once by dragToTop on the next onResume.
     */
    private boolean dragToBottom;
    private Handler mHandler;
    /**
     * Shared by showInputChoice and changeUiDialog. Each one sets it from preferences before
     * building its dialog, the radio listener overwrites it, and the OK handler reads it.
     */
    private int choiceNumber;
    private SharedPreferences prefs;
    private boolean shouldCollect = true;

    /**
     * A no-op listener. AlertDialog itself flips the entries of the checked array passed to
     * setMultiChoiceItems, so that array, not this listener, records the user's choices.
     */
    private DialogInterface.OnMultiChoiceClickListener onChoice = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {

        }
    };

    /**
     * Hides the floating button and replaces any visible snackbar, so at most one is shown. The
     * bar is indefinite, so it stays until its action is tapped or another call replaces it. The
     * action shows the button again and opens the intent. With a null intent the action only
     * dismisses the bar.
     */
    private void showSnackbar(int body, int action, final Intent intent) {
        fab.hide();
        CoordinatorLayout mainLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutView);
        if (snackbar != null) snackbar.dismiss();

        snackbar = Snackbar.make(mainLayout, body, Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        TextView actionText = (TextView) snackbarView.findViewById(R.id.snackbar_action);

        // The setTextAppearance(int) overload exists only from API 23, so older devices use the
        // overload that takes a Context.
        if (Build.VERSION.SDK_INT < 23) {
            textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            actionText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        } else {
            textView.setTextAppearance(android.R.style.TextAppearance_Medium);
            actionText.setTextAppearance(android.R.style.TextAppearance_Medium);
        }

        textView.setTextColor(Color.WHITE);
        // Limits the message to two lines so longer localized text wraps once and is then cut off.
        textView.setMaxLines(2);
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.setAction(action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fab.show();
                try {
                    if (intent != null) {
                        startActivity(intent);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    CommonAction.launchSystemSetting(TabletActivity.this);
                }
            }
        });

        snackbar.show();
    }

    public static int getCurrentPage() {
        return currentPage;
    }

    /**
     * Divides by the density scale, which is densityDpi relative to the 160 dpi baseline, and
     * truncates to int. Example: 1080 px at 480 dpi gives 1080 / 3 = 360 dp.
     */
    private static int convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int dp = (int) (px / (metrics.densityDpi / 160f));
        return dp;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        initializeNavigationWidth();
        manageVariable();
        new CommonForPreference(TabletActivity.this);
        manageAds();
        if (Common.hasGooglePlay(TabletActivity.this)) {
            initIAB();
        }

        manageFab();
        // The root probe sleeps and may block, so it runs in an AsyncTask. Its results arrive
        // later through postAction.
        new Startup().setContext(TabletActivity.this).execute();

    }

    /**
     * The top of the visible window frame is taken as the status bar height. Each height is stored
     * only when positive, so a reading of 0 never overwrites a value measured earlier.
     */
    private void checkBarHeight() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        if (statusBarHeight > 0) {
            editor.putInt("calculated_status_bar_height", statusBarHeight).commit();
        }
        if (Common.getNavbarHeight(this) > 0) {
            editor.putInt("calculated_navigation_bar_height", Common.getNavbarHeight(this)).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        dragToTop();
        checkBarHeight();
        checkForMessage();
    }

    /**
     * Reads the int extra "number". A value of 1 shows a snackbar whose action opens accessibility
     * settings. A value of 2 shows the root-failure notice with a close action. Any other value,
     * including a missing extra (read as 0), or a null intent shows nothing.
     */
    private void checkForMessage() {
        if (getIntent() != null) {
            int number = getIntent().getIntExtra("number", 0);
            if (number == 1) {
                Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                // NEW_TASK is added so the settings screen opens as its own task when the snackbar
                // action launches it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                showSnackbar(R.string.new_you_need_to_enable, R.string.view, intent);
            } else if (number == 2) {
                showSnackbar(R.string.failed_to_acquire_root, R.string.close, null);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        setIntent(null);
        invalidateOptionsMenu();
        showHideAds();
        Common.checkAccessibility(TabletActivity.this);
        Common.hasPermission(TabletActivity.this);
        mHandler.removeCallbacks(updateServiceRunnable);
        mHandler.postDelayed(updateServiceRunnable, 1000);
        requestPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Refreshes the notification service whenever the screen leaves the foreground, so it
        // reflects changes made here.
        Common.updateNotificationService(TabletActivity.this);
    }

    @Override
    public void onDestroy() {
        // Billing exceptions during dispose are swallowed. Setting mHelper to null makes any
        // billing callback still in flight return early, because each one checks for null first.
        super.onDestroy();
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (final Exception e) {
                e.printStackTrace();
            }
            mHelper = null;
        }
        // Dismisses the Startup dialog if the activity dies while it is still showing.
        dismissProgressDialog();

    }

    @Override
    protected void onPause() {
        // Also saves the page as "current_page", which onResumeFragments reads after
        // restartPackage relaunches the app.
        super.onPause();
        currentPage = getSelectedPreferenceHeaderPosition();
        editor.putInt("current_page", currentPage).commit();
    }

    @Override
    protected void onCreatePreferenceHeaders() {
        if (prefs.getBoolean("basic_ui", true)) {
            addPreferenceHeadersFromResource(R.xml.preference_headers);
        } else {
            addPreferenceHeadersFromResource(R.xml.preference_headers_for_tablet);
        }
        changeIcon();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        showFab();
        if (prefs.getBoolean("shouldResumeFragment", false)) {
            editor.putBoolean("shouldResumeFragment", false).commit();
            selectPreferenceHeader(prefs.getInt("current_page", 0));
        }
    }

    /**
     * Sets the navigation pane to one third of the display width, converted to dp. Example: a
     * display 1200 px wide at 240 dpi gives 400 px, and 400 / 1.5 is truncated to 266 dp.
     */
    private void initializeNavigationWidth() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int navigationWidth = size.x / 3;
        setNavigationWidth(convertPixelsToDp(navigationWidth, this));
    }

    /**
     * Retitles the first header from the two start flags. Touch and hover give the swipe_hover
     * title. Hover alone gives the hover title and swaps in the mouse icon. Touch alone, or
     * neither flag, gives the swipe title with the icon unchanged.
     */
    private void changeIcon() {
        PreferenceHeader mHeader = getPreferenceHeader(0);
        boolean isTouch = prefs.getBoolean("touch_startPref", false);
        boolean isHover = prefs.getBoolean("stylus_startPref", false);
        if(isTouch && isHover) {
            mHeader.setTitle(getString(R.string.swipe_hover));
        }else if(!isTouch && isHover){
            mHeader.setTitle(getString(R.string.hover));
            mHeader.setIconId(R.drawable.ic_mouse_grey600_18dp);
        }else{
            mHeader.setTitle(getString(R.string.swipe));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.all_in_one_title_bar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Tints the drawable dark gray. The null check covers a menu item that the inflated menu does
     * not contain.
     */
    private void setTintedIcon(MenuItem checkbox, int id) {
        final Drawable mDrawable = BitmapUtils.colorize(getResources(), Color.DKGRAY, getResources().getDrawable(id, null));
        if (checkbox != null) {
            checkbox.setIcon(mDrawable);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem switchUiButton = menu.findItem(R.id.item4);
        final MenuItem hoverButton = menu.findItem(R.id.item6);
        final MenuItem customKeyButton = menu.findItem(R.id.item8);

        if (prefs.getBoolean("light_theme", Common.isTablet(TabletActivity.this))) {
            setTintedIcon(switchUiButton, R.drawable.ic_add_box_white);
            setTintedIcon(hoverButton, R.drawable.ic_mouse_white);
            setTintedIcon(customKeyButton, R.drawable.ic_keyboard_white);
        }

        currentPage = getSelectedPreferenceHeaderPosition();
        if (currentPage == 0) {
            switchUiButton.setVisible(true);
            hoverButton.setVisible(true);

        } else {
            switchUiButton.setVisible(false);
            hoverButton.setVisible(false);
        }

        if (currentPage == 2) {
            customKeyButton.setVisible(true);
        } else {
            customKeyButton.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item4:
                changeUiDialog();
                break;
            case R.id.item7:
                addKeyMultiSelect();
                break;
            case R.id.item6:
                showInputChoice();
                break;
            case R.id.item8:
                addCustomKey();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the flags to a radio index. Touch and stylus give 2, stylus alone gives 1, and anything
     * else gives 0, so touch-only and neither both preselect 0. OK writes both flags and
     * "input_device" equal to the index, then relaunches the app. Cancel changes nothing.
     */
    private void showInputChoice() {
        if (prefs.getBoolean("touch_startPref", false) && prefs.getBoolean("stylus_startPref", false)) {
            choiceNumber = 2;
        } else if (prefs.getBoolean("stylus_startPref", false)) {
            choiceNumber = 1;
        } else {
            choiceNumber = 0;
        }

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.choose_input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (choiceNumber) {
                            case 0:
                                editor.putBoolean("touch_startPref", true).commit();
                                editor.putBoolean("stylus_startPref", false).commit();
                                editor.putInt("input_device", 0).commit();
                                break;
                            case 1:
                                editor.putBoolean("touch_startPref", false).commit();
                                editor.putBoolean("stylus_startPref", true).commit();
                                editor.putInt("input_device", 1).commit();
                                break;
                            case 2:
                                editor.putBoolean("touch_startPref", true).commit();
                                editor.putBoolean("stylus_startPref", true).commit();
                                editor.putInt("input_device", 2).commit();
                                break;
                        }
                        restartPackage();
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .setSingleChoiceItems(R.array.inputDevice, choiceNumber, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choiceNumber = which;
                    }
                }).create();
        alertDialog.show();


    }

    /**
     * Index 0 is the basic UI, 1 is the tablet UI without diagonal swipe, and 2 is diagonal swipe.
     * "basic_ui" is checked first, so it wins even when "diagonal_swipe" is also true.
     */
    private void changeUiDialog() {
        if (prefs.getBoolean("basic_ui", true)) {
            choiceNumber = 0;
        } else if (prefs.getBoolean("diagonal_swipe", true)) {
            choiceNumber = 2;
        } else {
            choiceNumber = 1;
        }

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.switch_ui)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Existing gesture views are told to tear down before the layout
                        // preferences change under them.
                        sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
                        switch (choiceNumber) {
                            case 0:
                                editor.putBoolean("tablet_ui", false).commit();
                                editor.putBoolean("diagonal_swipe", false).commit();
                                editor.putBoolean("basic_ui", true).commit();

                                // Every choice clears the touch, stylus and switcher start flags,
                                // so gestures stay off after a UI switch until the user turns them
                                // on again.
                                editor.putBoolean("stylus_startPref", false).commit();
                                editor.putBoolean("touch_startPref", false).commit();
                                editor.putBoolean("touch_switcher", false).commit();
                                break;
                            case 1:
                                editor.putBoolean("diagonal_swipe", false).commit();
                                editor.putBoolean("basic_ui", false).commit();
                                editor.putBoolean("tablet_ui", true).commit();

                                editor.putBoolean("stylus_startPref", false).commit();
                                editor.putBoolean("touch_startPref", false).commit();
                                editor.putBoolean("touch_switcher", false).commit();
                                break;
                            case 2:
                                editor.putBoolean("basic_ui", false).commit();
                                editor.putBoolean("diagonal_swipe", true).commit();
                                editor.putBoolean("tablet_ui", true).commit();

                                editor.putBoolean("stylus_startPref", false).commit();
                                editor.putBoolean("touch_startPref", false).commit();
                                editor.putBoolean("touch_switcher", false).commit();

                                // Diagonal mode needs a swipe distance of at least 50. A stored
                                // 30, or a missing value that defaults to 30, becomes 50, while 70
                                // is left alone.
                                if (prefs.getInt("swipe_distance", 30) < 50) {
                                    editor.putInt("swipe_distance", 50).commit();
                                }
                                break;
                        }
                        restartPackage();
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .setSingleChoiceItems(R.array.switchUI, choiceNumber, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choiceNumber = which;
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Builds two parallel lists, item for labels and mBoolean for checked states. Both are
     * appended under identical conditions and in identical order, so index i refers to the same
     * key in each. Any change to one branch must be mirrored in the other, or labels and
     * checkmarks drift apart.
     */
    private void addKeyMultiSelect() {
        final boolean hasHome = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        final boolean hasBack = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        final boolean hasRecent = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH);
        final boolean hasMenu = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU);
        final boolean hasCamera = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
        final boolean hasSearch = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_SEARCH);
        final boolean hasCall = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CALL);
        final boolean hasBrightness = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BRIGHTNESS_UP) || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BRIGHTNESS_DOWN);
        final boolean navBar = Common.hasNavigationBar(TabletActivity.this);

        final ArrayList<CharSequence> item = new ArrayList<CharSequence>();
        final ArrayList<Boolean> mBoolean = new ArrayList<Boolean>();

        if (hasHome) {
            item.add(getString(R.string.home_key));
        }
        if (hasBack) {
            item.add(getString(R.string.back_key));
        }
        if (hasRecent) {
            item.add(getString(R.string.recent_app));
        }
        if (hasMenu) {
            item.add(getString(R.string.menu_key));
        }
        // With a navigation bar, soft home is offered only with a running root shell on API 23+,
        // soft back always, and soft recent only with a root shell. Without a navigation bar, all
        // three soft flags are forced off so none stays enabled.
        if (navBar) {
            if (RootContext.isRootShellRunning() && Build.VERSION.SDK_INT >= 23) {
                item.add(getString(R.string.home_soft_key_));
            }
            item.add(getString(R.string.back_soft_key_));
            if (RootContext.isRootShellRunning()) {
                item.add(getString(R.string.recent_soft_key_));
            }
        } else {
            editor.putBoolean("show_soft_home", false).commit();
            editor.putBoolean("show_soft_back", false).commit();
            editor.putBoolean("show_soft_recent", false).commit();
        }
        if (hasCamera) {
            item.add(getString(R.string.shutter_button));
        }
        if (hasSearch) {
            item.add(getString(R.string.search_key));
        }
        if (hasCall) {
            item.add(getString(R.string.call_key));
        }

        // Volume up and down are always offered, whatever hardware keys the device reports.
        item.add(getString(R.string.set_volume_up));
        item.add(getString(R.string.set_volume_down));

        if (hasBrightness) {
            item.add(getString(R.string.brightness_up));
            item.add(getString(R.string.brightness_down));
        }

        // The power key is added in both branches, so it is always offered.
        if (RootContext.isRootShellRunning()) {
            item.add(getString(R.string.power_key));
        } else {
            item.add(getString(R.string.power_key));
        }

        if (hasHome) {
            // Hardware key entries are checked by default only when the device has no navigation
            // bar.
            mBoolean.add(prefs.getBoolean("show_home", !navBar));
        }
        if (hasBack) {
            mBoolean.add(prefs.getBoolean("show_back", !navBar));
        }
        if (hasRecent) {
            mBoolean.add(prefs.getBoolean("show_recents", !navBar));
        }
        if (hasMenu) {
            mBoolean.add(prefs.getBoolean("show_menu", !navBar));
        }
        if (navBar) {
            if (RootContext.isRootShellRunning() && Build.VERSION.SDK_INT >= 23) {
                mBoolean.add(prefs.getBoolean("show_soft_home", false));
            }
            mBoolean.add(prefs.getBoolean("show_soft_back", false));
            if (RootContext.isRootShellRunning()) {
                mBoolean.add(prefs.getBoolean("show_soft_recent", false));
            }
        }
        if (hasCamera) {
            mBoolean.add(prefs.getBoolean("show_camera", false));
        }
        if (hasSearch) {
            mBoolean.add(prefs.getBoolean("show_search", false));
        }
        if (hasCall) {
            mBoolean.add(prefs.getBoolean("show_call", false));
        }
        // Volume entries are checked by default when a navigation bar is present, the reverse of
        // the hardware key defaults.
        mBoolean.add(prefs.getBoolean("show_up", navBar));
        mBoolean.add(prefs.getBoolean("show_down", navBar));

        if (hasBrightness) {
            mBoolean.add(prefs.getBoolean("show_bright_up", false));
            mBoolean.add(prefs.getBoolean("show_bright_down", false));
        }

        if (RootContext.isRootShellRunning()) {
            mBoolean.add(prefs.getBoolean("show_power", false));
        } else {
            mBoolean.add(prefs.getBoolean("show_power", false));
        }

        // Stored in a field because onClickForMultiKey, called later from the OK handler, needs
        // the same labels in the same order.
        array = new CharSequence[item.size()];
        item.toArray(array);

        // The dialog flips entries of this array in place as the user taps. OK passes the edited
        // array on, and Cancel discards it without saving.
        final boolean[] isChecked = toPrimitiveArray(mBoolean);
        final Dialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.add_keys))
                .setMultiChoiceItems(array, isChecked, onChoice)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onClickForMultiKey(isChecked);
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .create();
        alertDialog.show();
    }

    /**
     * Converts each label back to its preference key with findKey and stores the matching checked
     * state. This relies on array and isChecked having the same length and order. The disable call
     * is then repeated whichever key set was chosen, and the app is relaunched.
     */
    private void onClickForMultiKey(boolean[] isChecked) {
        for (int i = 0; i < array.length; i++) {
            editor.putBoolean(findKey(array[i].toString()), isChecked[i]).commit();
        }

        // 0x02000000: status bar flag that disables search
        if (Common.shouldDisableSearch(getBaseContext(), false)) {
            RootContext.setDisabled(getBaseContext(), 33554432);
        } else {
            RootContext.setDisabled(getBaseContext(), 0);
        }
        // Written before the relaunch so the flag is already in preferences when the app starts
        // again.
        editor.putBoolean("do_not_reload", true).commit();
        restartPackage();

    }

    /**
     * Sets "shouldResumeFragment" so the relaunched screen reopens the page saved in onPause. It
     * then finishes this instance and starts the package's launch intent with CLEAR_TOP and
     * RESET_TASK_IF_NEEDED, which brings the task back to its root instead of stacking a new copy.
     */
    private void restartPackage() {
        editor.putBoolean("shouldResumeFragment", true).commit();
        finish();
        Intent i = getPackageManager().getLaunchIntentForPackage(SplashScreen.class.getPackage().getName());
        i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Unboxes in list order, so element i of the result matches item i in addKeyMultiSelect.
     */
    private boolean[] toPrimitiveArray(final List<Boolean> booleanList) {
        final boolean[] primitives = new boolean[booleanList.size()];
        int index = 0;
        for (Boolean object : booleanList) {
            primitives[index++] = object;
        }
        return primitives;
    }

    /**
     * Removes the whole custom key set by storing null, then opens BlankActivity, the same
     * follow-up used after a key is added.
     */
    private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            editor.putStringSet("custom_key_set", null).commit();
            startActivity(new Intent(getBaseContext(), BlankActivity.class));
        }
    };


    /**
     * A confirmation step, so the Remove All button in addCustomKey cannot wipe every custom key
     * with one tap.
     */
    private void removeAllDialog() {
        final Dialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.remove_all)
                .setMessage(R.string.would_you_like_remove_all_custom_keys_)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, okListener)
                .create();
        alertDialog.show();
    }

    /**
     * Opens a dialog that captures the next key press. The code is reset to 0 each time the dialog
     * opens. The key listener returns true for every key, so even Back is recorded instead of
     * closing the dialog, and the user leaves with Cancel. KEYCODE_FOCUS is ignored. Code 24, for
     * example, shows as Common.keyToString(24) followed by " (24)".
     */
    private void addCustomKey() {
        currentKeyCode = 0;
        final LayoutInflater inflater = LayoutInflater.from(TabletActivity.this);
        final View mView = inflater.inflate(R.layout.custom_keys_activity, new LinearLayout(TabletActivity.this));
        customKey = (TextView) mView.findViewById(R.id.customKeyField);
        final Dialog alertDialog = new AlertDialog.Builder(TabletActivity.this)
                .setTitle(R.string.add_custom_key)
                .setView(mView)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode != KeyEvent.KEYCODE_FOCUS) {
                            currentKeyCode = keyCode;
                            if (customKey != null) {
                                final String t1 = Common.keyToString(keyCode) + " ";
                                final String t2 = t1.concat('(' + Integer.toString(keyCode) + ')');
                                customKey.setText(t2);
                            }
                        }
                        return true;
                    }
                }).setNeutralButton(R.string.remove_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeAllDialog();
                    }
                }).setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 0 means no key has been captured since the dialog opened, so nothing is
                        // stored and a toast explains why.
                        if (currentKeyCode == 0) {
                            AppContext.makeToast(getString(R.string.this_item_cannot_be_added_));
                        } else {
                            // Codes are stored as decimal strings in a set, so adding a code that
                            // is already present leaves the set unchanged.
                            final Set<String> custom_key_set = prefs.getStringSet("custom_key_set", new HashSet<String>());
                            editor.remove("custom_key_set").commit();
                            custom_key_set.add(Integer.toString(currentKeyCode));
                            editor.putStringSet("custom_key_set", custom_key_set).commit();
                            startActivity(new Intent(getBaseContext(), BlankActivity.class));
                            // Makes the next onResume run dragToTop once.
                            dragToBottom = true;
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .create();
        alertDialog.show();
    }

    /**
     * Matches against localized label strings, so it must stay in step with the labels used in
     * addKeyMultiSelect. An unknown label returns null. If two resources share the same text, the
     * first match in this chain wins.
     */
    private String findKey(final String mString) {
        return mString.equals(getString(R.string.home_key)) ? "show_home" :
                mString.equals(getString(R.string.back_key)) ? "show_back" :
                        mString.equals(getString(R.string.home_soft_key_)) ? "show_soft_home" :
                                mString.equals(getString(R.string.back_soft_key_)) ? "show_soft_back" :
                                        mString.equals(getString(R.string.recent_soft_key_)) ? "show_soft_recent" :
                                                mString.equals(getString(R.string.recent_app)) ? "show_recents" :
                                                        mString.equals(getString(R.string.menu_key)) ? "show_menu" :
                                                                mString.equals(getString(R.string.set_volume_up)) ? "show_up" :
                                                                        mString.equals(getString(R.string.set_volume_down)) ? "show_down" :
                                                                                mString.equals(getString(R.string.brightness_up)) ? "show_bright_up" :
                                                                                        mString.equals(getString(R.string.brightness_down)) ? "show_bright_down" :
                                                                                                mString.equals(getString(R.string.shutter_button)) ? "show_camera" :
                                                                                                        mString.equals(getString(R.string.search_key)) ? "show_search" :
                                                                                                                mString.equals(getString(R.string.call_key)) ? "show_call" :
                                                                                                                        mString.equals(getString(R.string.power_key)) ? "show_power" : null;
    }

    /**
     * Each load result updates adLoaded and redraws at once, so the banner and the purchase prompt
     * swap as soon as the ad arrives or fails.
     */
    private AdListener mAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            adLoaded = true;
            showHideAds();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            adLoaded = false;
            showHideAds();
        }
    };

    /**
     * Stores "is_premium" first, so showHideAds and later launches treat the user as premium. It
     * then plays the hide animation on the ad layout and the purchase prompt, and sets each view
     * to GONE only when its animation ends. Null checks cover layouts without those views.
     */
    private void purchaseSuccess() {
        editor.putBoolean("is_premium", true).commit();
        final Animation anim1 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.snackbar_hide_animation);
        anim1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (adLayout != null)
                    adLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        final Animation anim2 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.snackbar_hide_animation);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (snackView != null)
                    snackView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (adLayout != null)
            adLayout.startAnimation(anim1);
        if (snackView != null)
            snackView.startAnimation(anim2);
    }

    /**
     * Returns early after the activity is destroyed (mHelper null) and on failed purchases. Only
     * the "ad_removal" product unlocks premium.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            if (mHelper == null) return;
            if (result.isFailure()) {
                return;
            } else if (purchase.getSku().equals("ad_removal")) {
                // give user access to premium content and update the UI
                purchaseSuccess();
            }
        }
    };

    /**
     * Starts the purchase only when billing exists, Common.hasGooglePlay is true, the user is not
     * premium yet and setup did not fail. The result comes back with request code 10001 through
     * onActivityResult, which passes it to mHelper. A purchase already in progress makes the call
     * throw, and that is logged only.
     */
    public void doPurchase(View view) {
        if (mHelper != null && Common.hasGooglePlay(TabletActivity.this) && !prefs.getBoolean("is_premium", false) && !gotProblem) {
            try {
                mHelper.launchPurchaseFlow(TabletActivity.this, "ad_removal", 10001, mPurchaseFinishedListener);
            } catch (final IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The floating button opens the same key dialog as its menu item.
     */
    private void manageFab() {
        fab = getFab();
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addKeyMultiSelect();
                }
            });
        }
    }

    /**
     * Shown only on page 2. hide(false) hides it without animation.
     */
    private void showFab() {
        if (fab != null) {
            if (currentPage == 2) {
                fab.show();
            } else {
                fab.hide(false);
            }
        }
    }

    /**
     * After 100 ms on a Timer thread, sends a synthetic upward drag at the screen's horizontal
     * center from 3/5 to 2/5 of the height. On a 2000 px tall screen that is y 1200 to 800. The
     * Timer thread is needed because Instrumentation's synchronous injection cannot be called from
     * the main thread. The flag is cleared after the drag so it happens once.
     */
    private void dragToTop() {
        if (dragToBottom) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    drag(Common.getScreenWidth(getBaseContext()) / 2, Common.getScreenWidth(getBaseContext()) / 2,
                            Common.getScreenHeight(getBaseContext()) * 3 / 5, Common.getScreenHeight(getBaseContext()) * 2 / 5, 3);
                    dragToBottom = false;

                }

            }, 100);
        }
    }

    /**
     * Acts only for non-premium users when Common.hasGooglePlay is true and the service is
     * enabled. The loaded banner replaces the purchase prompt, and otherwise the prompt is shown.
     * In every other case visibility is left as it is.
     */
    private void showHideAds() {
        if (!prefs.getBoolean("is_premium", false) && Common.hasGooglePlay(TabletActivity.this) && Common.serviceEnabled(TabletActivity.this)) {
            if (adLoaded) {
                adLayout.setVisibility(View.VISIBLE);
                snackView.setVisibility(View.GONE);
            } else {
                adLayout.setVisibility(View.GONE);
                snackView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posted from onRestart with a one-second delay, after removeCallbacks, so only one update is
     * pending at a time.
     */
    private Runnable updateServiceRunnable = new Runnable() {
        @Override
        public void run() {
            Common.updateNotificationService(getBaseContext());
        }
    };

    /**
     * A single editor is reused everywhere. Each put in this class is followed by commit, which
     * writes synchronously.
     */
    private void manageVariable() {
        mHandler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(TabletActivity.this);
        editor = prefs.edit();
    }

    /**
     * The changelog appears only while "changelog_590" is true. The flag is cleared before
     * showing, so the dialog appears once even if show throws.
     */
    private void showChangelog() {
        if (prefs.getBoolean("changelog_590", true)) {
            editor.putBoolean("changelog_590", false).commit();
            if (changeLogDialog == null) {
                changeLogDialog = new ChangeLogDialog(this);
                try {
                    changeLogDialog.show();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Static and set when billing setup fails. doPurchase then refuses to start a purchase.
     */
    public static boolean gotProblem;

    /**
     * Setup is asynchronous. On success it queries the inventory, and mGotInventoryListener
     * restores premium if the ad-removal purchase is already owned.
     */
    private void initIAB() {
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(final IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up in-app billing:");
                    gotProblem = true;
                    // Rebuilds the options menu once billing setup has failed.
                    invalidateOptionsMenu();
                    return;
                }

                // The activity may have been destroyed during setup, and onDestroy sets mHelper to
                // null.
                if (mHelper == null) return;

                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (final IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Restores premium on each launch from the stored purchase, so "is_premium" is set again even
     * if the preference was cleared.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {

            if (mHelper == null) return;

            if (result.isFailure()) {
                return;
            }

            final Purchase premiumPurchase = inventory.getPurchase("ad_removal");

            if (premiumPurchase != null) {
                purchaseSuccess();
            }
        }
    };

    /**
     * Looks up the ad and purchase-prompt views and labels the buy button. A smart banner is built
     * only when the service is enabled and the user is not premium, or Common.hasGooglePlay is
     * false. The banner sits at the bottom center of adLayout, and mAdListener decides its
     * visibility when loading finishes.
     */
    private void manageAds() {
        adLayout = (LinearLayout) findViewById(R.id.adLayout);
        snackView = (LinearLayout) findViewById(R.id.snackView);
        purchaseButton = ((Button) findViewById(R.id.purchaseButton));
        purchaseText = ((TextView) findViewById(R.id.purchaseText));
        if (purchaseButton != null) {
            purchaseButton.setBackgroundResource(R.drawable.buy_button_color);
            purchaseButton.setText(R.string._buy_);
        }
        if (purchaseText != null) {
            purchaseText.setText(R.string.support_the_developer_and_enjoy_an_ad_free_version_);
        }
        if (Common.serviceEnabled(TabletActivity.this)) {
            if (!prefs.getBoolean("is_premium", false) || !Common.hasGooglePlay(TabletActivity.this)) {
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                final AdRequest adRequest = new AdRequest.Builder().build();
                final AdView mAdView = new AdView(TabletActivity.this);
                mAdView.setAdSize(AdSize.SMART_BANNER);

                mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
                mAdView.setAdListener(mAdListener);
                mAdView.setLayoutParams(params);
                adLayout.addView(mAdView);
                mAdView.loadAd(adRequest);
            }
        }
    }

    /**
     * Sends a DOWN, stepCount MOVE events and an UP, all sharing one downTime so they form one
     * gesture. Positions step linearly. With stepCount 3 from y 1200 to 800, moves land at about
     * 1066.7, 933.3 and 800, then UP at 800. A SecurityException, which injection into another
     * app's window raises, is swallowed per event.
     */
    private void drag(float fromX,
                      float toX,
                      float fromY,
                      float toY,
                      int stepCount) {
        Instrumentation inst = new Instrumentation();
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();
        float y = fromY;
        float x = fromX;
        float yStep = (toY - fromY) / stepCount;
        float xStep = (toX - fromX) / stepCount;
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, fromX, fromY, 0);
        try {
            inst.sendPointerSync(event);
        } catch (SecurityException e) {
        }
        for (int i = 0; i < stepCount; ++i) {
            y += yStep;
            x += xStep;
            eventTime = SystemClock.uptimeMillis();
            event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, x, y, 0);
            try {
                inst.sendPointerSync(event);
            } catch (SecurityException e) {
            }
        }
        eventTime = SystemClock.uptimeMillis();
        event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, toX, toY, 0);
        try {
            inst.sendPointerSync(event);
            event.recycle();
        } catch (SecurityException e) {
        }
    }

    /**
     * Clears the field after dismissing, so a later call does nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows a non-cancelable loading dialog. In the background it waits a second, asks for su
     * access, and only if that is refused checks whether root exists at all, then waits again.
     * postAction runs on the UI thread afterwards, before the dialog is dismissed.
     */
    private class Startup extends AsyncTask<Void, Void, Void> {
        private Context context = null;
        private boolean suAvailable;
        private boolean rootAvailable;

        /**
         * Returns this so setup and execute can be chained in one line.
         */
        public Startup setContext(final Context context) {
            this.context = context;
            return this;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.loading_));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    postAction();
                }
            });

            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Void result) {
            postAction();
            dismissProgressDialog();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            Common.sleepThread(1000);
            suAvailable = RootTools.isAccessGiven();
            if (!suAvailable) {
                rootAvailable = RootTools.isRootAvailable();
            }
            Common.sleepThread(1000);
            return null;
        }

        /**
         * If su is granted, root is marked available with no notice. If root exists but is
         * refused, it is also marked available and the failure snackbar is shown. If neither, no
         * root flag is set. Without su access the non-root permission path runs. requestPermission
         * always runs last.
         */
        private void postAction() {
            if (suAvailable || rootAvailable) {
                Common.setRootAvailable(true);
            }
            if (!suAvailable && rootAvailable) {
                showSnackbar(R.string.failed_to_acquire_root, R.string.close, null);
            }

            if (!suAvailable) {
                RootContext.getPermissionForNonRoot(getBaseContext());
            }
            requestPermission();

        }
    }

    /**
     * Collects whichever of the five runtime permissions are missing. On API 23+ it requests them
     * together with request code 0. With none missing, or below API 23, it goes straight to
     * requestRestOfPermissions.
     */
    private void requestPermission() {
        List<String> toRequest = new ArrayList<>();
        int ACCESS_FINE_LOCATION = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int ACCESS_COARSE_LOCATION = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int CAMERA = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int READ_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int WRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (ACCESS_FINE_LOCATION != PackageManager.PERMISSION_GRANTED) {
            toRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ACCESS_COARSE_LOCATION != PackageManager.PERMISSION_GRANTED) {
            toRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (CAMERA != PackageManager.PERMISSION_GRANTED) {
            toRequest.add(Manifest.permission.CAMERA);
        }

        if (READ_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
            toRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (WRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
            toRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (Build.VERSION.SDK_INT >= 23) {
            if (toRequest.isEmpty())
                requestRestOfPermissions();
            else
                ActivityCompat.requestPermissions(this, toRequest.toArray(new String[toRequest.size()]), 0);
        } else {
            requestRestOfPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0 && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    stopMainService();
                    finish();
                    return;
                }
            }

        }
        requestRestOfPermissions();
    }

    /**
     * Handles one step per call, in order: overlay permission (request 111), then system-write
     * permission (request 222), then the changelog and service checks. The first two open settings
     * pages and stop the service. When the user comes back, onRestart calls requestPermission
     * again, which moves on to the next missing step.
     */
    private void requestRestOfPermissions() {
        if (!Common.hasOverlayPermission(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 111);
            stopMainService();
        } else if (!Common.hasWritePermission(TabletActivity.this)) {
            Intent write_settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            write_settings.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(write_settings, 222);
            stopMainService();
        } else {
            showChangelog();

            // Without the accessibility service everything is stopped. If root exists but the
            // shell is not running while the service is running and enabled, the service is asked
            // to acquire root.
            if (!Common.isAccessibilityServiceEnabled()) {
                stopMainService();
            } else if (Common.isRootAvailable() && !RootContext.isRootShellRunning()
                    && TaskarouService.isServiceRunning() && Common.serviceEnabled(getBaseContext())) {
                final Intent serviceIntent = new Intent(getBaseContext(), TaskarouService.class);
                serviceIntent.setAction("acquireRoot");
                startService(serviceIntent);
            }
        }
    }

    /**
     * Removes device admin, clears all four start flags, refreshes the notification dot when
     * accessibility is on, and broadcasts the same view teardown used by changeUiDialog.
     */
    private void stopMainService() {
        CommonAction.removeDeviceAdmin(this);
        editor.putBoolean("touch_startPref", false).commit();
        editor.putBoolean("stylus_startPref", false).commit();
        editor.putBoolean("status_startPref", false).commit();
        editor.putBoolean("hard_startPref", false).commit();
        if (Common.isAccessibilityServiceEnabled()) {
            startService(new Intent(this, NotificationService.class).setAction("update_dot"));
        }
        sendBroadcast(new Intent("com.lornevia.aiogestures.DESTROY_VIEWS"));
    }
}
