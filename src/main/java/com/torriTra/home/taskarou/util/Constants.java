/*
 * Holds the intent action names and one extra key that components share. Each name is built by
 * appending a suffix to this class's package name, which keeps them distinct from other apps'
 * actions. Because the prefix comes from the package, moving this class changes every string.
 */
package com.torriTra.home.taskarou.util;

public class Constants {
	
	/**
	 * For example, ACTION_APP_SWITCH becomes "com.torriTra.home.taskarou.util.app_switch".
	 */
	private static final String PACKAGE_NAME = Constants.class.getPackage().getName();
	
	/* Intent Action Constants */
    public static final String EXTRA_PACKAGE_NAME 							= PACKAGE_NAME + ".extra_package_name";
	
	/**
	 * Senders and receivers must both reference these constants; a hand-written literal elsewhere
	 * would stop matching if the package prefix changed.
	 */
	public static final String ACTION_APP_CACHE_UPDATE                      = PACKAGE_NAME + ".app_cache_update";
	public static final String ACTION_APP_SWITCH                            = PACKAGE_NAME + ".app_switch";
	public static final String ACTION_EXEC_BACK                             = PACKAGE_NAME + ".exec_back";
	public static final String ACTION_EXEC_HOME                             = PACKAGE_NAME + ".exec_home";
	public static final String ACTION_EXEC_OPEN_NOTIFICATIONS               = PACKAGE_NAME + ".exec_open_notifications";
	public static final String ACTION_EXEC_QUICK_SETTINGS                   = PACKAGE_NAME + ".exec_quick_settings";
	public static final String ACTION_EXEC_RECENTS                          = PACKAGE_NAME + ".exec_recents";
	public static final String ACTION_LAUNCH_DRAWER                         = PACKAGE_NAME + ".launch_drawer";
	public static final String ACTION_LAUNCH_MESSAGE_DIALOG			        = PACKAGE_NAME + ".launch_message_dialog";
    public static final String ACTION_LAUNCH_ENABLE_ACCESSIBILITY_DIALOG	= PACKAGE_NAME + ".launch_enable_accessibility_dialog";
    
    
}
