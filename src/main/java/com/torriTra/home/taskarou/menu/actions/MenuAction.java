package com.torriTra.home.taskarou.menu.actions;

import android.content.Context;

import com.lornevia.aiogestures.AppContext;

/**
 * An entry that can appear in the pie menu. It has a display label and an icon item built on
 * request. An action implements one of the two getLabel methods; each default answers through the other.
 */
public interface MenuAction {
    default String getLabel() { return getLabel(AppContext.getAppContext()); }
    default String getLabel(Context context) { return getLabel(); }
    PieItem getPieItem(Context context);
    /**
     * Not read by any of the actions shown here.
     */
    public static enum ShortcutLevel { 
    	TOP_MENU, SUB_MENU
    }
}
