/*
 * Shows single-choice AlertDialogs for gesture action settings such as status bar, search, input,
 * volume, screenshot and system UI hiding. Methods that have a stored setting read the default
 * SharedPreferences to decide which row starts checked. Each method then builds an array of
 * localized labels and passes the caller's click listener to setSingleChoiceItems. The listener
 * gets the tapped row's index, so saving the choice and dismissing the dialog are left to the
 * caller. The methods share no state, but row order, and so index meaning, differs per method and
 * sometimes with root or S Pen availability.
 */
package com.torriTra.home.taskarou;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.lornevia.aiogestures.R;

public class CommonForDialog {
	public static void showStatusBarChoice(Context context, DialogInterface.OnClickListener mListener) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int choiceNumber = 0;
		// The stored value maps to a row: "custom_toggles" gives index 2, "quick_settings" gives
		// 1, and anything else, including the default "notification_panel", gives 0.
		if (prefs.getString("action_status_bar", "notification_panel").equals("custom_toggles")) {
			choiceNumber = 2;
		} else if (prefs.getString("action_status_bar", "notification_panel").equals("quick_settings")) {
			choiceNumber = 1;
		}
		// Row order must stay in step with the index mapping above and with whatever the listener
		// does with each index.
		final String[] arrayList = {context.getString(R.string.notification_panel), context.getString(R.string.quick_settings), context.getString(R.string.quick_toggles)};

		final Dialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.open_item).setSingleChoiceItems(arrayList, choiceNumber, mListener).create();
		alertDialog.show();
	}

	public static void showSearchChoice(Context context, DialogInterface.OnClickListener mListener) {

		final String[] arrayList;

		// With a root shell the list has four rows and the search key comes first. Without one,
		// that row is dropped, so index 0 means search key with root but long-press search
		// without. A listener must apply the same root check to read the index correctly.
		if (RootContext.isRootShellRunning()) {
			arrayList = new String[]{context.getString(R.string.search_key), context.getString(R.string.search_key_long_press), context.getString(R.string.voice_search), context.getString(R.string.text_search)};
		} else {
			arrayList = new String[]{context.getString(R.string.search_key_long_press), context.getString(R.string.voice_search), context.getString(R.string.text_search)};
		}

		// An initial choice of -1 leaves no row checked, since no search setting is read here.
		final Dialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.search).setSingleChoiceItems(arrayList, -1, mListener).create();

		alertDialog.show();
	}

	public static void showInputChoice(Context context, DialogInterface.OnClickListener mListener) {
		// No preference is read for input mode, so the three rows start unchecked.
		final String[] arrayList = {context.getString(R.string.finger_swipe), context.getString(R.string.enable_hover), context.getString(R.string.both_swpie_hover)};

		final Dialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.choose_input).setSingleChoiceItems(arrayList, -1, mListener).create();

		alertDialog.show();
	}

	/**
	 * Two-row variant of the status bar choice. A stored "quick_settings" has no row here and
	 * falls through to index 0.
	 */
	public static void showStatusBarChoiceForICS(Context context, DialogInterface.OnClickListener mListener) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int choiceNumber = 0;
		if (prefs.getString("action_status_bar", "notification_panel").equals("custom_toggles")) {
			choiceNumber = 1;
		}
		final String[] arrayList = {context.getString(R.string.notification_panel), context.getString(R.string.quick_toggles)};

		final Dialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.open_item).setSingleChoiceItems(arrayList, choiceNumber, mListener).create();
		alertDialog.show();
	}

	public static void showVolumeDialog(Context context, DialogInterface.OnClickListener mListener) {
		// Four fixed rows with none preselected; the listener maps indexes 0 to 3 in this order.
		final String[] arrayList = {context.getString(R.string.set_volume_up), context.getString(R.string.set_volume_down), context.getString(R.string.volume_same), context.getString(R.string.silent_mode)};

		final Dialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.volume_adjustment).setSingleChoiceItems(arrayList, -1, mListener).create();
		alertDialog.show();
	}

	public static void showScreenshotDialog(Context context, DialogInterface.OnClickListener mListener) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int choiceNumber = 0;

		// Samsung devices default to the power + home key method
		if (Build.MANUFACTURER.toLowerCase().equals("samsung")) {
			// On Samsung, general_style is checked before spen_style. With neither flag set, index
			// 1 (power plus home key) is checked, matching the comment above.
			if (prefs.getBoolean("general_style", false)) {
				choiceNumber = 0;
			} else if (prefs.getBoolean("spen_style", false)) {
				choiceNumber = 2;
			} else {
				choiceNumber = 1;
			}
		} else {
			// On other makers, samsung_style wins over spen_style, and with neither flag set,
			// index 0 (power plus volume down) is checked.
			if (prefs.getBoolean("samsung_style", false)) {
				choiceNumber = 1;
			} else if (prefs.getBoolean("spen_style", false)) {
				choiceNumber = 2;
			} else {
				choiceNumber = 0;
			}
		}
		final String[] arrayList;

		// The S Pen row is added only as a third entry, so indexes 0 and 1 keep the same meaning
		// whether or not the device has an S Pen.
		if (Common.hasSpen(context)) {
			arrayList = new String[]{context.getString(R.string.power_volume_down_), context.getString(R.string.power_home_key_), context.getString(R.string.for_spen_devices)};
		} else {
			arrayList = new String[]{context.getString(R.string.power_volume_down_), context.getString(R.string.power_home_key_)};
		}

		final Dialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.capture_method).setSingleChoiceItems(arrayList, choiceNumber, mListener).create();
		alertDialog.show();
	}

	public static void showPrintScreenDialog(Context context, DialogInterface.OnClickListener mListener) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		int choiceNumber = 0;

		// spen_style set to true checks the S Pen row; otherwise the general screenshot row is
		// checked.
		if (prefs.getBoolean("spen_style", false)) {
			choiceNumber = 1;
		} else {
			choiceNumber = 0;
		}

		final String[] arrayList = {context.getString(R.string.general_screenshot), context.getString(R.string.screenshot_for_s_pen)};

		final Dialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.capture_method).setSingleChoiceItems(arrayList, choiceNumber, mListener).create();
		alertDialog.show();
	}

	public static void expandedDesktopDialog(Context context, DialogInterface.OnClickListener mListener) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		int choiceNumber = 0;

		// A true systemui_statusbar flag checks the "hide softkeys only" row instead of expanded
		// desktop.
		if (prefs.getBoolean("systemui_statusbar", false)) {
			choiceNumber = 1;
		} else {
			choiceNumber = 0;
		}

		final String[] arrayList = {context.getString(R.string.expanded_desktop), context.getString(R.string.hide_softkeys_only)};

		final Dialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.choose_an_approach).setSingleChoiceItems(arrayList, choiceNumber, mListener).create();
		alertDialog.show();
	}

	public static void hideBothDialog(Context context, DialogInterface.OnClickListener mListener) {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		int choiceNumber = 0;

		// A true systemui_toggle flag checks the row that hides both status bar and softkeys.
		if (prefs.getBoolean("systemui_toggle", false)) {
			choiceNumber = 1;
		} else {
			choiceNumber = 0;
		}

		final String[] arrayList = {context.getString(R.string.hide_softkeys_only), context.getString(R.string.hide_both_statusbar_softkeys)};

		final Dialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.choose_an_approach).setSingleChoiceItems(arrayList, choiceNumber, mListener).create();
		alertDialog.show();

	}

	public static void immersiveDialog(Context context, DialogInterface.OnClickListener mListener) {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int choiceNumber = 0;

		// A true immersive_toggle flag checks the immersive mode row; otherwise "hide softkeys
		// only" at index 0 is checked.
		if (prefs.getBoolean("immersive_toggle", false)) {
			choiceNumber = 1;
		} else {
			choiceNumber = 0;
		}

		final String[] arrayList = {context.getString(R.string.hide_softkeys_only), context.getString(R.string.immersive_mode)};

		final Dialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.choose_an_approach).setSingleChoiceItems(arrayList, choiceNumber, mListener).create();
		alertDialog.show();

	}
}
