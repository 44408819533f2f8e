/*
 * Defines the pie-menu shortcuts. Each constant pairs a label, read from a string resource, with
 * an icon drawable. The constructor stores the label, and getLabel and toString both return it.
 * Each constant's getPieItem body builds a fresh PieItem from the caller's context, its own
 * drawable id and the value 1. Declaration order fixes values() order and ordinal(), so inserting
 * or reordering constants shifts both.
 */
package com.torriTra.home.taskarou.menu.actions;

import android.content.Context;

import com.lornevia.aiogestures.R;
import com.lornevia.aiogestures.AppContext;

/**
 * Shares most constant names with PieShortcutsNonRoot, which has no CAMERA, MENU or SCROLL entries
 * and takes its SCREENSHOT label from a different string resource.
 */
public enum PieShortcuts implements MenuAction {
	/**
	 * Every label is looked up once, while the enum class initializes, so
	 * AppContext.getAppContext() must already return a context at that point. Labels do not
	 * follow later locale changes.
	 */
	CAMERA(AppContext.getAppContext().getString(R.string.camera_key)) {
		// Returns a new PieItem on every call, so callers get separate instances rather than one
		// shared item per constant.
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.ic_action_camera, 1);
		}
	},
	HOME(AppContext.getAppContext().getString(R.string.home)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.com_android_systemui_ic_sysbar_home, 1);
		}
	},
	BACK(AppContext.getAppContext().getString(R.string.back)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.com_android_systemui_ic_sysbar_back, 1);
		}
	},
	RECENT(AppContext.getAppContext().getString(R.string.recent_app)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.com_android_systemui_ic_sysbar_recent, 1);
		}
	},
	MENU(AppContext.getAppContext().getString(R.string.menu_button_root_)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.assistant_menu_edit_icon_menu, 1);
		}
	},
	SCREEN(AppContext.getAppContext().getString(R.string.screen_off)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.ic_lock_airplane_mode, 1);
		}
	},
	POWER(AppContext.getAppContext().getString(R.string.power_menu)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.status_bar_toggle_shutdown, 1);
		}
	},
	SEARCH(AppContext.getAppContext().getString(R.string.search)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.ic_action_search, 1);
		}
	},

	INPUT(AppContext.getAppContext().getString(R.string.input_method)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.ic_action_keyboard, 1);
		}
	},

	ALTTAB(AppContext.getAppContext().getString(R.string.alt_tab)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.ic_action_repeat, 1);
		}
	},

	KILL(AppContext.getAppContext().getString(R.string.kill_app)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.ic_sysbar_killtask, 1);
		}
	},
	STATUS(AppContext.getAppContext().getString(R.string.status_bar)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.icon_btn_notification_dark, 1);
		}
	},
	SCREENSHOT(AppContext.getAppContext().getString(R.string.screen_shot)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.status_bar_toggle_screenshot, 1);
		}
	},

	VOLUME(AppContext.getAppContext().getString(R.string.volume)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.volume_same, 1);
		}
	},
	SCROLL(AppContext.getAppContext().getString(R.string.scroll_to_top)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.ic_to_top, 1);
		}
	},
	HIDE(AppContext.getAppContext().getString(R.string.hide_softkeys)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.ic_action_full_screen, 1);
		}
	},
	ACTIONS(AppContext.getAppContext().getString(R.string.action_panel)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.home_icon_btn_all_apps, 1);
		}
	};

	/**
	 * Assigned only by the constructor, from the resource string resolved at class initialization.
	 */
	private String mLabel;

	/**
	 * Enum constructors run once per constant during class initialization. A failing getString or
	 * a null app context therefore aborts loading the whole enum, not just one constant.
	 */
	PieShortcuts(String label) {
		mLabel = label;
	}

	/**
	 * Abstract, so every constant body must override it; a new constant without one fails to
	 * compile.
	 */
	public abstract PieItem getPieItem(Context context);

	@Override
	public String getLabel() {
		return mLabel;
	}

	@Override
	public String toString() {
		// Returning the label instead of the constant name means valueOf(toString()) will not
		// generally find the constant; use name() when an identifier is needed.
		return mLabel;
	}
}
