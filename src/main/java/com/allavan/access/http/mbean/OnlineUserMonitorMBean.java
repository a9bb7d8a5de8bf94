package com.allavan.access.http.mbean;

import com.allavan.data.datacontext.IUserObject;

/**
 * Management view of the users online (OnlineUserManager).
 */
public interface OnlineUserMonitorMBean {

	/**
	 * The user online under this unique id, or null.
	 */
	IUserObject findOnlineUser(String uniqueId);

	/**
	 * All users online.
	 */
	IUserObject[] listOnlineUsers();

}
