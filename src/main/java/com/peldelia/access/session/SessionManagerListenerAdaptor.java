/*
 * No-op implementation; SessionManager overrides onInvalidated in an anonymous subclass.
 */
package com.peldelia.access.session;

/**
 * SessionManager监听器的适配器。
 */
public class SessionManagerListenerAdaptor implements SessionManagerListener {
	public void onInvalidated(Session session) {

	}
}
