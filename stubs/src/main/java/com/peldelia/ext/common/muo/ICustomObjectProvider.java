/* Stand-in for the platform's custom object provider: makes the virtual users. */
package com.peldelia.ext.common.muo;

import com.allavan.data.datacontext.IUserObject;

public interface ICustomObjectProvider {

	/** A new user object of the virtual type. */
	IUserObject getVirtualUserObject(String type);
}
