/*
 * Defines the pie menu's navigation and system shortcut actions, and pairs each one with a
 * localized label and an icon. Each constant's label is read once through
 * AppContext.getAppContext() while the enum initializes, then stored in mLabel, which both
 * getLabel and toString return. Each constant overrides getPieItem to build a PieItem for the
 * caller's context with its own drawable, passing 1 as the third argument in every case.
 */
package com.torriTra.home.taskarou.menu.actions;

import android.content.Context;

import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;

/**
 * Each label is read from AppContext.getAppContext() once, when this enum class is first
 * loaded, so that context must be set before any constant is touched, and labels keep the language
 * in effect at that moment.
 */
public enum PieShortcutsSpen implements MenuAction {

	/**
	 * Declaration order sets ordinal() and the order of values(), so reordering or inserting
	 * constants changes any index derived from them.
	 */
	HOME(AppContext.getAppContext().getString(
			R.string.home)) {
		@Override
		public PieItem getPieItem(Context context) {
			// The PieItem uses the context passed in by the caller, not the application context
			// that resolved the label.
			return new PieItem(context,R.drawable.com_android_systemui_ic_sysbar_home, 1);
		}
	},

	BACK(AppContext.getAppContext().getString(
			R.string.back)) {
		@Override
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.com_android_systemui_ic_sysbar_back, 1);
		}
	},

	RECENT(AppContext.getAppContext().getString(
			R.string.recent_app)) {
		@Override
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.com_android_systemui_ic_sysbar_recent, 1);
		}
	},

	VOICE(AppContext.getAppContext().getString(
			R.string.voice_search)) {
		@Override
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.ic_action_microphone, 1);
		}
	},

	KILL(AppContext.getAppContext().getString(
			R.string.kill_app)) {
		@Override
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.ic_menu_clear_history_n, 1);
		}
	},

	STATUS(AppContext.getAppContext().getString(
			R.string.status_bar)) {
		@Override
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.assistant_menu_icon_notification_panel_list, 1);
		}
	},

	SCREENSHOT(AppContext.getAppContext().getString(
			R.string.screen_shot)) {
		@Override
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.status_bar_toggle_screenshot, 1);
		}
	},

	VOLUME(AppContext.getAppContext().getString(
			R.string.volume)) {
		@Override
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.volume_up, 1);
		}
	},

	HIDE(AppContext.getAppContext().getString(
			R.string.hide_system_bar_root_)) {
		@Override
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.ic_action_full_screen, 1);
		}
	},

	ACTIONS(AppContext.getAppContext().getString(
			R.string.action_panel)) {
		@Override
		public PieItem getPieItem(Context context) {
			return new PieItem(context, R.drawable.home_icon_btn_all_apps, 1);
		}
	};


	/**
	 * Assigned only by the constructor and never changed afterwards, so a constant's label is
	 * fixed for the life of the process.
	 */
	private String mLabel;


	private PieShortcutsSpen(String label) {
		mLabel = label;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	/**
	 * Adapters and string concatenation show the translated label rather than the constant's name,
	 * so valueOf(toString()) does not round-trip; anything stored for later lookup should use
	 * name().
	 */
	@Override
	public String toString() {
		return mLabel;
	}
	
	// Each action creates the pie item that represents it.
	@Override
	public abstract PieItem getPieItem(Context context);

}
