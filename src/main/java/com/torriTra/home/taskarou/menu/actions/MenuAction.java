package com.torriTra.home.taskarou.menu.actions;

import android.content.Context;

/**
 * An entry that can appear in the pie menu. It has a display label and an icon item built on
 * request.
 */
public interface MenuAction {
    String getLabel();
    PieItem getPieItem(Context context);
    /**
     * Not read by any of the actions shown here.
     */
    public static enum ShortcutLevel { 
    	TOP_MENU, SUB_MENU
    }
}
