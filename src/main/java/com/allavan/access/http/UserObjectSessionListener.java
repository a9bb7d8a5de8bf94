/*
 * Keeps OnlineUserManager in step with the "userObject" session attribute. It logs the user out
 * when the session ends, drops the binding when the attribute is removed, and swaps bindings when
 * the attribute is replaced.
 */
package com.allavan.access.http;

import com.allavan.data.datacontext.IUserObject;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * <p>
 * 在session销毁或userObject属性变化时维护在线用户信息
 * <p>
 */

public class UserObjectSessionListener implements HttpSessionListener, HttpSessionAttributeListener {
	
	public void sessionCreated(HttpSessionEvent hse) {
	}
	
	public void sessionDestroyed(HttpSessionEvent hse) {
		IUserObject userObject = (IUserObject) hse.getSession().getAttribute("userObject");
		// Matches the unique id that InterceptorFilter set from the session id when it logged the
		// user in.
		if (userObject != null)
			OnlineUserManager.logoutByUniqueId(userObject.getUniqueId(), false);
	}
	
	public void attributeAdded(HttpSessionBindingEvent event) {
	}
	
	public void attributeRemoved(HttpSessionBindingEvent event) {
		if ("userObject".equals(event.getName())) {
			IUserObject value = (IUserObject) event.getValue();
			OnlineUserManager.delSessionBinding(value);
		}
	}
	
	public void attributeReplaced(HttpSessionBindingEvent event) {
		if ("userObject".equals(event.getName())) {
			// On replace, getValue gives the old object and the session attribute holds the new
			// one, so the old binding is dropped before the new one is added.
			IUserObject value = (IUserObject) event.getValue();
			OnlineUserManager.delSessionBinding(value);
			OnlineUserManager.addSessionBinding((IUserObject) event.getSession().getAttribute("userObject"));
		}
	}
}
