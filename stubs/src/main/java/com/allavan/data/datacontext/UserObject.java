/* Stand-in for the platform's user object: ids, remote address and free attributes of a user. */
package com.allavan.data.datacontext;

import java.util.HashMap;
import java.util.Map;

public class UserObject implements IUserObject, Cloneable {

	private static final long serialVersionUID = 1L;

	private String uniqueId;

	private String sessionId;

	private String userRemoteIP;

	private String userId;

	private String userName;

	private HashMap<String, Object> attributes = new HashMap<String, Object>();

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUserRemoteIP() {
		return userRemoteIP;
	}

	public void setUserRemoteIP(String userRemoteIP) {
		this.userRemoteIP = userRemoteIP;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public Object get(String key) {
		return attributes.get(key);
	}

	public void put(String key, Object value) {
		attributes.put(key, value);
	}

	public void clear() {
		attributes.clear();
	}

	/** A copy with the same fields and its own attribute map holding the same values. */
	public UserObject shallowClone() {
		try {
			UserObject copy = (UserObject) super.clone();
			copy.attributes = new HashMap<String, Object>(attributes);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "UserObject[uniqueId=" + uniqueId + ", userId=" + userId + ", userName=" + userName + ", ip="
				+ userRemoteIP + "]";
	}
}
