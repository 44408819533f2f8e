package android.content.res;

/**
 * Stand-in for the Xposed host's XResources (not served; the host supplies it on a device).
 * Outside the host no system resource can be replaced, so a replacement is not applied.
 */
public class XResources {

	public static void setSystemWideReplacement(String pkg, String type, String name, Object replacement) {
	}
}
