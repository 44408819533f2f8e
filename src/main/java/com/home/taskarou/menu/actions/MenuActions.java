package com.home.taskarou.menu.actions;

import com.torriTra.home.taskarou.menu.actions.MenuAction;
import com.torriTra.home.taskarou.menu.actions.PieItem;

import com.home.taskarou.common.ApplicationInfo;

/**
 * This class is used to create a unique ID for a Menu Action.
 */
public final class MenuActions {
    private static final String APPLICATION_INFO_PREFIX = "APP_INFO_";

    /**
     * Creates a unique String for the given MenuAction instance.
     */
    public static String flattenMenuAction(MenuAction action) {
    
        String result = null;

        // Enum constants flatten to their name(), so renaming a constant changes the string it
        // produces.
        if (action instanceof PieShortcutRoot) {
            PieShortcutRoot pieShortcut = (PieShortcutRoot) action;
            result = pieShortcut.name();

        } else if (action instanceof ApplicationInfo) {
            ApplicationInfo appInfo = (ApplicationInfo) action;
            // For example, component "a.b/a.b.Main" gives "APP_INFO_a.b/a.b.Main". No enum
            // constant name shown here starts with this prefix.
            result = APPLICATION_INFO_PREFIX + appInfo.getComponentName().flattenToString();

        } else if (action instanceof PieShortcut) {
            PieShortcut pieShortcut = (PieShortcut) action;
            result = pieShortcut.name();
        }
       
        // Stays null when the action is null or is none of the three types above.
        return result;
    }
}
