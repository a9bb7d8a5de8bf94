package com.peldelia.access.session;

import com.peldelia.runtime.core.impl.RuntimeCoreHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * A session kept in the distributed cache. SessionManager fills the fields and stores a
 * SessionData snapshot of it when the request completes.
 */
public class Session implements HttpSession, Serializable {

	private static final long serialVersionUID = 1L;

	String id;

	long creationTime;

	long lastAccessedTime;

	// In seconds; zero or less never times out.
	int maxInactiveInterval;

	// Created in this request and not stored yet.
	boolean isNew;

	// Changed in this request, so it has to be stored again.
	boolean isDirty;

	boolean expired;

	Map<String, Object> attributes = new HashMap<String, Object>();

	private transient SessionManagerListener listener;

	public void setListener(SessionManagerListener listener) {
		this.listener = listener;
	}

	/**
	 * Takes the attributes loaded from the cache.
	 */
	public void setSessionData(Map<String, Object> data) {
		attributes = new HashMap<String, Object>();
		if (data != null) {
			attributes.putAll(data);
		}
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getId() {
		return id;
	}

	/**
	 * A session not stored yet has not been accessed since its creation.
	 */
	public long getLastAccessedTime() {
		return lastAccessedTime == 0 ? creationTime : lastAccessedTime;
	}

	public ServletContext getServletContext() {
		return RuntimeCoreHelper.getServletContext();
	}

	public void setMaxInactiveInterval(int interval) {
		if (interval != maxInactiveInterval) {
			maxInactiveInterval = interval;
			isDirty = true;
		}
	}

	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	public synchronized Object getAttribute(String name) {
		return attributes.get(name);
	}

	public synchronized Enumeration<String> getAttributeNames() {
		return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
	}

	/**
	 * A null value removes the attribute, as the servlet API says.
	 */
	public synchronized void setAttribute(String name, Object value) {
		if (value == null) {
			removeAttribute(name);
			return;
		}
		attributes.put(name, value);
		isDirty = true;
	}

	public synchronized void removeAttribute(String name) {
		attributes.remove(name);
		isDirty = true;
	}

	/**
	 * Marks the session expired (the manager then deletes it from the cache) and tells the
	 * listener, which drops the cookie.
	 */
	public void invalidate() {
		expired = true;
		// A loaded session is only stored back when dirty; this makes the manager delete it.
		isDirty = true;
		if (listener != null) {
			listener.onInvalidated(this);
		}
	}

	public boolean isNew() {
		return isNew;
	}

	/**
	 * Deprecated in the servlet API: no other sessions are handed out.
	 */
	@SuppressWarnings("deprecation")
	public HttpSessionContext getSessionContext() {
		return new HttpSessionContext() {
			public HttpSession getSession(String sessionId) {
				return null;
			}

			public Enumeration<String> getIds() {
				return Collections.enumeration(new ArrayList<String>());
			}
		};
	}

	public Object getValue(String name) {
		return getAttribute(name);
	}

	public String[] getValueNames() {
		synchronized (this) {
			return attributes.keySet().toArray(new String[attributes.size()]);
		}
	}

	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	public void removeValue(String name) {
		removeAttribute(name);
	}
}
