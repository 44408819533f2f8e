package de.robv.android.xposed;

/**
 * Stand-in for the Xposed host's hook interface (not served; the host supplies it on a device):
 * a module class named in assets/xposed_init is called once as the zygote starts.
 */
public interface IXposedHookZygoteInit {

	void initZygote(StartupParam startupParam) throws Throwable;

	class StartupParam {
		/** Path of the module's APK. */
		public String modulePath;
	}
}
