/*
 * Lists the actions offered in a pie menu, each pairing a string resource label with an icon that
 * it turns into a PieItem on demand. The label ID goes through the private constructor into
 * mLabel, getLabel and toString resolve it to text, and each constant's own getPieItem body
 * supplies the icon. MenuActions.flattenMenuAction turns a PieShortcut into its enum name(), so
 * that name is the action's stored identity.
 */
package com.home.taskarou.menu.actions;

import com.torriTra.home.taskarou.menu.actions.MenuAction;
import com.torriTra.home.taskarou.menu.actions.PieItem;

import android.content.Context;

import com.lornevia.aiogestures.AppContext;
import com.lornevia.aiogestures.R;

/*
 * Class represents a pie menu action.
 */
public enum PieShortcut implements MenuAction {
    /**
     * Every constant with a body is an anonymous subclass, so getClass() is not PieShortcut.class,
     * while instanceof and getDeclaringClass() still match the enum.
     */
    CAMERA(R.string.shutter_button) {
        @Override
        public PieItem getPieItem(Context context) {
            // Builds a new PieItem, and so a new ImageView, on each call; the level argument is 1
            // for every constant here.
            return new PieItem(context, R.drawable.ic_camera_alt_white_36dp, 1);
        }

    },
    /**
     * Constant names serve as identifiers through name() in MenuActions, so renaming one changes
     * the string produced for it, while changing its label resource does not.
     */
    HOME(R.string.home) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_home_white_36dp, 1);
        }
    
    },
    BACK(R.string.back) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_keyboard_backspace_white_36dp, 1);
        }
    
    },
    RECENT(R.string.recent_app) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.assistant_menu_edit_icon_recent_app_list, 1);
        }

    },
    SCREEN(R.string.screen_off) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_lock_white_36dp, 1);
        }
    
    },
    POWER(R.string.power_menu) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_settings_power_white_36dp, 1);
        }
    
    },
    SEARCH(R.string.search) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_search_white_36dp, 1);
        }
    
    },
    INPUT(R.string.input_method) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_keyboard_white_36dp, 1);
        }
    
    },
    ALTTAB(R.string.alt_tab) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_repeat_white_36dp, 1);
        }
    
    },
    KILL(R.string.kill_app) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_close_white_36dp, 1);
        }
    
    },
    STATUS(R.string.status_bar) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_format_list_bulleted_white_36dp, 1);
        }
    
    },
    CUSTOMTOGGLES(R.string.quick_toggles) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_settings_applications_white_36dp, 1);
        }
    
    },
    SCREENSHOT(R.string.screen_shot) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_photo_white_36dp, 1);
        }
    
    },
    VOLUME(R.string.volume) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_volume_up_white_36dp, 1);
        }
    
    },
    BRIGHTNESS(R.string.brightness) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_brightness_low_white_36dp, 1);
        }
    
    },
    MUSIC(R.string.music_control) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_play_circle_outline_white_36dp, 1);
        }
    
    },
    HIDE(R.string.immersive_mode) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_crop_free_white_36dp, 1);
        }
    
    },
    PAUSE(R.string.pause_service) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_pause_white_36dp, 1);
        }
    
    },
    /**
     * NOACTION still has its own label and icon, so it can be listed and flattened like any other
     * entry.
     */
    NOACTION(R.string.no_action) {
        @Override
        public PieItem getPieItem(Context context) {
            return new PieItem(context, R.drawable.ic_remove_circle_outline_white_36dp, 1);
        }
    
    };

    /**
     * Redeclared abstract so each constant must supply its own icon; a new constant without a body
     * fails to compile.
     */
    @Override
    public abstract PieItem getPieItem(Context context);   

    /**
     * Holds a string resource ID, not text; it is set once by the constructor and resolved at each
     * lookup.
     */
    private int mLabel;

    private PieShortcut(int label) {
        mLabel = label;
    }

    @Override
    public String getLabel(Context context) {
        // Uses the caller's Context, so the text comes from that context's resources and
        // configuration.
        return context.getString(mLabel);
    }

    @Override
    public String toString() {
        // Resolves the label through the application-wide context from AppContext instead of a
        // passed one, so display code that calls toString shows the label while name() stays
        // unchanged for identifiers.
        return AppContext.getAppContext().getString(mLabel);
    }
}
