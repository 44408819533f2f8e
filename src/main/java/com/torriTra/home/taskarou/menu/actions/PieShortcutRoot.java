/*
 * Lists the shortcuts available at the root of the pie menu, nineteen in all, including MENU,
 * CAMERA and SCROLL which PieShortcut lacks. MenuActions.unflattenMenuAction resolves every
 * unprefixed stored string against this enum by name. As in PieShortcut, each label is read from
 * string resources when the enum class initializes, getLabel and toString return it, and
 * getPieItem creates a new level 1 icon item per call.
 */
package com.torriTra.home.taskarou.menu.actions;

import android.content.Context;

import com.lornevia.aiogestures.R;
import com.lornevia.aiogestures.TemporaryStorage;

public enum PieShortcutRoot implements MenuAction {
	
	
    /**
     * The label lookup runs once per constant during class initialization, so TemporaryStorage
     * must supply a context before this enum is first loaded; later locale changes are not
     * reflected in the stored labels.
     */
    HOME(TemporaryStorage.getContext().getString(R.string.home)) {
        @Override
        public PieItem getPieItem(Context context) {
            // Returns a fresh item every time; no view is cached on the constant.
            return new PieItem(context, R.drawable.com_android_systemui_ic_sysbar_home, 1);
        }
    },
    
    BACK(TemporaryStorage.getContext().getString(R.string.back)) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.com_android_systemui_ic_sysbar_back, 1);
        }
    },
    
    RECENT(TemporaryStorage.getContext().getString(R.string.recent_app)) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.com_android_systemui_ic_sysbar_recent, 1);
        }
    },
    
    MENU(TemporaryStorage.getContext().getString(R.string.menu_button_root_)) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.assistant_menu_edit_icon_menu, 1);
        }
    },
    
    SCREEN(TemporaryStorage.getContext().getString(R.string.screen_off)) {
		@Override
		public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_lock_airplane_mode, 1);
		}
    },
    
    POWER(TemporaryStorage.getContext().getString(R.string.power_menu)) {
    	@Override
            public PieItem getPieItem(Context context) {
                return new PieItem(context, R.drawable.status_bar_toggle_shutdown, 1);
    	}
    },
    
    SEARCH(TemporaryStorage.getContext().getString(R.string.search)) {
    	@Override
            public PieItem getPieItem(Context context) {
                return new PieItem(context, R.drawable.ic_action_search, 1);
    	}
    },
    
    CAMERA(TemporaryStorage.getContext().getString(R.string.shutter_button)) {
    	@Override
            public PieItem getPieItem(Context context) {
                return new PieItem(context, R.drawable.ic_action_camera, 1);
    	}
    },
    
    INPUT(TemporaryStorage.getContext().getString(R.string.input_method)) {
    	@Override
            public PieItem getPieItem(Context context) {
                return new PieItem(context, R.drawable.ic_action_keyboard, 1);
    	}
    },
    
    ALTTAB(TemporaryStorage.getContext().getString(R.string.alt_tab)) {
    	@Override
            public PieItem getPieItem(Context context) {
                return new PieItem(context, R.drawable.ic_action_repeat, 1);
    	}
    },
    
    KILL(TemporaryStorage.getContext().getString(R.string.kill_app)) {
    	@Override
            public PieItem getPieItem(Context context) {
                return new PieItem(context, R.drawable.ic_sysbar_killtask, 1);
    	}
    },
    
    STATUS(TemporaryStorage.getContext().getString(R.string.status_bar)) {
    	@Override
            public PieItem getPieItem(Context context) {
                return new PieItem(context,R.drawable.icon_btn_notification_dark, 1);
    	}
    },
    
    /**
     * Uses screen_shot for its label, where PieShortcut.SCREENSHOT uses s_pen_screenshot, so the
     * two constants of the same name can read differently.
     */
    SCREENSHOT(TemporaryStorage.getContext().getString(R.string.screen_shot)) {
    	@Override
            public PieItem getPieItem(Context context) {
                return new PieItem(context,R.drawable.status_bar_toggle_screenshot, 1);
    	}
    },
    
    VOLUME(TemporaryStorage.getContext().getString(R.string.volume)) {
    	@Override
            public PieItem getPieItem(Context context) {
                return new PieItem(context,R.drawable.volume_same, 1);
    	}
    },
    
    SCROLL(TemporaryStorage.getContext().getString(R.string.scroll_to_top)) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_to_top, 1);
        }
    },

    MUSIC(TemporaryStorage.getContext().getString(R.string.music_control)) {
    	@Override
            public PieItem getPieItem(Context context) {
                return new PieItem(context, R.drawable.ic_action_play_over_video, 1);
    	}
    },

    HIDE(TemporaryStorage.getContext().getString(R.string.hide_softkeys)) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_action_full_screen, 1);
        }
    },
    
    
    ACTIONS(TemporaryStorage.getContext().getString(R.string.action_panel)) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.home_icon_btn_all_apps, 1);
        }
    },
    
    /**
     * Constant names double as the stored form read back by valueOf, so renaming or removing one
     * makes older stored strings throw IllegalArgumentException on load; ordering only affects
     * ordinal() and values().
     */
    NOACTION(TemporaryStorage.getContext().getString(R.string.no_action)) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_not_interested_white, 1);
        }
    };
    
    /**
     * Holds the resolved label; assigned only by the constructor.
     */
    private String mLabel;
    
    PieShortcutRoot(String label) {
        mLabel = label;
    }

    /**
     * Also answers getLabel(Context) through the interface default, which ignores its context.
     */
    @Override
    public String getLabel() {
        return mLabel;
    }
    
    /**
     * Abstract here so the compiler requires a getPieItem body on every constant.
     */
    @Override
    public abstract PieItem getPieItem(Context context);
    
    /**
     * Shows the localized label wherever the constant is turned into text; name() remains the
     * identifier used by MenuActions.
     */
    @Override
    public String toString() {
        return mLabel;
    }
}
