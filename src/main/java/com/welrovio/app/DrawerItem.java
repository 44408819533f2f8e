package com.welrovio.app;

import android.graphics.drawable.Drawable;

/**
 * An entry of the app drawer grid: a label and an icon.
 */
public class DrawerItem {

	final String name;
	final Drawable icon;

	public DrawerItem(String name, Drawable icon) {
		this.name = name;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}
}
