/*
 * Lists the fixed shortcuts offered as pie menu entries, each pairing a label read from string
 * resources with an icon. Labels are resolved once, in the constructor, while the enum class
 * initializes; getLabel and toString both return that stored text, and getPieItem builds a fresh
 * icon item at level 1 per call. It holds sixteen constants, lacking MENU, CAMERA and SCROLL from
 * PieShortcutRoot.
 */
package com.torriTra.home.taskarou.menu.actions;

import android.content.Context;

import com.lornevia.aiogestures.R;
import com.lornevia.aiogestures.TemporaryStorage;

public enum PieShortcut implements MenuAction {
	
	
    /**
     * Because every constant calls TemporaryStorage.getContext() during class initialization, that
     * context must be ready before PieShortcut is first touched, and each label keeps the language
     * current at that moment.
     */
    HOME(TemporaryStorage.getContext().getString(R.string.home)) {
        @Override
        public PieItem getPieItem(Context context) {
            // Each call makes a new PieItem and ImageView, so two calls give two separate views.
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
    
    VOLUME(TemporaryStorage.getContext().getString(R.string.volume)) {
    	@Override
            public PieItem getPieItem(Context context) {
                return new PieItem(context,R.drawable.volume_same, 1);
    	}
    },
    
    /**
     * Labelled from s_pen_screenshot, whereas PieShortcutRoot.SCREENSHOT uses screen_shot.
     */
    SCREENSHOT(TemporaryStorage.getContext().getString(R.string.s_pen_screenshot)) {
    	@Override
            public PieItem getPieItem(Context context) {
                return new PieItem(context,R.drawable.status_bar_toggle_screenshot, 1);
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
     * Declaration order fixes ordinal() and values(); flattenMenuAction stores these constants by
     * name(), so renaming one changes its stored string.
     */
    NOACTION(TemporaryStorage.getContext().getString(R.string.no_action)) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_not_interested_white, 1);
        }
    };
    
    /**
     * Set once by the constructor and not reassigned anywhere in this enum.
     */
    private String mLabel;
    
    PieShortcut(String label) {
        mLabel = label;
    }

    /**
     * MenuAction's getLabel(Context) default forwards here, so the context passed to it has no
     * effect on the result.
     */
    @Override
    public String getLabel() {
        return mLabel;
    }
    
    /**
     * Redeclared abstract so each constant has to supply its own icon body.
     */
    @Override
    public abstract PieItem getPieItem(Context context);
    
    /**
     * Lists and string concatenation therefore show the localized label, not the constant name
     * used for storage.
     */
    @Override
    public String toString() {
        return mLabel;
    }
}
