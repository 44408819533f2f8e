package android.content.res;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Xposed host's XResources (not served; the host supplies it on a device).
 * Outside the host no system resource can be replaced, so replacements are only recorded, by
 * "package:type/name".
 */
public class XResources {

	public static final Map<String, Object> systemWideReplacements = new HashMap<String, Object>();

	public static void setSystemWideReplacement(String pkg, String type, String name, Object replacement) {
		systemWideReplacements.put(pkg + ":" + type + "/" + name, replacement);
	}
}
