/*
 * Gathers device and configuration facts into string maps and sends them as analytics events
 * through FlurryAgent. All of the work happens in the constructor. First initializeVaribles
 * creates fresh maps; then each check method adds entries from Build, resources, the package
 * manager or default SharedPreferences. Last, logEvents sends the hardware, software, version and
 * size maps as four events whose names start with the app version.
 */
package com.torriTra.home.taskarou;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.flurry.android.FlurryAgent;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class CommonForFlurry {
	/**
	 * These maps are static: they are null until a constructor runs initializeVaribles, and each
	 * new instance replaces the maps the previous one filled.
	 */
	private static Map<String,String> hardwareParams;
	private static Map<String,String> softwareParams;
	private static Map<String,String> immersiveParams;
	private static Map<String,String> versionParams;
	private static Map<String,String> sizeParams;
	private SharedPreferences prefs;
		
	public CommonForFlurry(Context context){
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Must run before any check, since every check writes into these maps.
		initializeVaribles();
		checkModel();
		checkDPI(context);
		checkCPU(context);
		checkSize(context);
		checkSoftKeys(context);
		checkRoot(context);
		checkInput(context);
		checkGooglePlay(context);
		checkBlacklist(context);
		// Runs last so the events carry every entry the checks added.
		logEvents(context);
	}
	
	/**
	 * Public and static, but it writes softwareParams, so a constructor must have created the maps
	 * first. Whether the package is present is detected by whether getPackageInfo throws
	 * NameNotFoundException.
	 */
	public static void checkGooglePlay(Context context){
		try {
			context.getPackageManager().getPackageInfo("com.android.vending", 0);
			softwareParams.put("Google Play","Yes");
		} catch (PackageManager.NameNotFoundException e) {
			softwareParams.put("Google Play","No");
		}
	}
	
	private void checkInput(Context context) {
		boolean firstCheck=prefs.getBoolean("touch_startPref", false);
		boolean secondCheck=prefs.getBoolean("stylus_startPref", false);
		boolean thirdCheck=prefs.getBoolean("status_startPref", false);
		boolean forthCheck=prefs.getBoolean("hard_startPref", false);

		// Reported only on API 18 and later when at least one flag is set. The value is the list's
		// toString, for example "[Swipe, Keys]" when the first and fourth flags are on.
		if((firstCheck || secondCheck || thirdCheck || forthCheck) && Build.VERSION.SDK_INT>=18){
	    	List<String> mList = new ArrayList<String>();
	    	if(firstCheck)mList.add("Swipe");
	    	if(secondCheck)mList.add("Hover");
	    	if(thirdCheck)mList.add("Statusbar");
	    	if(forthCheck)mList.add("Keys");
			if(!mList.isEmpty()){
				softwareParams.put("Input", mList.toString());
			}
		}
	}

	private void checkBlacklist(Context context) {
		// Only when this option is on are the three stored package sets sampled, one random entry
		// from each.
		boolean checkBlacklist=prefs.getBoolean("enable_immersive_blacklist", false);

		if(checkBlacklist){
			Set<String> whitelist_for_immersive = prefs.getStringSet("whitelist_for_immersive", new HashSet<String>());
			Set<String> blacklist_user = prefs.getStringSet("blacklist_user", new HashSet<String>());
			Set<String> blacklist_auto = prefs.getStringSet("blacklist_auto", new HashSet<String>());

			iteratorRandom(context, whitelist_for_immersive, "Whitelist");
			iteratorRandom(context, blacklist_user, "User Blacklist");
			iteratorRandom(context, blacklist_auto, "Auto-added Blacklist");
		}
	}


	/**
	 * Records one uniformly chosen entry of the set under the given key. nextInt(size) returns 0
	 * to size minus 1, so a set of three picks index 0, 1 or 2, and an empty set adds nothing.
	 */
	private void iteratorRandom(Context context, Set<String> blacklist, String key) {
    	List<String> randomList = new ArrayList<>(blacklist);
    	if(!randomList.isEmpty()){
    		int last = randomList.size();
            Random ran = new Random();
            int randomNumber = ran.nextInt(last);
            String item = randomList.get(randomNumber);
            immersiveParams.put(key, item);
    	}
    }

	private void initializeVaribles(){
		hardwareParams=new HashMap<String,String>();
		softwareParams=new HashMap<String,String>();
		immersiveParams=new HashMap<String,String>();
		versionParams=new HashMap<String,String>();
		sizeParams=new HashMap<String,String>();
	}

	private void logEvents(Context context){
		String version=Common.getAppVersion(context);
		FlurryAgent.logEvent(version+" Hardware", hardwareParams);
		FlurryAgent.logEvent(version+" Software", softwareParams);
		FlurryAgent.logEvent(version+" Version", versionParams);
		FlurryAgent.logEvent(version+" Device Size", sizeParams);
	}

	private void checkRoot(Context context) {

		// Without a running root shell the value is "No"; with one, the value depends on whether
		// the installer package named in the lookup is present, and "Yes" is stored when that
		// lookup throws.
		if(RootContext.isRootShellRunning()){
	    	try{
	    		context.getPackageManager().getPackageInfo("de.robv.android.xposed.installer",0);
	    		softwareParams.put("Root","Xposed");
	    	}
	    	catch(PackageManager.NameNotFoundException e){
	    		softwareParams.put("Root","Yes");
	    		e.printStackTrace();
	    	}
		}
		else{
			softwareParams.put("Root","No");
		}		
	}

	private void checkDPI(Context context) {
	
		// densityDpi is the density bucket, such as 320 or 480, not the panel's measured density.
		int DPI=context.getResources().getDisplayMetrics().densityDpi;
		hardwareParams.put("DPI", Integer.toString(DPI));		
	}

	private void checkSoftKeys(Context context) {
		// Produces a two-part list such as "[with NavBar, No Physical Keys]", with a physical home
		// key counted as physical keys.
		boolean hasSoftnavigationBar=Common.hasNavigationBar(context);
		boolean hasPhysicalKeys=KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

    	List<String> mList = new ArrayList<String>();

    	if(hasSoftnavigationBar){
    		mList.add("with NavBar");
    	}else{
    		mList.add("No NavBar");
    	}
    	
    	if(hasPhysicalKeys){
    		mList.add("with Physical Keys");
    	}else{
    		mList.add("No Physical Keys");
    	}
	
		hardwareParams.put("Keys",mList.toString());		
	}
	
    /**
     * NewApi lint is suppressed because SUPPORTED_ABIS is read only behind the API 21 runtime
     * check; older releases report the two legacy ABI fields joined by " : ".
     */
    @SuppressLint("NewApi")
	private void checkCPU(Context context) {

		if(Build.VERSION.SDK_INT>=21){
	    	List<String> mList = Arrays.asList(Build.SUPPORTED_ABIS);
			if(!mList.isEmpty()){
				hardwareParams.put("CPU", mList.toString());
			}
		}else{
			hardwareParams.put("CPU", Build.CPU_ABI+" : "+Build.CPU_ABI2);
		}
		
	}
    
	private void checkModel() {
		// Keeps the first three characters of the release string as the key, with the model as the
		// value: "4.4.2" gives "4.4", "10" stays "10" and "12.1" gives "12.".
		int releaseLength=Build.VERSION.RELEASE.length();
		String shortRelease;
		if(releaseLength>=3){
			 shortRelease=Build.VERSION.RELEASE.substring(0, 3);
		}else{
			 shortRelease=Build.VERSION.RELEASE;
		}
		versionParams.put(shortRelease, Build.MODEL);
	}

	private void checkSize(Context context) {
		String screeLayoutSize;
		
		 // The mask isolates the size bits of screenLayout. Normal screens add only the hardware
		 // entry, while other sizes also record the model in sizeParams under a label. Undefined
		 // sizes fall to "Other".
		 switch(context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK){
		 case Configuration.SCREENLAYOUT_SIZE_LARGE:
			 screeLayoutSize="Large";
			 sizeParams.put("7' Tablet", Build.MODEL);
			 break;
		 case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			 screeLayoutSize="Normal";
			 break;
		 case Configuration.SCREENLAYOUT_SIZE_SMALL:
			 screeLayoutSize="Small";
			 sizeParams.put("Smartwatch", Build.MODEL);
			 break;
		 case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			 screeLayoutSize="xLarge";
			 sizeParams.put("10' Tablet", Build.MODEL);
			 break;
		default:
			 screeLayoutSize="Other";
			 sizeParams.put("Other", Build.MODEL);
			 break;
		 }

		hardwareParams.put("Screen Size", screeLayoutSize);		
	}

}
