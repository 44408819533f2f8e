/*
 * Builds and immediately shows single-choice alert dialogs for choosing how a gesture action
 * behaves, and passes each tap straight to the caller's listener. Each static method picks a title
 * and an item list from resources. The search list depends on whether RootContext reports a
 * running root shell, and three of the dialogs pre-check an item from a stored boolean preference.
 * Nothing here dismisses a dialog or saves the choice, so the listener gets the clicked index and
 * handles both.
 */
package com.home.taskarou;

import com.home.taskarou.common.RootContext;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lornevia.aiogestures.R;

public class DialogForAction {

    public static void showStatusBarChoice(Context context, DialogInterface.OnClickListener mListener) {
        // Passing -1 as the checked item leaves every entry unchecked, so the list opens with no
        // current choice shown.
        Dialog dialog = new AlertDialog.Builder(context).setTitle(R.string.open_item).setSingleChoiceItems(R.array.statusBar42, -1, mListener).create();
        dialog.show();
    }

    public static void showSearchChoice(Context context, DialogInterface.OnClickListener mListener) {
        String[] searchArray;
        // The list is chosen once, when the dialog is built, so a root shell that comes up after
        // the dialog opens does not change the entries shown.
        if (RootContext.isRootShellRunning()) {
            searchArray = context.getResources().getStringArray(R.array.searchKeyRoot);
        } else {
            searchArray = context.getResources().getStringArray(R.array.searchKey);
        }
        Dialog dialog = new AlertDialog.Builder(context).setTitle(R.string.search).setSingleChoiceItems(searchArray, -1, mListener).create();
        dialog.show();
    }

    public static void showBrightnessChoice(Context context, DialogInterface.OnClickListener mListener) {
        String[] brightness = context.getResources().getStringArray(R.array.brightnessChoice);
        Dialog dialog = new AlertDialog.Builder(context).setTitle(R.string.brightness_control).setSingleChoiceItems(brightness, -1, mListener).create();
        dialog.show();
    }

    public static void showMusicChoice(Context context, DialogInterface.OnClickListener mListener) {
        Dialog dialog = new AlertDialog.Builder(context).setTitle(R.string.music_control).setSingleChoiceItems(R.array.musicControl, -1, mListener).create();
        dialog.show();
    }

    public static void showVolumeDialog(Context context, DialogInterface.OnClickListener mListener) {
        Dialog dialog = new AlertDialog.Builder(context).setTitle(R.string.volume_adjustment).setSingleChoiceItems(R.array.volumeControl, -1, mListener).create();
        dialog.show();
    }

    public static void showPrintScreenDialog(Context context, DialogInterface.OnClickListener mListener) {
        // The initial 0 is always overwritten by the preference lookup below.
        int i = 0;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored flag becomes the checked row: "spen_style" true checks index 1, and false or
        // a missing key checks index 0.
        i = sharedPreferences.getBoolean("spen_style", false) ? 1 : 0;
        Dialog dialog = new AlertDialog.Builder(context).setTitle(R.string.capture_method).setSingleChoiceItems(R.array.sPenScreenshot43, i, mListener).create();
        dialog.show();
    }

    public static void expandedDesktopDialog(Context context, DialogInterface.OnClickListener mListener) {
        int i = 0;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the same key as immersiveDialog but without the negation, so for one stored value
        // the two dialogs check opposite rows.
        i = sharedPreferences.getBoolean("systemui_statusbar", false) ? 1: 0;
        Dialog dialog = new AlertDialog.Builder(context).setTitle(R.string.choose_an_approach).setSingleChoiceItems(R.array.expandedDesktop, i, mListener).create();
        dialog.show();
    }

    public static void immersiveDialog(Context context, DialogInterface.OnClickListener mListener) {
        int i = 0;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Inverted mapping: "systemui_statusbar" false (or unset) checks index 1, and true checks
        // index 0.
        i = !sharedPreferences.getBoolean("systemui_statusbar", false) ? 1: 0;
        String[] immersiveModes = context.getResources().getStringArray(R.array.immersiveMode);
        Dialog dialog = new AlertDialog.Builder(context).setTitle(R.string.choose_an_approach).setSingleChoiceItems(immersiveModes, i, mListener).create();
        dialog.show();
    }
}
