/* Stand-in for the platform's user context: kept in an HttpSession's attributes or in its own map. */
package com.allavan.data.datacontext;

import java.io.ObjectStreamException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class MUODataContext implements IMUODataContext {

	private static final long serialVersionUID = 1L;

	public static final String USER_OBJECT = "userObject";

	/** Set when the context lives in a session; such a context travels as a map copy. */
	private final transient HttpSessionMap sessionMap;

	private final LinkedHashMap<String, Object> values;

	public MUODataContext(HttpSession session) {
		this.sessionMap = new HttpSessionMap(session);
		this.values = null;
	}

	public MUODataContext(Map<String, Object> values) {
		this.sessionMap = null;
		this.values = new LinkedHashMap<String, Object>();
		if (values != null) {
			this.values.putAll(values);
		}
	}

	/** The session's map when made from an HttpSession, else null. */
	public ISessionMap getSessionMap() {
		return sessionMap;
	}

	public IUserObject getUserObject() {
		Object value = get(USER_OBJECT);
		return value instanceof IUserObject ? (IUserObject) value : null;
	}

	public Object get(String key) {
		return sessionMap != null ? sessionMap.get(key) : values.get(key);
	}

	/** A null value removes the key. */
	public void set(String key, Object value) {
		if (sessionMap != null) {
			if (value == null) {
				sessionMap.remove(key);
			} else {
				sessionMap.put(key, value);
			}
		} else if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public Map<String, Object> toMap() {
		if (sessionMap == null) {
			return new LinkedHashMap<String, Object>(values);
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		HttpSession session = (HttpSession) sessionMap.getRootObject();
		for (Enumeration<String> names = session.getAttributeNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			map.put(name, session.getAttribute(name));
		}
		return map;
	}

	@Override
	public IMUODataContext clone() {
		return new MUODataContext(toMap());
	}

	private Object writeReplace() throws ObjectStreamException {
		return sessionMap == null ? this : clone();
	}

	@Override
	public String toString() {
		return "MUODataContext" + (sessionMap != null ? "[session]" : "") + toMap().keySet();
	}
}
