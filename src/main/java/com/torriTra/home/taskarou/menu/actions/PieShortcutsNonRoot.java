/*
 * Mirrors PieShortcuts with fewer constants: it has no CAMERA, MENU or SCROLL, and SCREENSHOT
 * takes its label from a different string resource. Each constant stores a resource-backed label
 * through the constructor, and getLabel and toString both return it. Its getPieItem body builds a
 * new PieItem from the given context, its drawable id and 1. Because the two enums are separate
 * types, a constant from one never equals the same-named constant of the other. Converting by
 * name() and valueOf works only for names both enums declare; for any other name, valueOf throws
 * IllegalArgumentException.
 */
package com.torriTra.home.taskarou.menu.actions;

import android.content.Context;

import com.lornevia.aiogestures.R;
import com.lornevia.aiogestures.AppContext;

/**
 * Declaration order sets values() order and ordinal(), and these differ from PieShortcuts for the
 * same names; for example, HOME is ordinal 0 here but 1 there.
 */
public enum PieShortcutsNonRoot implements MenuAction {
	/**
	 * Labels resolve once, at class initialization, from AppContext.getAppContext(), which must
	 * return a context by the time this enum is first used.
	 */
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

	VOLUME(AppContext.getAppContext().getString(R.string.volume)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.volume_same, 1);
		}
	},

	/**
	 * Unlike PieShortcuts.SCREENSHOT, the label comes from R.string.s_pen_screenshot, while the
	 * drawable is the same.
	 */
	SCREENSHOT(AppContext.getAppContext().getString(R.string.s_pen_screenshot)) {
		public PieItem getPieItem(Context context) {
			return new PieItem(context,
					R.drawable.status_bar_toggle_screenshot, 1);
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

	private String mLabel;

	PieShortcutsNonRoot(String label) {
		mLabel = label;
	}

	/**
	 * Abstract, so every constant must override it; omitting the body from a new constant is a
	 * compile error.
	 */
	public abstract PieItem getPieItem(Context context);

	@Override
	public String getLabel() {
		return mLabel;
	}

	@Override
	public String toString() {
		// Returns the label rather than the name, so use name() for lookups with valueOf.
		return mLabel;
	}
}
