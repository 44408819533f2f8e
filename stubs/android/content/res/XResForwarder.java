package android.content.res;

/**
 * Stand-in for the Xposed host's XResForwarder (not served; the host supplies it on a device): a
 * replacement that refers to resource id of the module's resources.
 */
public class XResForwarder {

	public final XModuleResources resources;
	public final int id;

	public XResForwarder(XModuleResources resources, int id) {
		this.resources = resources;
		this.id = id;
	}
}
