/*
 * Holds app-wide constants: build switches, the layout type, flags and pixel format for overlay
 * windows, and intent action names built on this class's own package. It also holds default edge
 * sizes computed from screen density, and the key strings for the hover edges and the swipe and
 * hardware-key sections. The density-based values are read through AppContext while the class
 * initializes, so the application context must already exist the first time any member of this
 * class is used.
 */
package com.home.taskarou;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.WindowManager;

import com.lornevia.aiogestures.AppContext;

public class ConstantValues {

    // DEBUG
    public static final boolean DEBUG = false;

    // billing
    public static final boolean DISPLAY_ADS = true;

    public static final String PURCHASE_ID = "ad_removal";

    public static final String CHANGELOG_VERSION = "changelog_550";
    
	// overlay window parameters
	public static final int MARGIN_TYPE = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
	/**
	 * Overlay windows built with these flags never take input focus or key events. Touches outside
	 * them go to the windows behind, they may extend over screen decorations, and touches can be
	 * split across windows.
	 */
	public static final int MARGIN_FLAGS = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
	        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
	        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
	        | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
	/**
	 * Translucent format so that areas of an overlay left undrawn stay see-through.
	 */
	public static final int MARGIN_FORMAT = PixelFormat.TRANSLUCENT;

	
	/**
	 * One Intent instance shared by every caller, so any change a caller makes to it is seen by
	 * all later users.
	 */
	public static final Intent closeSystemDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	
	/**
	 * Read from the runtime package of this class, so every action below is prefixed with it, for
	 * example PACKAGE_NAME + ".exec_back".
	 */
	private static final String PACKAGE_NAME = ConstantValues.class.getPackage().getName();
	
	public static final String ACTION_APP_CACHE_UPDATE = PACKAGE_NAME + ".app_cache_update";
	
	/**
	 * Action names for built-in operations.
	 */
	public static final String ACTION_BACK = PACKAGE_NAME + ".exec_back";
	public static final String ACTION_HOME = PACKAGE_NAME + ".exec_home";
	public static final String ACTION_OPEN_NOTIFICATIONS = PACKAGE_NAME + ".exec_open_notifications";
	public static final String ACTION_QUICK_SETTINGS = PACKAGE_NAME + ".exec_quick_settings";
	public static final String ACTION_POWER_MENU = PACKAGE_NAME + ".exec_power_menu";
	public static final String ACTION_RECENTS = PACKAGE_NAME + ".exec_recents";
	public static final String ACTION_SPLIT_SCREEN = PACKAGE_NAME + ".exec_split_screen";
	

    public static final int DEFAULT_EDGES_HEIGHT_RATIO = 25;
    /**
     * Integer division of the density truncates. At 480 dpi the edge is 480 / 8 = 60 pixels, and
     * at 420 dpi it is 52.
     */
    public static final int DEFAULT_EDGES_THICKNESS = AppContext.getAppContext().getResources().getDisplayMetrics().densityDpi / 8;
    /**
     * Corner areas are thicker than edges: at 480 dpi this gives 480 / 6 = 80 pixels against 60
     * for an edge.
     */
    public static final int DEFAULT_CORNER_THICKNESS = AppContext.getAppContext().getResources().getDisplayMetrics().densityDpi / 6;
	
	public static final String STATE_ACTIVE_POSITION = "net.simonvt.menudrawer.samples.LeftDrawerSample.activePosition";
	
	//for hover
	public static String MOUSE_FIRST_LEFT = "mouse_first_left";
	/**
	 * These key names and the section keys below are not final, so any code can reassign them at
	 * run time.
	 */
	public static String MOUSE_FIRST_RIGHT = "mouse_first_right";
	public static String MOUSE_FIRST_TOP = "mouse_first_top";
	public static String MOUSE_FIRST_BOTTOM = "mouse_first_bottom";
	public static String MOUSE_FIRST_TOPLEFT = "mouse_first_topleft";
	public static String MOUSE_FIRST_TOPRIGHT = "mouse_first_topright";
	public static String MOUSE_FIRST_BOTTOMRIGHT = "mouse_first_bottomright";
	public static String MOUSE_FIRST_BOTTOMLEFT = "mouse_first_bottomleft";

    //for Swipe and Hardkey
    public static String TOP_SECTION_1 = "top_section_1";
    public static String TOP_SECTION_2 = "top_section_2";
    public static String TOP_SECTION_3 = "top_section_3";
    public static String BOTTOM_SECTION_1 = "bottom_section_1";
    public static String BOTTOM_SECTION_2 = "bottom_section_2";
    public static String BOTTOM_SECTION_3 = "bottom_section_3";
    public static String LEFT_SECTION_1 = "left_section_1";
    public static String LEFT_SECTION_2 = "left_section_2";
    public static String LEFT_SECTION_3 = "left_section_3";
    public static String RIGHT_SECTION_1 = "right_section_1";
    public static String RIGHT_SECTION_2 = "right_section_2";
    public static String RIGHT_SECTION_3 = "right_section_3";

	//base64 key
	public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";



}
