package com.welrovio.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * A launchable app in the drawer. Two entries for the same package and activity are equal, so a
 * task reached twice is listed once.
 */
public class Application extends DrawerItem {

	private final String packageName;
	private final String activityName;
	private final String className;
	final long firstInstallTime;

	public Application(Drawable icon, String label, String packageName, String activityName,
			String baseClassName, long firstInstallTime) {
		super(label, icon);
		this.packageName = packageName;
		this.activityName = activityName;
		this.className = baseClassName;
		this.firstInstallTime = firstInstallTime;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * The class the task was started with; the caller starts it as an explicit launcher intent.
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * The package's launch intent, or null when it has none.
	 */
	public Intent getIntent(PackageManager pm) {
		return pm.getLaunchIntentForPackage(packageName);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Application && packageName.equals(((Application) o).packageName)
				&& activityName.equals(((Application) o).activityName);
	}

	@Override
	public int hashCode() {
		return packageName.hashCode() * 31 + activityName.hashCode();
	}
}
