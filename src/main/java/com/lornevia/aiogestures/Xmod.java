/*
 * Hooks zygote startup so that, in every process, the framework's navigation bar height, landscape
 * height, width and system bar height dimensions all resolve to one dimension from this module's
 * own resources. Any failure is logged instead of thrown.
 */
package com.lornevia.aiogestures;

import android.content.res.XModuleResources;
import android.content.res.XResources;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;

public class Xmod implements IXposedHookZygoteInit {
	public void initZygote(StartupParam startupParam) {
		
		try {
			// Resource Map for the current package
			XModuleResources modRes = XModuleResources.createInstance(startupParam.modulePath, null);
			// fwd makes each framework lookup read this module's value.
			XResources.setSystemWideReplacement("android", "dimen","navigation_bar_height", modRes.fwd(R.dimen.navigation_bar_height_0) );
			XResources.setSystemWideReplacement("android", "dimen","navigation_bar_height_landscape", modRes.fwd(R.dimen.navigation_bar_height_0) );
			XResources.setSystemWideReplacement("android", "dimen","navigation_bar_width", modRes.fwd(R.dimen.navigation_bar_height_0) );
			XResources.setSystemWideReplacement("android", "dimen","system_bar_height", modRes.fwd(R.dimen.navigation_bar_height_0) );
			
		} catch (Exception e) {XposedBridge.log(e);}
		

	}
}
