/*
 * Turns menu actions into storable strings and back: enum shortcuts become their constant name,
 * applications become APP_INFO_ plus their flattened component name, and unflattenMenuAction tells
 * the two apart by that prefix alone.
 */
package com.torriTra.home.taskarou.menu.actions;

import android.content.ComponentName;
import android.content.Context;

import com.torriTra.home.taskarou.ApplicationInfo;

public final class MenuActions {
    private static final String APPLICATION_INFO_PREFIX = "APP_INFO_";

    /**
     * Checks PieShortcutRoot, then ApplicationInfo, then PieShortcut, and returns null for any
     * other action; an app whose component is pkg/pkg.Main yields APP_INFO_pkg/pkg.Main.
     */
    public static String flattenMenuAction(MenuAction action) {
        String s = null;
        if (action instanceof PieShortcutRoot) {
        	PieShortcutRoot pieShortcut = (PieShortcutRoot) action;
            s = pieShortcut.name();
        } else if (action instanceof ApplicationInfo) {
        	ApplicationInfo appInfo = (ApplicationInfo) action;
            s = APPLICATION_INFO_PREFIX
                    + appInfo.getComponentName().flattenToString();
        }else if(action instanceof PieShortcut){
        	PieShortcut pieShortcut = (PieShortcut) action;
            s = pieShortcut.name();
        }
        return s;
    }

    public static MenuAction unflattenMenuAction(Context context, String flattenedAction) {
        if (flattenedAction.startsWith(APPLICATION_INFO_PREFIX)) {
            String flattenCmp = flattenedAction.replace(
                    APPLICATION_INFO_PREFIX, "");
            ComponentName cmp = ComponentName.unflattenFromString(flattenCmp);
            return ApplicationInfo.getApplicationInfo(cmp, context);
        } else {
            // Unprefixed strings go to valueOf, which throws IllegalArgumentException if no
            // PieShortcutRoot constant has exactly that name.
            return PieShortcutRoot.valueOf(flattenedAction);
        }
    }

}
