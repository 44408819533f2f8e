package android.content.res;

/**
 * Stand-in for the Xposed host's XModuleResources (not served; the host supplies it on a device):
 * the resources of the module's APK at modulePath, whose ids fwd hands on as replacements.
 */
public class XModuleResources {

	final String modulePath;

	private XModuleResources(String modulePath) {
		this.modulePath = modulePath;
	}

	public static XModuleResources createInstance(String modulePath, XResources origRes) {
		return new XModuleResources(modulePath);
	}

	public XResForwarder fwd(int id) {
		return new XResForwarder(this, id);
	}
}
