/*
 * Defines the pie menu's system toggle actions, such as radios, flashlight, brightness and
 * rotation, each with a localized label and an icon. Labels are fetched once through
 * AppContext.getAppContext() during enum initialization and kept in mLabel, which getLabel and
 * toString return. Each constant's getPieItem builds a PieItem from the caller's context and one
 * fixed drawable, with 1 as the third argument.
 */
package com.torriTra.home.taskarou.menu.actions;

import android.content.Context;

import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;

/**
 * As with the shortcut actions, labels are resolved from AppContext.getAppContext() when the
 * enum class loads, so that context must exist first and later language changes are not picked up.
 */
public enum PieShortcutsToggles implements MenuAction {

	WIFI(AppContext.getAppContext().getString(
			R.string.wifi)) {
		@Override
		public PieItem getPieItem(Context context) {
			// Only the on-state drawable is used, so the pie item built here does not reflect
			// whether the setting is currently enabled.
			return new PieItem(context,R.drawable.ic_wifi_on, 1);
		}
	},

	BLUETOOTH(AppContext.getAppContext().getString(
			R.string.bluetooth)) {
		@Override
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.ic_bluetooth_on, 1);
		}
	},

	FLASHLIGHT(AppContext.getAppContext().getString(
			R.string.flashlight)) {
		@Override
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.ic_stat_sys_flashlight_on, 1);
		}
	},

	AIRPLANE(AppContext.getAppContext().getString(
			R.string.airplane)) {
		@Override
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.ic_air_on, 1);
		}
	},

	DATA(AppContext.getAppContext().getString(
			R.string.data)) {
		@Override
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.ic_network_on, 1);
		}
	},

	BRIGHTNESS(AppContext.getAppContext().getString(
			R.string.brightness)) {
		@Override
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.ic_stat_sys_brightness_on_auto, 1);
		}
	},

	GPS(AppContext.getAppContext().getString(
			R.string.gps)) {
		@Override
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.ic_gps_on, 1);
		}
	},

	ROTATION(AppContext.getAppContext().getString(
			R.string.rotation)) {
		@Override
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.ic_auto_rotation_on, 1);
		}
	};


	/**
	 * Set once per constant by the constructor and never reassigned within this enum.
	 */
	private String mLabel;


	private PieShortcutsToggles(String label) {
		mLabel = label;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	/**
	 * Returning the label makes list displays show translated text, but the result varies with
	 * locale, so it cannot be passed to valueOf to recover the constant.
	 */
	@Override
	public String toString() {
		return mLabel;
	}
	
	// Each toggle creates the pie item that represents it.
	@Override
	public abstract PieItem getPieItem(Context context);

}
