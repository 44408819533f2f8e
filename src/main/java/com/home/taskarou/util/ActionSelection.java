/*
 * A dialog-styled activity lets the user pick an action for one gesture slot and saves it in the
 * default shared preferences: a display label under the slot key (mAction) and an action string
 * under the slot key plus "_intent". The slot comes from the "Action" extra, or is "from_shortcut"
 * when the launcher asks to create a shortcut; in that mode the pick also becomes a shortcut
 * result that starts ShortcutControlActivity. Pager fragments report a pick through
 * onMenuActionSelected or onShortcutSelected. Some actions open a follow-up choice dialog whose
 * listener overwrites the saved pair and the label and intentString fields before the activity
 * closes on a delay. On each resume a background HandlerThread reloads the app cache and sends a
 * local broadcast when the load reports success.
 */
package com.home.taskarou.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.home.taskarou.common.Common;
import com.home.taskarou.ConstantValues;
import com.home.taskarou.DialogForAction;
import com.home.taskarou.common.RootContext;
import com.torriTra.home.taskarou.menu.actions.MenuAction;
import com.home.taskarou.menu.actions.MenuActions;
import com.home.taskarou.trigger.ActionRunnable;
import com.lornevia.activities.ShortcutControlActivity;
import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActionSelection extends FragmentActivity {

	/**
	 * Message code handled by BgHandler to reload the app cache.
	 */
	private static final int REFRESH_CACHE = 0;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Handler mHandler;
	/**
	 * Action name with every "APP_INFO_" removed; used for the stored "isApp_" value, the shortcut
	 * extra and the icon lookup, and overwritten by the choice-dialog listeners.
	 */
	private String intentString;
	/**
	 * Preference key for the slot being edited. It is static, so every instance of this activity
	 * shares it.
	 */
	private static String mAction;
	/**
	 * Label used as the shortcut name; the choice-dialog listeners replace it with the label of
	 * the sub-choice.
	 */
	private String nameLabal;
	private ViewPager mViewPager;
	/**
	 * Index checked in the screen-off sound dialog; saved to "screen_off_sound" only when OK is
	 * pressed.
	 */
	private int whichSoundItem;
	private BgHandler mBgHandler;

	private void refreshCache() {
		// If the weak reference has been cleared, point it at the application context first;
		// otherwise handleMessage would silently drop the refresh.
		if (mBgHandler.mContextRef.get() == null) {
			mBgHandler.mContextRef = new WeakReference<Context>(
					getApplicationContext());
		}
		mBgHandler.sendEmptyMessage(REFRESH_CACHE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The app cache is reloaded on every resume, not just on first creation.
		refreshCache();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();

		// The theme is chosen before super.onCreate and setContentView so the dialog inflates with
		// it. Without a saved "light_theme" value, the light theme is used when Common.isTablet
		// returns true.
		if (prefs.getBoolean("light_theme", Common.isTablet(this)))
			setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		else
			setTheme(android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.menu_actions_selection);

		mHandler = new Handler();
		ViewPager mPager = (ViewPager) findViewById(R.id.mas_pager);
		// Records the source and tool type of touches on the pager into preferences.
		mPager.setOnTouchListener(mTouchListener);

		mAction = getIntent().getStringExtra("Action");

		// A create-shortcut request overrides whatever the "Action" extra held.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
			mAction = "from_shortcut";
		}

		// The pager is set up only after mAction is final, because the adapter is chosen from it.
		initicalizeViewPager();
		initialiseBgHandler();

		setFinishOnTouchOutside(true);
	}

	private void initicalizeViewPager() {
		// Shortcut mode shows ShortcutPagerAdapter; otherwise SelectionPagerAdapter is shown,
		// opening on its second page (index 1).
		if (mAction.equals("from_shortcut")) {
			ShortcutPagerAdapter shortcutPagerAdapter = new ShortcutPagerAdapter(
					getSupportFragmentManager(), this);
			mViewPager = (ViewPager) findViewById(R.id.mas_pager);
			mViewPager.setAdapter(shortcutPagerAdapter);

		} else {
			SelectionPagerAdapter selectionPagerAdapter = new SelectionPagerAdapter(
					getSupportFragmentManager(), this);
			mViewPager = (ViewPager) findViewById(R.id.mas_pager);
			mViewPager.setAdapter(selectionPagerAdapter);
			mViewPager.setCurrentItem(1);
		}

		PagerTitleStrip pagerTitleStrip = (PagerTitleStrip) findViewById(R.id.mas_pager_title_strip);
		pagerTitleStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
	}

	private void initialiseBgHandler() {
		// The looper of this thread is quit in BgHandler.destroy from onDestroy.
		HandlerThread bgThread = new HandlerThread("BackgroundHandler");
		bgThread.start();
		mBgHandler = new BgHandler(this, bgThread.getLooper());
	}

	public void onMenuActionSelected(MenuAction selection) {
		// The result is RESULT_OK even without data; in shortcut mode setupShortcut later replaces
		// it with the shortcut intent.
		setResult(RESULT_OK);

		String flattenedAction = MenuActions.flattenMenuAction(selection);
		// String.replace removes every "APP_INFO_" occurrence, so "APP_INFO_KILL" would become
		// "KILL"; the unstripped value is still what intentForEachAction switches on.
		intentString = flattenedAction.replace("APP_INFO_", "");
		nameLabal = selection.getLabel(this);

		// The default pair is written first, so a choice dialog opened by intentForEachAction can
		// overwrite it with the sub-choice.
		lebalForEachAction(selection);
		intentForEachAction(flattenedAction);
	}

	private void lebalForEachAction(MenuAction selection) {
		String label = selection.getLabel(this);
		// Both writes commit synchronously. For a pick flattened to "KILL" the slot gets the label
		// and "<slot>_intent" gets "isApp_KILL".
		editor.putString(mAction, label).commit();
		editor.putString(mAction + "_intent", "isApp_" + intentString).commit();
	}

	/**
	 * A shortcut picked in ShortcutPicker is stored as its name and "short_" plus its intent URI,
	 * which CommonAction.parseShortcut launches.
	 */
	protected void onShortcutSelected(String name, Intent shortcutIntent) {
		setResult(RESULT_OK);
		editor.putString(mAction, name).commit();
		editor.putString(mAction + "_intent", "short_" + shortcutIntent.toUri(0)).commit();
		// The delayed close also builds the shortcut result when in shortcut mode.
		closeAfter300();
	}

	/**
	 * Builds the launcher's result: the shortcut starts ShortcutControlActivity with intentString
	 * in EXTRA_KEY_EVENT and is named by nameLabal. It reads the fields at call time, so it must
	 * run after any dialog listener has updated them.
	 */
	private void setupShortcut() {
		// Create intent to launch the ShortcutControlActivity.
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClass(getApplicationContext(),
				ShortcutControlActivity.class);
		shortcutIntent.putExtra(Intent.EXTRA_KEY_EVENT, intentString);

		// Finally, create the Intent that will be used to create the shortcut.
		Intent resultIntent = new Intent();
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, nameLabal);
		int iconId = getResourceForName(intentString);
		// An icon resource extra is added only when a drawable is mapped; for unmapped names the
		// result has no icon extra.
		if (iconId != 0) {
			final Parcelable iconResource = Intent.ShortcutIconResource
					.fromContext(this, iconId);
			resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					iconResource);
		}

		setResult(RESULT_OK, resultIntent);
	}

	/**
	 * Maps an action name to its shortcut drawable, or 0 when the name is not listed. The initial
	 * value is replaced on every path. Several names share one icon, e.g. "MUSIC" and "PLAYPAUSE"
	 * both give shortcut_media_play_pause, and "VOLUME" and "SAMEVOLUME" both give shortcut_bar.
	 */
	private int getResourceForName(String mString) {
		int resourceId = R.drawable.shortcut_notifications;
		switch (mString) {
		case "KILL":
			resourceId = R.drawable.shortcut_kill_app;
			break;
		case "BACK":
			resourceId = R.drawable.shortcut_back;
			break;
		case "HOME":
			resourceId = R.drawable.shortcut_home;
			break;
		case "POWER":
			resourceId = R.drawable.shortcut_powermenu;
			break;
		case "INPUT":
			resourceId = R.drawable.shortcut_input;
			break;
		case "MUSIC":
			resourceId = R.drawable.shortcut_media_play_pause;
			break;
		case "PLAYPAUSE":
			resourceId = R.drawable.shortcut_media_play_pause;
			break;
		case "NEXTTRACK":
			resourceId = R.drawable.shortcut_media_next;
			break;
		case "PREVIOUSTRACK":
			resourceId = R.drawable.shortcut_media_previous;
			break;
		case "HIDE":
			resourceId = R.drawable.shortcut_expanded_desktop;
			break;
		case "RECENT":
			resourceId = R.drawable.shortcut_recent_apps;
			break;
		case "MENU":
			resourceId = R.drawable.shortcut_menu;
			break;
		case "SCREENSHOT":
			resourceId = R.drawable.shortcut_screenshot;
			break;
		case "SCREEN":
			resourceId = R.drawable.shortcut_sleep;
			break;
		case "ALTTAB":
			resourceId = R.drawable.shortcut_previous_app;
			break;
		case "VOLUME":
			resourceId = R.drawable.shortcut_bar;
			break;
		case "MUTE":
			resourceId = R.drawable.shortcut_silent;
			break;
		case "VOICE":
			resourceId = R.drawable.shortcut_mic;
			break;
		case "QUICKSETTINGS":
			resourceId = R.drawable.shortcut_quicksettings;
			break;
		case "CUSTOMTOGGLES":
			resourceId = R.drawable.shortcut_toggle;
			break;
		case "SEARCH":
			resourceId = R.drawable.shortcut_search;
			break;
		case "SEARCHLONG":
			resourceId = R.drawable.shortcut_search;
			break;
		case "NOWONTAP":
			resourceId = R.drawable.shortcut_now_on_tap;
			break;
		case "PAUSE":
			resourceId = R.drawable.shortcut_pause_service;
			break;
		case "SCROLL":
			resourceId = R.drawable.shortcut_totop;
			break;
		case "TEXTSEARCH":
			resourceId = R.drawable.shortcut_textsearch;
			break;
		case "STATUS":
			resourceId = R.drawable.shortcut_notifications;
			break;
		case "NOTIFICATIONPANEL":
			resourceId = R.drawable.shortcut_notifications;
			break;

		case "VOLUMEUP":
			resourceId = R.drawable.shortcut_up;
			break;
		case "VOLUMEDOWN":
			resourceId = R.drawable.shortcut_down;
			break;
		case "SAMEVOLUME":
			resourceId = R.drawable.shortcut_bar;
			break;

		case "BRIGHTUP":
			resourceId = R.drawable.shortcut_brightness_up;
			break;
		case "BRIGHTDOWN":
			resourceId = R.drawable.shortcut_brightness_down;
			break;
		case "BRIGHTSLIDER":
			resourceId = R.drawable.shortcut_brightness_slider;
			break;
		case "SOFTKEYS":
			resourceId = R.drawable.shortcut_disable_soft_keys;
			break;
		default:
			resourceId = 0;
			break;
		}
		return resourceId;
	}

	/**
	 * Runs the follow-up for a pick. Actions that open a choice dialog return early and leave
	 * closing to that dialog's listener; all others fall through to build the shortcut (in
	 * shortcut mode) and close after 100 ms.
	 */
	private void intentForEachAction(String flattenedAction) {
		switch (flattenedAction) {
		case "KILL":
			// KILL needs the accessibility service; the hint is shown only when editing a gesture
			// slot, never in shortcut mode.
			if (!Common.isAccessibilityServiceEnabled()
					&& !mAction.equals("from_shortcut")) {
				Common.displayMessage(this, R.string.hint_you_need_to_enable);
			}
			break;
		case "BACK":
			// BACK and POWER are usable with either the accessibility service or a running root
			// shell, so the hint appears only when both are missing.
			if (!Common.isAccessibilityServiceEnabled()
					&& !RootContext.isRootShellRunning()
					&& !mAction.equals("from_shortcut")) {
				Common.displayMessage(this, R.string.hint_you_need_to_enable);
			}
			break;
		case "POWER":
			if (!RootContext.isRootShellRunning()
					&& !Common.isAccessibilityServiceEnabled()
					&& !mAction.equals("from_shortcut")) {
				Common.displayMessage(this, R.string.hint_you_need_to_enable);
			}
			break;
		case "STATUS":
			DialogForAction.showStatusBarChoice(this, statusbarChoiceListener);
			return;
		case "SEARCH":
			DialogForAction.showSearchChoice(this, searchChoiceListener);
			return;
		case "BRIGHTNESS":
			DialogForAction.showBrightnessChoice(this, brightnessListener);
			return;
		case "VOLUME":
			DialogForAction.showVolumeDialog(this, volumeListener);
			return;
		case "SCREEN":
			screenOffSound(this);
			return;
		case "MUSIC":
			DialogForAction.showMusicChoice(this, musicControlListener);
			return;
		case "HIDE":
			// HIDE and SOFTKEYS both turn "systemui_statusbar" off and "immersive_toggle" on
			// before closing.
			editor.putBoolean("systemui_statusbar", false).commit();
			editor.putBoolean("immersive_toggle", true).commit();
			break;
		case "SOFTKEYS":
			editor.putBoolean("systemui_statusbar", false).commit();
			editor.putBoolean("immersive_toggle", true).commit();
			break;
		}

		// The shortcut result must be set before the delayed finish so the launcher receives it.
		if (mAction.equals("from_shortcut")) {
			setupShortcut();
		}

		int delayedTime = 100;

		mHandler.postDelayed(new Runnable() {
			public void run() {
				finish();
				// The custom transition is applied right after finish, only when "show_animation"
				// is on (default on).
				if (prefs.getBoolean("show_animation", true))
					overridePendingTransition(R.anim.show, R.anim.close);
			}
		}, delayedTime);
	}

	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			editor.putString("getSource", Integer.toString(event.getSource()))
					.commit();
			editor.putString("getToolType",
					Integer.toString(event.getToolType(0))).commit();
			// Returning false lets the pager still process the touch after it is recorded.
			return false;
		}
	};

	private DialogInterface.OnClickListener soundListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// The index is kept for the OK button, and the sound is previewed at once.
			whichSoundItem = which;
			playSound(which);
		}
	};

	private DialogInterface.OnClickListener volumeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Indexes follow the dialog's item order: up, down, same, silent. Each case overwrites
			// the default pair from lebalForEachAction and the fields setupShortcut reads; an
			// index outside 0–3 writes nothing but still closes.
			switch (which) {
			case 0:
				editor.putString(mAction, getString(R.string.set_volume_up))
						.commit();
				editor.putString(mAction + "_intent", "isApp_VOLUMEUP")
						.commit();
				nameLabal = getString(R.string.set_volume_up);
				intentString = "VOLUMEUP";
				break;
			case 1:
				editor.putString(mAction, getString(R.string.set_volume_down))
						.commit();
				editor.putString(mAction + "_intent", "isApp_VOLUMEDOWN")
						.commit();
				nameLabal = getString(R.string.set_volume_down);
				intentString = "VOLUMEDOWN";
				break;
			case 2:
				editor.putString(mAction, getString(R.string.volume_same))
						.commit();
				editor.putString(mAction + "_intent", "isApp_SAMEVOLUME")
						.commit();
				nameLabal = getString(R.string.volume_same);
				intentString = "SAMEVOLUME";
				break;
			case 3:
				editor.putString(mAction, getString(R.string.silent_mode))
						.commit();
				editor.putString(mAction + "_intent", "isApp_MUTE").commit();
				nameLabal = getString(R.string.silent_mode);
				intentString = "MUTE";
				break;
			}
			dialog.dismiss();
			closeAfter300();
		}
	};

	private DialogInterface.OnClickListener brightnessListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Indexes 0–2 select brightness up, down and the slider, stored as "isApp_BRIGHTUP",
			// "isApp_BRIGHTDOWN" and "isApp_BRIGHTSLIDER".
			switch (which) {
			case 0:
				editor.putString(mAction, getString(R.string.brightness_up))
						.commit();
				editor.putString(mAction + "_intent", "isApp_BRIGHTUP")
						.commit();
				nameLabal = getString(R.string.brightness_up);
				intentString = "BRIGHTUP";
				break;
			case 1:
				editor.putString(mAction, getString(R.string.brightness_down))
						.commit();
				editor.putString(mAction + "_intent", "isApp_BRIGHTDOWN")
						.commit();
				nameLabal = getString(R.string.brightness_down);
				intentString = "BRIGHTDOWN";
				break;
			case 2:
				editor.putString(mAction, getString(R.string.brightness_slider))
						.commit();
				editor.putString(mAction + "_intent", "isApp_BRIGHTSLIDER")
						.commit();
				nameLabal = getString(R.string.brightness_slider);
				intentString = "BRIGHTSLIDER";
				break;
			}
			dialog.dismiss();
			closeAfter300();
		}
	};

	private DialogInterface.OnClickListener statusbarChoiceListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				editor.putString(mAction,
						getString(R.string.action_notification_panel)).commit();
				editor.putString(mAction + "_intent", "isApp_NOTIFICATIONPANEL")
						.commit();
				nameLabal = getString(R.string.action_notification_panel);
				intentString = "NOTIFICATIONPANEL";
				// On devices whose manufacturer is "samsung", compared in lowercase, the
				// notification panel and quick settings choices show the hint when the
				// accessibility service is off; other devices get no hint.
				if (!Common.isAccessibilityServiceEnabled()
						&& Build.MANUFACTURER.toLowerCase(Locale.US).equals(
								"samsung")) {
					Common.displayMessage(getBaseContext(),
							R.string.hint_you_need_to_enable);
				}
				break;
			case 1:
				editor.putString(mAction,
						getString(R.string.action_quick_settings)).commit();
				editor.putString(mAction + "_intent", "isApp_QUICKSETTINGS")
						.commit();
				nameLabal = getString(R.string.action_quick_settings);
				intentString = "QUICKSETTINGS";
				if (!Common.isAccessibilityServiceEnabled()
						&& Build.MANUFACTURER.toLowerCase(Locale.US).equals(
								"samsung")) {
					Common.displayMessage(getBaseContext(),
							R.string.hint_you_need_to_enable);
				}
				break;
			case 2:
				editor.putString(mAction, getString(R.string.quick_toggles))
						.commit();
				editor.putString(mAction + "_intent", "isApp_CUSTOMTOGGLES")
						.commit();
				nameLabal = getString(R.string.quick_toggles);
				intentString = "CUSTOMTOGGLES";
				break;
			}
			dialog.dismiss();
			closeAfter300();
		}
	};

	private DialogInterface.OnClickListener musicControlListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Indexes 0–2 select play/pause, previous track and next track.
			switch (which) {
			case 0:
				editor.putString(mAction, getString(R.string.play_pause))
						.commit();
				editor.putString(mAction + "_intent", "isApp_PLAYPAUSE")
						.commit();
				nameLabal = getString(R.string.play_pause);
				intentString = "PLAYPAUSE";
				break;
			case 1:
				editor.putString(mAction, getString(R.string.previous_track))
						.commit();
				editor.putString(mAction + "_intent", "isApp_PREVIOUSTRACK")
						.commit();
				nameLabal = getString(R.string.previous_track);
				intentString = "PREVIOUSTRACK";
				break;
			case 2:
				editor.putString(mAction, getString(R.string.next_track))
						.commit();
				editor.putString(mAction + "_intent", "isApp_NEXTTRACK")
						.commit();
				nameLabal = getString(R.string.next_track);
				intentString = "NEXTTRACK";
				break;
			}
			dialog.dismiss();
			closeAfter300();
		}
	};

	private DialogInterface.OnClickListener searchChoiceListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				// The first item saves the search key when a root shell is running, and the
				// long-press search action otherwise.
				if (RootContext.isRootShellRunning())
					searchKey();
				else
					searchLong();
				break;
			case 1:
				voiceSearch();
				break;
			case 2:
				textSearch();
				break;
			case 3:
				nowOnTap();
				break;
			}
			dialog.dismiss();
			closeAfter300();
		}
	};

	private void screenOffSound(Context mContext) {

		// The dialog opens with the saved sound checked, index 0 when none is saved.
		whichSoundItem = PreferenceManager.getDefaultSharedPreferences(
				mContext).getInt("screen_off_sound", 0);

		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(R.string.screen_off_sound);

		builder.setSingleChoiceItems(R.array.screenOffSound, whichSoundItem,
				soundListener);

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt("screen_off_sound", whichSoundItem)
								.commit();
						// Only OK saves and closes; Cancel dismisses the dialog and leaves the
						// activity open.
						closeAfter300();
					}
				});

		builder.setNegativeButton(android.R.string.cancel, null);

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		// List click sounds are off so they do not mix with the preview that playSound starts.
		dialog.getListView().setSoundEffectsEnabled(false);
		dialog.show();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The activity closes when the user comes back to it after it was stopped, so a stale
		// selection screen is never shown.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending refreshes and ends the background thread started in initialiseBgHandler.
		mBgHandler.destroy();
	}

	private void closeAfter300() {
		// A new Timer runs the close on its own thread after 300 ms. Cancelling it inside the task
		// ends that thread once the single run is done.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				// setupShortcut runs here, after the listener has set nameLabal and intentString,
				// so the shortcut carries the sub-choice.
				if (mAction.equals("from_shortcut")) {
					setupShortcut();
				}
				finish();
				if (prefs.getBoolean("show_animation", true))
					overridePendingTransition(R.anim.show, R.anim.close);
			}
		}, 300);
	}

	private void voiceSearch() {
		editor.putString(mAction, getString(R.string.voice_search)).commit();
		editor.putString(mAction + "_intent", "isApp_VOICE").commit();
		nameLabal = getString(R.string.voice_search);
		intentString = "VOICE";
	}

	private void textSearch() {
		editor.putString(mAction, getString(R.string.text_search)).commit();
		editor.putString(mAction + "_intent", "isApp_TEXTSEARCH").commit();
		nameLabal = getString(R.string.text_search);
		intentString = "TEXTSEARCH";
	}

	private void nowOnTap() {
		editor.putString(mAction, getString(R.string.now_on_tap)).commit();
		editor.putString(mAction + "_intent", "isApp_NOWONTAP").commit();
		nameLabal = getString(R.string.now_on_tap);
		intentString = "NOWONTAP";
	}

	private void searchLong() {
		editor.putString(mAction, getString(R.string.search_key_long_press))
				.commit();
		editor.putString(mAction + "_intent", "isApp_SEARCHLONG").commit();
		nameLabal = getString(R.string.search_key_long_press);
		intentString = "SEARCHLONG";
	}

	private void searchKey() {
		// Without a root shell, only a toast is shown; nothing is written, so the pair saved by
		// lebalForEachAction stays.
		if (RootContext.isRootShellRunning()) {
			editor.putString(mAction, getString(R.string.search_key)).commit();
			editor.putString(mAction + "_intent", "isApp_SEARCH").commit();
			nameLabal = getString(R.string.search_key);
			intentString = "SEARCH";
		} else {
			AppContext
					.makeToast(getString(R.string.this_feature_requires_root_access_));
		}
	}

	private void playSound(int num) {
		// Index 0 plays nothing; indexes 1–5 each play one raw sound through
		// ActionRunnable.startAndRelease, and any other index is ignored.
		switch (num) {
		case 0:
			break;
		case 1:
			ActionRunnable.startAndRelease(MediaPlayer.create(this, R.raw.crystal_lock));
			break;
		case 2:
			ActionRunnable.startAndRelease(MediaPlayer.create(this, R.raw.lens_flare_lock));
			break;
		case 3:
			ActionRunnable.startAndRelease(MediaPlayer.create(this, R.raw.whitehole_lock));
			break;
		case 4:
			ActionRunnable.startAndRelease(MediaPlayer.create(this, R.raw.lock40));
			break;
		case 5:
			ActionRunnable.startAndRelease(MediaPlayer.create(this, R.raw.lock44));
			break;
		}
	}

	/**
	 * Runs on the background looper and holds the context only weakly, so queued messages do not
	 * keep the activity alive.
	 */
	private static class BgHandler extends Handler {
		WeakReference<Context> mContextRef;

		BgHandler(Context context, Looper bgThread) {
			super(bgThread);
			mContextRef = new WeakReference<Context>(context);
		}

		public void destroy() {
			// Order matters: pending messages are removed, then the looper is quit, then the
			// reference is cleared so late messages find no context.
			removeCallbacksAndMessages(null);
			getLooper().quit();
			mContextRef.clear();
		}

		@Override
		public void handleMessage(Message msg) {
			final Context context = mContextRef.get();
			// Messages that arrive after the context is gone are dropped.
			if (context != null) {
				switch (msg.what) {
				case REFRESH_CACHE:
					// Any further refresh requests queued meanwhile are removed, so a burst of
					// resumes causes one cache load.
					removeMessages(REFRESH_CACHE);
					// The update broadcast is sent only when loadCache returns true.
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
}
