/*
 * Static helpers: most send one action string to NotificationService, which performs system
 * navigation such as back, home, recents, notifications, quick settings, power menu and split
 * screen. getAllApps queries the package manager for launcher activities and maps each label to
 * its package name.
 */
package com.torriTra.home.taskarou.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.home.taskarou.ConstantValues;
import com.home.taskarou.service.NotificationService;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Utils {

  private static final String TAG = Utils.class.getName();


    public static void launchRecentApps(Context context){
        // Each helper is a fire-and-forget startService call. The action string alone tells the
        // service what to do, and no result comes back.
        context.startService(new Intent(context, NotificationService.class).setAction(ConstantValues.ACTION_RECENTS));
    }


    public static void execBackButton(Context context) {
        context.startService(new Intent(context, NotificationService.class).setAction(ConstantValues.ACTION_BACK));

    }


    public static void execHomeButton(Context context) {
        context.startService(new Intent(context, NotificationService.class).setAction(ConstantValues.ACTION_HOME));

    }

    public static void openNotifications(Context context) {
        context.startService(new Intent(context, NotificationService.class).setAction(ConstantValues.ACTION_OPEN_NOTIFICATIONS));
    }
    public static void openQuickSettings(Context context) {
        context.startService(new Intent(context, NotificationService.class).setAction(ConstantValues.ACTION_QUICK_SETTINGS));
    }

    public static void openPowerMenu(Context context) {
        context.startService(new Intent(context, NotificationService.class).setAction(ConstantValues.ACTION_POWER_MENU));
    }

    public static void openSplitScreen(Context context) {
        context.startService(new Intent(context, NotificationService.class).setAction(ConstantValues.ACTION_SPLIT_SCREEN));
    }
   
    
    /**
     * Returns null when the query yields no list. Otherwise the TreeMap keeps the labels in sorted
     * order, and two apps with the same label keep only the package that was added last.
     */
    public static Map<String, String> getAllApps(Context mContext) {
	final PackageManager pm = mContext.getPackageManager();
	//get a list of launchable apps.
	Intent intent = new Intent(Intent.ACTION_MAIN, null);
	intent.addCategory(Intent.CATEGORY_LAUNCHER);

	List<ResolveInfo> packages = pm.queryIntentActivities(intent, 0);
	Map<String, String> appsInfo = null;
	if (packages == null) {
	    Log.e(TAG, "Unable to retrieve device applications.");
	} else {
	    appsInfo = new TreeMap<>();
	    for (ResolveInfo resolveInfo : packages) {
		CharSequence appTitle = resolveInfo.loadLabel(pm);
		// Entries whose label loads as null are skipped rather than stored under a null key, which
		// a TreeMap would reject.
		if (appTitle != null) {
		    appsInfo.put(appTitle.toString(), resolveInfo.activityInfo.packageName);
		}
	    }

	}
	return appsInfo;
    }
    
}
