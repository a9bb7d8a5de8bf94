/* Stand-in for the platform's user context (MUO): the values of the current user, "userObject" among them. */
package com.allavan.data.datacontext;

import java.io.Serializable;

public interface IMUODataContext extends Serializable {

	/** The value "userObject", or null. */
	IUserObject getUserObject();

	Object get(String key);

	void set(String key, Object value);

	/** A detached copy of the values. */
	IMUODataContext clone();
}
