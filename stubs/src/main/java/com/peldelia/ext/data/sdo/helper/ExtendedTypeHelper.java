/* Stand-in for the platform's SDO type helper: the types the XSDs of the config directory define. */
package com.peldelia.ext.data.sdo.helper;

import com.peldelia.ext.data.sdo.startup.XSDModelLoader;

import commonj.sdo.Type;
import commonj.sdo.helper.HelperContext;

import org.apache.tuscany.sdo.api.SDOUtil;

public class ExtendedTypeHelper {

	public static final ExtendedTypeHelper eINSTANCE = new ExtendedTypeHelper();

	// one scope for all types, not tied to a thread's class loader
	private final HelperContext context = SDOUtil.createHelperContext();

	public HelperContext getHelperContext() {
		return context;
	}

	/**
	 * qualifiedName is "<namespace>.<type name>", e.g. "com.allavan.system.accessClient.ServiceEndpoint".
	 * Loads the config directory's XSDs first when nobody has yet. Null for an unknown type.
	 */
	public Type getType(String qualifiedName) {
		XSDModelLoader.ensureLoaded();
		int dot = qualifiedName.lastIndexOf('.');
		return context.getTypeHelper().getType(dot < 0 ? null : qualifiedName.substring(0, dot),
				qualifiedName.substring(dot + 1));
	}
}
