/* Stand-in for the platform's provider lookup: hands out the custom object provider (a default one). */
package com.peldelia.ext.common.muo;

import java.util.UUID;

import com.allavan.common.muo.VirtualUserObjectTypes;
import com.allavan.data.datacontext.IUserObject;
import com.allavan.data.datacontext.UserObject;

public class CustomObjectProviderProvider {

	/** The attribute of a virtual user that names its type. */
	public static final String VIRTUAL_TYPE_ATTRIBUTE = "virtualUserType";

	private static final ICustomObjectProvider provider = new DefaultProvider();

	private CustomObjectProviderProvider() {
	}

	public static ICustomObjectProvider getProvider() {
		return provider;
	}

	/** The portal user is "portal"; any other virtual user is named by its type. */
	static class DefaultProvider implements ICustomObjectProvider {

		public IUserObject getVirtualUserObject(String type) {
			UserObject user = new UserObject();
			String name = VirtualUserObjectTypes.PORTAL_USER.equals(type) ? "portal" : type;
			user.setUserId(name);
			user.setUserName(name);
			user.setUniqueId(UUID.randomUUID().toString());
			user.put(VIRTUAL_TYPE_ATTRIBUTE, type);
			return user;
		}
	}
}
