/* Stand-in for the platform's user object: who is logged in on a session. */
package com.allavan.data.datacontext;

import java.io.Serializable;
import java.util.Map;

public interface IUserObject extends Serializable {

	String getUniqueId();

	String getUserId();

	String getUserName();

	String getSessionId();

	String getUserRemoteIP();

	Map<String, Object> getAttributes();

	/** Empties the attributes. */
	void clear();
}
