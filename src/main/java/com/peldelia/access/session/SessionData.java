/*
 * Captures a Session at one moment for the cache to store; the constructor reads its
 * package-private fields and copies its attribute map.
 */
package com.peldelia.access.session;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What the cache stores for a session: its id, times and a copy of its attributes.
 */
public class SessionData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private long creationTime;

	/**
	 * Copied as it is, so it is zero for a session never stored, where Session.getLastAccessedTime
	 * gives the creation time.
	 */
	private long lastAccessedTime;

	private int maxInactiveInterval;

	private Map<String, Object> data;

	public SessionData(Session session) {
		id = session.id;
		creationTime = session.creationTime;
		lastAccessedTime = session.lastAccessedTime;
		maxInactiveInterval = session.maxInactiveInterval;
		// Same lock as Session's synchronized attribute methods, so the copy never sees a put or
		// remove half done.
		synchronized (session) {
			data = new HashMap<String, Object>(session.attributes);
		}
	}

	public String getId() {
		return id;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	/**
	 * The copied map itself; changes to it are not copied again.
	 */
	public Map<String, Object> getData() {
		return data;
	}
}
