/*
 * Keeps the drawer's look in static fields that getPrefs fills from SharedPreferences. Until
 * getPrefs runs, the fields hold Java defaults (0, null, false). Each call overwrites every field,
 * using the defaults shown for missing keys.
 */
package com.welrovio.app;

import android.content.SharedPreferences;

/**
 * Drawer look, read from the drawer's preferences by getPrefs. list_style 1 is the grid.
 */
public class Settings {

	public static int list_style, num_columns_h, num_columns_v, row_spacing;
	public static String font;
	public static int font_color, font_size, icon_size;
	public static boolean fullscreen;

	public static void getPrefs(SharedPreferences sp) {
		list_style = sp.getInt("list_style", 1);
		num_columns_h = sp.getInt("num_columns_h", 5);
		num_columns_v = sp.getInt("num_columns_v", 3);
		row_spacing = sp.getInt("row_spacing", 8);
		font = sp.getString("font", "sans-serif");
		// Opaque white in ARGB when no colour is stored.
		font_color = sp.getInt("font_color", 0xffffffff);
		font_size = sp.getInt("font_size", 12);
		icon_size = sp.getInt("icon_size", 48);
		fullscreen = sp.getBoolean("fullscreen", false);
	}
}
