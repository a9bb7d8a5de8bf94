/* Stand-in for the platform's session map: the attributes of the session behind a user context. */
package com.allavan.data.datacontext;

public interface ISessionMap {

	/** The object holding the attributes (the HttpSession). */
	Object getRootObject();

	Object get(String key);

	void put(String key, Object value);

	void remove(String key);
}
