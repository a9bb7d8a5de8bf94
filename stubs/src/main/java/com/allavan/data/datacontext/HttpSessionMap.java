/* Stand-in for the platform's session map over an HttpSession: reads and writes its attributes. */
package com.allavan.data.datacontext;

import javax.servlet.http.HttpSession;

public class HttpSessionMap implements ISessionMap {

	private final HttpSession session;

	public HttpSessionMap(HttpSession session) {
		if (session == null) {
			throw new IllegalArgumentException("session is null");
		}
		this.session = session;
	}

	public Object getRootObject() {
		return session;
	}

	public Object get(String key) {
		return session.getAttribute(key);
	}

	public void put(String key, Object value) {
		session.setAttribute(key, value);
	}

	public void remove(String key) {
		session.removeAttribute(key);
	}
}
