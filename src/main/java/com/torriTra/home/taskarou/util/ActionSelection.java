/*
 * Lets the user pick the action to bind to the gesture or key named by the launching intent's
 * "Action" extra, or builds a launcher shortcut when started for ACTION_CREATE_SHORTCUT. Two
 * fragment pages list the available menu actions, filtered by root state, SDK level and device
 * features. Picking one calls onMenuActionSelected, which writes the label, an "isApp_" intent
 * string and a Base64 PNG icon into default SharedPreferences under keys prefixed by the static
 * mAction. Some actions first open a sub-choice dialog whose listener overwrites those keys and
 * finishes the activity after 300 ms. A background HandlerThread reloads the app cache on every
 * resume.
 */
package com.torriTra.home.taskarou.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.torriTra.home.taskarou.Common;
import com.torriTra.home.taskarou.ConstantValues;
import com.torriTra.home.taskarou.DialogForAction;
import com.torriTra.home.taskarou.RootContext;
import com.torriTra.home.taskarou.menu.actions.MenuAction;
import com.torriTra.home.taskarou.menu.actions.MenuActions;
import com.torriTra.home.taskarou.menu.actions.PieShortcut;
import com.torriTra.home.taskarou.menu.actions.PieShortcutRoot;
import com.torriTra.home.taskarou.receiver.AdminReceiver;
import com.lornevia.activities.ShortcutControlActivity;
import com.lornevia.aiogestures.MainActivity;
import com.lornevia.aiogestures.R;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActionSelection extends FragmentActivity {
	/**
	 * Created lazily by findSound and released in onDestroy; sound1 to sound5 hold load IDs, where
	 * 0 means not yet loaded.
	 */
	private SoundPool mSoundPool;
	/**
	 * whichSoundItem is the index of the checked row in the screen-off sound dialog; index 0 has
	 * no sound of its own.
	 */
	private int sound1, sound2, sound3, sound4, sound5, whichSoundItem;
	/**
	 * Assigned only outside shortcut mode; in shortcut mode initicalizeViewPager uses a local
	 * adapter and this field stays null.
	 */
	private SelectionPagerAdapter mSelectionPagerAdapter;
	private ViewPager mViewPager;
	/**
	 * nameLabal and intentString become the shortcut name and action string in setupShortcut;
	 * sub-choice listeners overwrite them so the shortcut follows the final choice.
	 */
	private String nameLabal, intentString;
	/**
	 * Static so the static fragments and initializeViews can read it. It is the preference key
	 * prefix for the label, "_drawable" and "_intent" entries, or "from_shortcut" in shortcut
	 * mode.
	 */
	private static String mAction;
	protected static final int REFRESH_CACHE = 0;
	private SharedPreferences prefs;
	/**
	 * One editor reused for every write; each put is followed by commit, so every value is stored
	 * synchronously before the next step.
	 */
	private SharedPreferences.Editor editor;
	private View pieShortcutView;
	/**
	 * policyManager and componentName are set only when the screen-off sound dialog is confirmed
	 * without a root shell.
	 */
	private DevicePolicyManager policyManager;
	private ComponentName componentName;
	private BgHandler mBgHandler;

	/**
	 * Static, with only a weak reference to a context, so a message still queued on the background
	 * looper does not keep the activity alive.
	 */
	private static class BgHandler extends Handler {
		WeakReference<Context> mContextRef;

		BgHandler(Context context, Looper bgThread) {
			super(bgThread);
			mContextRef = new WeakReference<Context>(context);
		}

		/**
		 * Drops pending messages, stops the looper so the HandlerThread can end, and clears the
		 * context. After this the handler must not be used again.
		 */
		public void destroy() {
			removeCallbacksAndMessages(null);
			getLooper().quit();
			mContextRef.clear();
		}

		// runs on background thread
		@Override
		public void handleMessage(Message msg) {
			Context context = mContextRef.get();
			if (null != context) {
				// msg.what selects the job; REFRESH_CACHE is the only case, and other codes are
				// ignored.
				switch (msg.what) {
				case REFRESH_CACHE:
					// Discards any further queued refresh requests, so several quick resumes lead
					// to one cache load rather than one per request.
					removeMessages(REFRESH_CACHE);
					// The update broadcast goes out only when loadCache reports true; if it
					// returns false, listeners hear nothing.
					if (Common.AppCache.loadCache(context)) {
						Intent cacheUpdate = new Intent(
								ConstantValues.ACTION_APP_CACHE_UPDATE);
						LocalBroadcastManager lbm = LocalBroadcastManager
								.getInstance(context);
						lbm.sendBroadcast(cacheUpdate);
					}
					break;
				}
			}
		}
	}

	private void refreshCache() {
		// The reference can be empty after destroy or collection; it is then pointed at the
		// application context so the queued refresh still has a context to use.
		if (mBgHandler.mContextRef.get() == null) {
			mBgHandler.mContextRef = new WeakReference<Context>(
					getApplicationContext());
		}
		mBgHandler.sendEmptyMessage(REFRESH_CACHE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate has already created mBgHandler, so the handler exists here; the cache is
		// reloaded each time the activity comes to the foreground.
		refreshCache();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is read and applied before super.onCreate and setContentView, because a theme
		// set later does not affect views already inflated.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		if (prefs.getBoolean("light_theme", false)) {
			setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_actions_selection);

		// The launching intent must carry an "Action" extra unless it is a create-shortcut
		// request; otherwise mAction stays null and the equals call in initicalizeViewPager fails.
		mAction = getIntent().getStringExtra("Action");

		if ((Intent.ACTION_CREATE_SHORTCUT).equals(getIntent().getAction())) {
			mAction = "from_shortcut"; // for shortcut
		}

		initicalizeViewPager();

		initialiseBgHandler();

	}

	private void initicalizeViewPager() {
		// Shortcut mode gets its own page set. Normal mode opens on page 1, and lebalForEachAction
		// treats page 0 differently when saving the icon.
		if (mAction.equals("from_shortcut")) {
			ShortcutPagerAdapter mSelectionPagerAdapter = new ShortcutPagerAdapter(
					getSupportFragmentManager(), this);
			mViewPager = (ViewPager) findViewById(R.id.mas_pager);
			mViewPager.setAdapter(mSelectionPagerAdapter);
		} else {
			mSelectionPagerAdapter = new SelectionPagerAdapter(
					getSupportFragmentManager(), this);
			mViewPager = (ViewPager) findViewById(R.id.mas_pager);
			mViewPager.setAdapter(mSelectionPagerAdapter);
			mViewPager.setCurrentItem(1);
		}
		PagerTitleStrip tabs = (PagerTitleStrip) findViewById(R.id.mas_pager_title_strip);
		// The title strip text is set to 24 dp.
		tabs.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
	}

	private void initialiseBgHandler() {
		HandlerThread bgThread = new HandlerThread("BackgroundHandler");
		bgThread.start();
		mBgHandler = new BgHandler(ActionSelection.this, bgThread.getLooper());
	}

	/**
	 * Fetches the drawable at DENSITY_XHIGH, so the stored icon has the same pixel size on any
	 * device. The resource must be a BitmapDrawable, because of the cast below.
	 */
	@SuppressLint("NewApi")
	private void saveDrawable(int intResource, String intent) {
		Drawable drawable;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// With an action string, the resource comes from Common.drawableSelection on "isApp_" plus
		// the string, e.g. "isApp_HOME" for "HOME"; with null, the given resource ID is used
		// instead.
		if (intent != null) {
			drawable = getResources().getDrawableForDensity(
					Common.drawableSelection("isApp_" + intent),
					DisplayMetrics.DENSITY_XHIGH);
		} else {
			drawable = getResources().getDrawableForDensity(intResource,
					DisplayMetrics.DENSITY_XHIGH);
		}

		Bitmap begoreChanged = ((BitmapDrawable) drawable).getBitmap();

		// PNG is lossless, so the quality value 100 has no effect. The bytes are stored
		// Base64-encoded because SharedPreferences holds strings, not byte arrays.
		begoreChanged.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] b = baos.toByteArray();
		// Keyed by the static mAction, i.e. the gesture being configured, not by the chosen
		// action.
		editor.putString(mAction + "_drawable",
				Base64.encodeToString(b, Base64.DEFAULT)).commit();

	}

	/**
	 * Used for page 0 entries, whose icon is taken from the rendered pie item view. The view's
	 * drawable must be a BitmapDrawable.
	 */
	private void saveImageForApps(ImageView iv) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Bitmap begoreChanged = ((BitmapDrawable) iv.getDrawable()).getBitmap();

		// Adds a 5 px transparent margin on each side: a 96x96 icon becomes 106x106, drawn at
		// offset (5, 5).
		Bitmap bmpWithBorder = Bitmap.createBitmap(
				begoreChanged.getWidth() + 10, begoreChanged.getHeight() + 10,
				begoreChanged.getConfig());
		Canvas canvas = new Canvas(bmpWithBorder);
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawBitmap(begoreChanged, 5, 5, null);
		bmpWithBorder.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] b = baos.toByteArray();

		editor.putString(mAction + "_drawable",
				Base64.encodeToString(b, Base64.DEFAULT)).commit();
	}

	/**
	 * Returns the backing bitmap of a BitmapDrawable directly; any other drawable is drawn at its
	 * intrinsic size onto a new ARGB_8888 bitmap.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * RESULT_OK is set first so the caller sees success even when a sub-choice dialog finishes the
	 * activity later.
	 */
	protected void onMenuActionSelected(MenuAction selection) {
		setResult(RESULT_OK);

		// This local mAction hides the static field. It holds the flattened chosen action, which
		// intentForEachAction compares, while ActionSelection.mAction keeps the preference key.
		String mAction = MenuActions.flattenMenuAction(selection);
		// Removes every "APP_INFO_" occurrence, e.g. "APP_INFO_HOME" becomes "HOME"; strings
		// without it stay unchanged.
		intentString = mAction.replace("APP_INFO_", "");
		nameLabal = selection.getLabel();

		lebalForEachAction(mAction, selection);
		intentForEachAction(mAction);
	}

	private void lebalForEachAction(String mAction, MenuAction selection) {
		// The pie item view is built only for page 0, where it must be an ImageView for the cast
		// in saveImageForApps.
		pieShortcutView = selection.getPieItem(getBaseContext()).getView();
		String label = selection.getLabel();
		if (mViewPager.getCurrentItem() == 0) {
			saveImageForApps((ImageView) pieShortcutView);
		} else {
			// Other pages load the icon from resources by the action string and ignore the
			// resource ID argument.
			saveDrawable(0, intentString);
		}
		editor.putString(ActionSelection.mAction, label).commit();
		// The stored intent value gets the same "isApp_" prefix as the drawable lookup, e.g.
		// "isApp_BACK".
		editor.putString(ActionSelection.mAction + "_intent", "isApp_" + intentString).commit();
	}

	/**
	 * Builds the result of a create-shortcut request: the launcher gets an intent for
	 * ShortcutControlActivity with the action string in EXTRA_KEY_EVENT, plus a name and, when
	 * available, an icon resource.
	 */
	private void setupShortcut() {
		Intent shortcutIntent = new Intent(
				Intent.ACTION_MAIN);
		shortcutIntent.setClass(getApplicationContext(),
				ShortcutControlActivity.class);
		shortcutIntent.putExtra(Intent.EXTRA_KEY_EVENT,
				intentString);
		Intent resultIntent = new Intent();
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				shortcutIntent);
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, nameLabal);
		// A return of 0 means no icon is known, and the icon extra is then left out.
		int iconId = getResourceForName(intentString);
		if (iconId != 0) {
			Parcelable shortcutIcon = Intent.ShortcutIconResource
					.fromContext(ActionSelection.this, iconId);
			resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					shortcutIcon);
		}
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Maps an action string to its shortcut icon. The initial value is replaced in every branch,
	 * so unmatched strings such as "PGDOWN" give 0. "STATUS" and "NOTIFICATIONPANEL" share one
	 * icon, as do "VOLUME" and "SAMEVOLUME".
	 */
	private int getResourceForName(String mString) {
		int iconResId = R.drawable.shortcut_notification;
		if (mString.equals("HOME")) {
			iconResId = R.drawable.shortcut_home;
		} else if (mString.equals("BACK")) {
			iconResId = R.drawable.shortcut_back;
		} else if (mString.equals("RECENT")) {
			iconResId = R.drawable.shortcut_recent_apps;
		} else if (mString.equals("MENU")) {
			iconResId = R.drawable.shortcut_menu;
		} else if (mString.equals("SCREEN")) {
			iconResId = R.drawable.shortcut_sleep;
		} else if (mString.equals("POWER")) {
			iconResId = R.drawable.shortcut_powermenu;
		} else if (mString.equals("INPUT")) {
			iconResId = R.drawable.shortcut_input;
		} else if (mString.equals("ALTTAB")) {
			iconResId = R.drawable.shortcut_previous_app;
		} else if (mString.equals("KILL")) {
			iconResId = R.drawable.shortcut_kill_app;
		} else if (mString.equals("STATUS")) {
			iconResId = R.drawable.shortcut_notification;
		} else if (mString.equals("SCREENSHOT")) {
			iconResId = R.drawable.shortcut_screenshot;
		} else if (mString.equals("VOLUME")) {
			iconResId = R.drawable.shortcut_bar;
		} else if (mString.equals("SCROLL")) {
			iconResId = R.drawable.shortcut_totop;
		} else if (mString.equals("MUSIC")) {
			iconResId = R.drawable.shortcut_play;
		} else if (mString.equals("HIDE")) {
			iconResId = R.drawable.shortcut_expanded_desktop;
		} else if (mString.equals("ACTIONS")) {
			iconResId = R.drawable.shortcut_action;
		} else if (mString.equals("NEXTTRACK")) {
			iconResId = R.drawable.shortcut_media_next;
		} else if (mString.equals("PREVIOUSTRACK")) {
			iconResId = R.drawable.shortcut_media_previous;
		} else if (mString.equals("PLAYPAUSE")) {
			iconResId = R.drawable.shortcut_media_play_pause;
		} else if (mString.equals("NOTIFICATIONPANEL")) {
			iconResId = R.drawable.shortcut_notification;
		} else if (mString.equals("QUICKSETTINGS")) {
			iconResId = R.drawable.shortcut_quicksettings;
		} else if (mString.equals("CUSTOMTOGGLES")) {
			iconResId = R.drawable.shortcut_toggle;
		} else if (mString.equals("SEARCH")) {
			iconResId = R.drawable.shortcut_search;
		} else if (mString.equals("SEARCHLONG")) {
			iconResId = R.drawable.shortcut_longsearch;
		} else if (mString.equals("VOICE")) {
			iconResId = R.drawable.shortcut_mic;
		} else if (mString.equals("TEXTSEARCH")) {
			iconResId = R.drawable.shortcut_textsearch;
		} else if (mString.equals("VOLUMEUP")) {
			iconResId = R.drawable.shortcut_up;
		} else if (mString.equals("VOLUMEDOWN")) {
			iconResId = R.drawable.shortcut_down;
		} else if (mString.equals("SAMEVOLUME")) {
			iconResId = R.drawable.shortcut_bar;
		} else if (mString.equals("MUTE")) {
			iconResId = R.drawable.shortcut_silent;
		} else {
			iconResId = 0;
		}
		return iconResId;
	}

	/**
	 * Branches that open a dialog return early, and that dialog's listener finishes the activity
	 * through closeAfter300. The others, including those that only show a hint, fall through to
	 * the shortcut step and finish below.
	 */
	private void intentForEachAction(String mAction) {
		// The hint appears only when neither the accessibility service nor a root shell is
		// available.
		if (mAction.equals("BACK")) {
			if (!Common.isAccessibilityServiceEnabled()
					&& !RootContext.isRootShellRunning()) {
				MainActivity.showMessage(
						getString(R.string.hint_you_need_to_enable),
						R.string.hint_you_need_to_enable);
			}
		} else if (mAction.equals("POWER")) {
			// For POWER the hint is limited to SDK 21 and above.
			if (!RootContext.isRootShellRunning()
					&& !Common.isAccessibilityServiceEnabled()
					&& Build.VERSION.SDK_INT >= 21) {
				MainActivity.showMessage(
						getString(R.string.hint_you_need_to_enable),
						R.string.hint_you_need_to_enable);
			}
		} else if (mAction.equals("STATUS")) {
			// SDK 16 and below get the reduced two-option dialog handled by statusbarICSListener;
			// newer versions get the three-option one.
			if (Build.VERSION.SDK_INT <= 16) {
				DialogForAction.showStatusBarChoiceForICS(this,
						statusbarICSListener);
			} else {
				DialogForAction.showStatusBarChoice(this, statusbarChoiceListener);
			}
			return;
		} else if (mAction.equals("SEARCH")) {
			DialogForAction.showSearchChoice(this, searchChoiceListener);
			return;
		} else if (mAction.equals("VOLUME")) {
			DialogForAction.showVolumeDialog(this, volumeListener);
			return;
		} else if (mAction.equals("KILL")) {
			if (Build.VERSION.SDK_INT >= 21) {
				if (!Common.isAccessibilityServiceEnabled()) {
					MainActivity.showMessage(
							getString(R.string.hint_you_need_to_enable),
							R.string.hint_you_need_to_enable);
				}
			}
		} else if (mAction.equals("SCREEN")) {
			screenOffSound(this);
			return;
		} else if (mAction.equals("SCREENSHOT")) {
			// Without root, spen_style is set true and the activity finishes. With root, SDK below
			// 18 opens the style dialog, an S Pen device opens the two-way choice, and other
			// devices get spen_style false.
			if (RootContext.isRootShellRunning()) {
				if (Build.VERSION.SDK_INT < 18) {
					DialogForAction.showScreenshotDialog(this,
							screenshotListener);
					return;
				} else if (Common.hasSpen(this)) {
					DialogForAction.showPrintScreenDialog(this,
							screenshotForSpen);
					return;
				} else
					editor.putBoolean("spen_style", false).commit();
			} else
				editor.putBoolean("spen_style", true).commit();
		} else if (mAction.equals("MUSIC")) {
			DialogForAction.showMusicChoice(this, musicControlListener);
			return;
		} else if (mAction.equals("PGDOWN")) {
			if (!Common.isAccessibilityServiceEnabled()) {
				MainActivity.showMessage(
						getString(R.string.hint_you_need_to_enable),
						R.string.hint_you_need_to_enable);
			}
		} else if (mAction.equals("ACTIONS")) {
			// Only sets a flag; the action itself is saved already by lebalForEachAction.
			editor.putBoolean("show_action_panel", true).commit();
		} else if (mAction.equals("HIDE")) {
			// SDK 21+: root opens the immersive choice, non-root applies immersiveMode directly.
			// SDK 19-20: root opens the expanded desktop dialog if supported, otherwise the
			// immersive one. Below 19 a dialog always opens.
			if (Build.VERSION.SDK_INT >= 21) {
				if (RootContext.isRootShellRunning()) {
					DialogForAction.immersiveDialog(this,
							immersiveListener);
					return;
				} else {
					immersiveMode();
				}
			} else if (Build.VERSION.SDK_INT >= 19) {
				if (RootContext.isRootShellRunning()) {
					if (Common.hasExpandedDesktop(this)) {
						DialogForAction.expandedDesktopDialog(this,
								expandedDesktopListener);
						return;
					} else
						DialogForAction.immersiveDialog(this,
								immersiveListener);
					return;
				} else {
					immersiveMode();
				}
			} else {
				if (Common.hasExpandedDesktop(this)) {
					DialogForAction.expandedDesktopDialog(this,
							expandedDesktopListener);
					return;
				} else
					DialogForAction.hideBothDialog(this, hideBothListener);
				return;
			}
			// Reached only on the non-root paths for SDK 19 and above, after immersiveMode has
			// run.
			if (hideForHuawei()) {
				MainActivity.showMessage(
						getString(R.string.a_method_can_be_found),
						R.string.a_method_can_be_found);
			}
		}
		// Reads the static field, because the local parameter with the same name holds the chosen
		// action.
		if (ActionSelection.mAction.equals("from_shortcut")) {
			setupShortcut();
		}
		finish();
		// overridePendingTransition must follow finish directly for the exit animation to apply.
		if (prefs.getBoolean("show_animation", true)) {
			overridePendingTransition(wei.mark.standout.R.anim.show, R.anim.close);
		}
	}

	/**
	 * The HIDE listeners keep built_in_toggle, systemui_statusbar, immersive_toggle and
	 * systemui_toggle exclusive: each accepted choice sets one true and the other three false.
	 */
	private DialogInterface.OnClickListener expandedDesktopListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0: // use the built-in toggle
				editor.putBoolean("systemui_statusbar", false).commit();
				editor.putBoolean("immersive_toggle", false).commit();
				editor.putBoolean("systemui_toggle", false).commit();
				editor.putBoolean("built_in_toggle", true).commit();

				// Settings.System.getInt returns -1 here when the key does not exist, so -1 means
				// the system lacks that setting.
				int expandedDesktop_state = Settings.System.getInt(getContentResolver(), "expanded_desktop_state", -1);
				int immersive_mode = Settings.System.getInt(getContentResolver(), "immersive_mode", -1);
				int expanded_desktop_style = Settings.System.getInt(getContentResolver(), "expanded_desktop_style", -1);

				// Warns when immersive_mode is absent and at least one expanded desktop key is
				// absent, e.g. immersive -1, style 2, state -1 shows the message.
				if (immersive_mode == -1 && (expanded_desktop_style == -1 || expandedDesktop_state == -1)) {
					MainActivity.showMessage(
							getString(R.string.please_make_sure_this), 888);
				}
				break;
			case 1: // use status bar hide :(
				if (Common.hasNavigationBar(getBaseContext())) {
					editor.putBoolean("immersive_toggle", false).commit();
					editor.putBoolean("built_in_toggle", false).commit();
					editor.putBoolean("systemui_toggle", false).commit();
					editor.putBoolean("systemui_statusbar", true).commit();
				} else {
					Toast.makeText(getBaseContext(),
							R.string.either_the_status_bar_or,
							Toast.LENGTH_LONG).show();
					// Without a navigation bar, returns before dismiss and closeAfter300, so no
					// flag is written and the activity stays open.
					return;
				}
				break;
			default:
				break;
			}
			dialog.dismiss();
			closeAfter300();
		}
	};

	private DialogInterface.OnClickListener immersiveListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0: // use status bar hide :(
				editor.putBoolean("immersive_toggle", false).commit();
				editor.putBoolean("built_in_toggle", false).commit();
				editor.putBoolean("systemui_toggle", false).commit();
				editor.putBoolean("systemui_statusbar", true).commit();
				break;
			case 1: // use the Immersive Mode
				editor.putBoolean("built_in_toggle", false).commit();
				editor.putBoolean("systemui_statusbar", false).commit();
				editor.putBoolean("systemui_toggle", false).commit();
				editor.putBoolean("immersive_toggle", true).commit();
				editor.putBoolean("toggle_hide_menu", true).commit();

				// Its return value is not used here.
				Common.hasPermission(getBaseContext());

				break;
			default:
				break;
			}
			// The same hint check as at the end of the HIDE branch, applied after either choice.
			if (hideForHuawei()) {
				MainActivity.showMessage(
						getString(R.string.a_method_can_be_found),
						R.string.a_method_can_be_found);
			}
			dialog.dismiss();
			closeAfter300();
		}
	};

	private DialogInterface.OnClickListener hideBothListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				if (Common.hasNavigationBar(getBaseContext())) {
					editor.putBoolean("immersive_toggle", false).commit();
					editor.putBoolean("built_in_toggle", false).commit();
					editor.putBoolean("systemui_toggle", false).commit();
					editor.putBoolean("systemui_statusbar", true).commit();
				} else {
					Toast.makeText(getBaseContext(),
							R.string.either_the_status_bar_or,
							Toast.LENGTH_LONG).show();
					// As in expandedDesktopListener, with no navigation bar nothing is saved and
					// the activity is not closed.
					return;
				}
				break;
			case 1:
				editor.putBoolean("systemui_statusbar", false).commit();
				editor.putBoolean("immersive_toggle", false).commit();
				editor.putBoolean("built_in_toggle", false).commit();
				editor.putBoolean("systemui_toggle", true).commit();
				editor.putBoolean("toggle_hide_menu", true).commit();
				break;
			default:
				break;
			}

			if (hideForHuawei()) {
				MainActivity.showMessage(
						getString(R.string.a_method_can_be_found),
						R.string.a_method_can_be_found);
			}
			dialog.dismiss();
			closeAfter300();
		}
	};

	/**
	 * Each row click previews its sound but saves nothing; the OK button stores the last checked
	 * index.
	 */
	private DialogInterface.OnClickListener soundListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			whichSoundItem = which;
			playSound(whichSoundItem);
		}
	};

	public void screenOffSound(Context mContext) {
		// Loads the sounds before the dialog opens so the first preview has a sound ID to play.
		findSound();
		whichSoundItem = PreferenceManager.getDefaultSharedPreferences(mContext)
				.getInt("screen_off_sound", 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.screen_off_sound);
		builder.setSingleChoiceItems(R.array.screenOffSound, whichSoundItem,
				soundListener);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Without a root shell, device admin rights are requested if not yet
						// active; onRestart finishes the activity when the user comes back from
						// that screen.
						editor.putInt("screen_off_sound", whichSoundItem)
								.commit();
						if (!RootContext.isRootShellRunning()) {
							policyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
							componentName = new ComponentName(
									ActionSelection.this, AdminReceiver.class);
							if (!policyManager.isAdminActive(componentName)) {
								startActivityForResult(Common
										.devicePolicyIntent(componentName), 0);
							}
						} else {
							dialog.dismiss();
						}
						// Runs on both branches, so the activity closes 300 ms after OK either
						// way.
						closeAfter300();
					}
				});
		// Cancel only closes the dialog; the activity stays open and nothing is saved.
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		// Row click sounds are off so they do not play over the preview.
		dialog.getListView().setSoundEffectsEnabled(false);
		dialog.show();
	}

	/**
	 * The three style flags are exclusive: each case sets one true and the others false.
	 */
	private DialogInterface.OnClickListener screenshotListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0: // general style
				editor.putBoolean("general_style", true).commit();
				editor.putBoolean("samsung_style", false).commit();
				editor.putBoolean("spen_style", false).commit();
				break;
			case 1: // Samsung style
				editor.putBoolean("general_style", false).commit();
				editor.putBoolean("samsung_style", true).commit();
				editor.putBoolean("spen_style", false).commit();
				break;
			case 2: // S Pen style
				editor.putBoolean("general_style", false).commit();
				editor.putBoolean("samsung_style", false).commit();
				editor.putBoolean("spen_style", true).commit();
				break;
			}
			dialog.dismiss();
			closeAfter300();
		}
	};

	private DialogInterface.OnClickListener screenshotForSpen = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0: // general_screenshot
				editor.putBoolean("spen_style", false).commit();
				break;

			case 1: // spen_screenshot
				editor.putBoolean("spen_style", true).commit();
				break;
			}
			dialog.dismiss();
			closeAfter300();
		}
	};

	/**
	 * Each case saves icon, label and intent string for the gesture and updates nameLabal and
	 * intentString, e.g. case 1 gives "VOLUMEDOWN", which setupShortcut maps to the shortcut_down
	 * icon.
	 */
	private DialogInterface.OnClickListener volumeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				saveDrawable(R.drawable.volume_up, null);
				editor.putString(mAction,
						getString(R.string.set_volume_up)).commit();
				editor.putString(mAction + "_intent", "isApp_VOLUMEUP")
						.commit();
				nameLabal = getString(R.string.set_volume_up);
				intentString = "VOLUMEUP";

				break;
			case 1:
				saveDrawable(R.drawable.volume_down, null);
				editor.putString(mAction,
						getString(R.string.set_volume_down)).commit();
				editor.putString(mAction + "_intent", "isApp_VOLUMEDOWN")
						.commit();
				nameLabal = getString(R.string.set_volume_down);
				intentString = "VOLUMEDOWN";

				break;
			case 2:
				saveDrawable(R.drawable.volume_same, null);
				editor.putString(mAction,
						getString(R.string.volume_same)).commit();
				editor.putString(mAction + "_intent", "isApp_SAMEVOLUME")
						.commit();
				nameLabal = getString(R.string.volume_same);
				intentString = "SAMEVOLUME";

				break;
			case 3:
				saveDrawable(R.drawable.tw_ic_audio_vol_mute_holo_dark, null);
				editor.putString(mAction,
						getString(R.string.silent_mode)).commit();
				editor.putString(mAction + "_intent", "isApp_MUTE")
						.commit();
				nameLabal = getString(R.string.silent_mode);
				intentString = "MUTE";

				break;
			}
			dialog.dismiss();
			closeAfter300();
		}
	};

	private DialogInterface.OnClickListener musicControlListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0: // Play/Pause
				saveDrawable(R.drawable.ic_action_play, null);
				editor.putString(mAction,
						getString(R.string.play_pause)).commit();
				editor.putString(mAction + "_intent", "isApp_PLAYPAUSE")
						.commit();
				nameLabal = getString(R.string.play_pause);
				intentString = "PLAYPAUSE";
				break;
			case 1: // Previous Track
				saveDrawable(R.drawable.ic_action_previous, null);
				editor.putString(mAction,
						getString(R.string.previous_track)).commit();
				editor.putString(mAction + "_intent", "isApp_PREVIOUSTRACK")
						.commit();
				nameLabal = getString(R.string.previous_track);
				intentString = "PREVIOUSTRACK";
				break;
			case 2: // Next Track
				saveDrawable(R.drawable.ic_action_next, null);
				editor.putString(mAction,
						getString(R.string.next_track)).commit();
				editor.putString(mAction + "_intent", "isApp_NEXTTRACK")
						.commit();
				nameLabal = getString(R.string.next_track);
				intentString = "NEXTTRACK";
				break;
			default:
				break;
			}
			dialog.dismiss();
			closeAfter300();
		}
	};

	/**
	 * Two-option variant shown on SDK 16 and below; there index 1 already means custom toggles.
	 */
	private DialogInterface.OnClickListener statusbarICSListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0: // notification panel
				saveDrawable(R.drawable.icon_btn_notification_dark, null);
				editor.putString(mAction,
						getString(R.string.action_notification_panel)).commit();
				editor.putString(mAction + "_intent",
						"isApp_NOTIFICATIONPANEL").commit();
				nameLabal = getString(R.string.action_notification_panel);
				intentString = "NOTIFICATIONPANEL";
				break;
			case 1: // custom toggles
				saveDrawable(R.drawable.ic_quicksettings_settings_amazon_dark,
						null);
				editor.putString(mAction,
						getString(R.string.custom_toggles)).commit();
				editor.putString(mAction + "_intent", "isApp_CUSTOMTOGGLES")
						.commit();
				nameLabal = getString(R.string.custom_toggles);
				intentString = "CUSTOMTOGGLES";
				break;
			}
			dialog.dismiss();
			closeAfter300();
		}
	};

	private DialogInterface.OnClickListener statusbarChoiceListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0: // notification panel
				saveDrawable(R.drawable.icon_btn_notification_dark, null);
				editor.putString(mAction,
						getString(R.string.action_notification_panel)).commit();
				editor.putString(mAction + "_intent",
						"isApp_NOTIFICATIONPANEL").commit();
				nameLabal = getString(R.string.action_notification_panel);
				intentString = "NOTIFICATIONPANEL";
				break;
			case 1: // quick settings panel
				saveDrawable(R.drawable.statusbar_settings, null);
				editor.putString(mAction,
						getString(R.string.action_quick_settings)).commit();
				editor.putString(mAction + "_intent", "isApp_QUICKSETTINGS")
						.commit();
				// Quick settings on SDK 21+ also needs the accessibility service, so a hint is
				// shown when it is off.
				if (Build.VERSION.SDK_INT >= 21) {
					if (!Common.isAccessibilityServiceEnabled()) {
						MainActivity.showMessage(
								getString(R.string.hint_you_need_to_enable),
								R.string.hint_you_need_to_enable);
					}
				}
				nameLabal = getString(R.string.action_quick_settings);
				intentString = "QUICKSETTINGS";
				break;
			case 2:
				saveDrawable(R.drawable.ic_quicksettings_settings_amazon_dark,
						null);
				editor.putString(mAction,
						getString(R.string.custom_toggles)).commit();
				editor.putString(mAction + "_intent", "isApp_CUSTOMTOGGLES")
						.commit();
				nameLabal = getString(R.string.custom_toggles);
				intentString = "CUSTOMTOGGLES";
				break;
			}
			dialog.dismiss();
			closeAfter300();
		}
	};

	/**
	 * Without a root shell each index maps to the next option, so 0 gives long press, 1 voice and
	 * 2 text search; index 3 is text search either way.
	 */
	private DialogInterface.OnClickListener searchChoiceListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0: // search key
				if (RootContext.isRootShellRunning()) {
					searchKey();
				} else {
					searchLong();
				}
				break;
			case 1: // Search key long press
				if (RootContext.isRootShellRunning()) {
					searchLong();
				} else {
					voiceSearch();
				}
				break;
			case 2: // Voice Search
				if (RootContext.isRootShellRunning()) {
					voiceSearch();
				} else {
					textSearch();
				}
				break;
			case 3: // Text Search
				textSearch();
				break;
			}
			dialog.dismiss();
			closeAfter300();
		}
	};

	/**
	 * The four search helpers write the same three keys as the other listeners and set nameLabal
	 * and intentString for a possible shortcut.
	 */
	private void voiceSearch() {
		saveDrawable(R.drawable.ic_action_microphone, null);
		editor.putString(mAction,
				getString(R.string.voice_search)).commit();
		editor.putString(mAction + "_intent", "isApp_VOICE")
				.commit();
		nameLabal = getString(R.string.voice_search);
		intentString = "VOICE";
	}

	private void textSearch() {
		saveDrawable(R.drawable.text_search, null);
		editor.putString(mAction,
				getString(R.string.text_search)).commit();
		editor.putString(mAction + "_intent", "isApp_TEXTSEARCH")
				.commit();
		nameLabal = getString(R.string.text_search);
		intentString = "TEXTSEARCH";
	}

	private void searchLong() {
		saveDrawable(R.drawable.ic_action_search, null);
		editor.putString(mAction,
				getString(R.string.search_key_long_press)).commit();
		editor.putString(mAction + "_intent", "isApp_SEARCHLONG")
				.commit();
		nameLabal = getString(R.string.search_key_long_press);
		intentString = "SEARCHLONG";
	}

	private void searchKey() {
		// Checks root again: without it nothing is saved and only a toast is shown.
		if (RootContext.isRootShellRunning()) {
			saveDrawable(R.drawable.ic_action_search, null);
			editor.putString(mAction,
					getString(R.string.search_key)).commit();
			editor.putString(mAction + "_intent", "isApp_SEARCH").commit();
			nameLabal = getString(R.string.search_key);
			intentString = "SEARCH";
		} else {
			Toast.makeText(getBaseContext(),
					R.string.this_feature_requires_root_access_,
					Toast.LENGTH_LONG).show();
		}
	}

	private void findSound() {
		// maxStreams 1 means at most one sound plays at a time, so a new preview takes the place
		// of one still playing.
		if (mSoundPool == null)
			mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);

		// SoundPool.load returns a non-zero ID, so the zero checks keep repeated dialog openings
		// from loading the same sound again.
		if (sound1 == 0)
			sound1 = mSoundPool.load(this, R.raw.crystal_lock, 1);
		if (sound2 == 0)
			sound2 = mSoundPool.load(this, R.raw.lens_flare_lock, 1);
		if (sound3 == 0)
			sound3 = mSoundPool.load(this, R.raw.whitehole_lock, 1);
		if (sound4 == 0)
			sound4 = mSoundPool.load(this, R.raw.lock40, 1);
		if (sound5 == 0)
			sound5 = mSoundPool.load(this, R.raw.lock44, 1);
	}

	/**
	 * Takes the dialog row index; 0 and values above 5 match no case and play nothing.
	 */
	private void playSound(int sound) {
		switch (sound) {
		case 1:
			mSoundPool.play(sound1, 1, 1, 0, 0, 1);
			break;
		case 2:
			mSoundPool.play(sound2, 1, 1, 0, 0, 1);
			break;
		case 3:
			mSoundPool.play(sound3, 1, 1, 0, 0, 1);
			break;
		case 4:
			mSoundPool.play(sound4, 1, 1, 0, 0, 1);
			break;
		case 5:
			mSoundPool.play(sound5, 1, 1, 0, 0, 1);
			break;
		}
	}

	/**
	 * The same flag set as immersiveListener choice 1, applied without a dialog.
	 */
	private void immersiveMode() {
		editor.putBoolean("built_in_toggle", false).commit();
		editor.putBoolean("systemui_toggle", false).commit();
		editor.putBoolean("systemui_statusbar", false).commit();
		editor.putBoolean("immersive_toggle", true).commit();
		editor.putBoolean("toggle_hide_menu", true).commit();
	}

	/**
	 * True only when some activity answers for the com.android.settings VirtualKeyHelpActivity
	 * component and the device has a navigation bar.
	 */
	private boolean hideForHuawei() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.VirtualKeyHelpActivity"));
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0 && Common.hasNavigationBar(this)) {
			return true;
		}
		return false;
	}

	/**
	 * Root page: lists PieShortcutRoot values after the filtering in initializeViews.
	 */
	public static class TasKarouActionSelection extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			MenuAction[] mActions = PieShortcutRoot.values();
			return initializeViews(getActivity(), inflater, container,
					mActions);
		}
	}

	/**
	 * Non-root page: lists PieShortcut values after the same filtering.
	 */
	public static class TasKarouActionNonRoot extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return initializeViews(getActivity(), inflater, container,
					PieShortcut.values());
		}
	}

	/**
	 * Filters by label text, so a rename in the string resources changes what is removed. The host
	 * must be an ActionSelection because of the cast when the adapter is built.
	 */
	private static View initializeViews(Context context,
			LayoutInflater inflater, ViewGroup c, MenuAction[] mActions) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		View view = inflater.inflate(R.layout.list_view_screen, c, false);

		// Copied into an ArrayList because the list from Arrays.asList has a fixed size and would
		// throw on remove.
		ArrayList<MenuAction> mList = new ArrayList<MenuAction>(
				Arrays.asList(mActions));

		// The shutter entry stays only with a root shell when configuring CAMERA_SINGLE or
		// CAMERA_LONG.
		if (RootContext.isRootShellRunning()) {
			if (!mAction.equals("CAMERA_SINGLE")
					&& !mAction.equals("CAMERA_LONG")) {
				removalLoop(mList, context.getString(R.string.shutter_button));
			}
		} else {
			removalLoop(mList, context.getString(R.string.shutter_button));
			loopNoRoot(context, mList);
		}

		// "No action" is kept only when pageNumber is 0, SDK is 18 or higher and mAction is one of
		// the five listed values; in every other case it is removed.
		if (prefs.getInt("pageNumber", 1) == 0
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (mAction.equals("HTC_SWIPE_RIGHT")
					|| mAction.equals("HTC_SWIPE_DOWN")
					|| mAction.equals("LG_SWIPE_LEFT")
					|| mAction.equals("LG_SWIPE_RIGHT")
					|| mAction.equals("from_shortcut")) {
				removalLoop(mList, context.getString(R.string.no_action));
			}
		} else {
			removalLoop(mList, context.getString(R.string.no_action));
		}
		// SDK 21+ always drops alt-tab and the action panel; older versions drop the action panel
		// unless has_action_panel is set.
		if (Build.VERSION.SDK_INT >= 21) {
			removalLoop(mList, context.getString(R.string.alt_tab));
			removalLoop(mList, context.getString(R.string.action_panel));
		} else if (!prefs.getBoolean("has_action_panel", false)) {
			removalLoop(mList, context.getString(R.string.action_panel));
		}
		if (Build.VERSION.SDK_INT <= 17) {
			removalLoop(mList, context.getString(R.string.music_control));
		}

		ListAdapter adapter = new AppSelection.MenuActionAdapter(
				(ActionSelection) context, mList);
		ListView actionListView = (ListView) view
				.findViewById(R.id.list_view_layout);
		actionListView.setAdapter(adapter);
		showAnimation(actionListView);
		return view;
	}

	/**
	 * Non-root filtering: drops the power menu when Common.powerMenuAvailable says no, S Pen
	 * screenshot without an S Pen, and hide softkeys below SDK 19.
	 */
	private static void loopNoRoot(Context context, ArrayList<MenuAction> mList) {
		if (!Common.powerMenuAvailable(context)) {
			removalLoop(mList, context.getString(R.string.power_menu));
		}
		if (!Common.hasSpen(context)) {
			removalLoop(mList, context.getString(R.string.s_pen_screenshot));
		}
		if (Build.VERSION.SDK_INT < 19) {
			removalLoop(mList, context.getString(R.string.hide_softkeys));
		}
	}

	private static void showAnimation(ListView actionListView) {
		AnimationSet set = new AnimationSet(false);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		// The delay is a fraction of the 50 ms duration, so 1.0 starts each row 50 ms after the
		// one above; the fifth row begins at 200 ms.
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 1.0f);
		actionListView.setLayoutAnimation(controller);
	}

	/**
	 * Walks backwards so a removal does not shift entries not yet checked; every entry whose label
	 * equals uninstallZip is removed.
	 */
	private static void removalLoop(ArrayList<MenuAction> mList,
			String uninstallZip) {
		for (int i = mList.size() - 1; i >= 0; i--) {
			if (mList.get(i).getLabel().equals(uninstallZip)) {
				mList.remove(i);
			}
		}
	}

	/**
	 * An activity that is stopped and then restarted is closed rather than shown again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Quits the background looper and releases the sound pool; setting the pool to null lets a
		// later findSound build a new one.
		mBgHandler.destroy();
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
	}

	/**
	 * Finishes 300 ms after a dialog choice, first returning the shortcut result in shortcut mode.
	 * The task runs on the Timer's own thread, not the main thread.
	 */
	private void closeAfter300() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Cancelling the timer inside its single task lets the timer thread end once the
				// task is done.
				timer.cancel();
				if (mAction.equals("from_shortcut")) {
					setupShortcut();
				}
				finish();
				if (prefs.getBoolean("show_animation", true)) {
					overridePendingTransition(wei.mark.standout.R.anim.show, R.anim.close);
				}
			}
		}, 300);
	}
}
