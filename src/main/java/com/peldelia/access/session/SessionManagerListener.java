/*
 * Callback through which a Session tells the manager it has been invalidated.
 */
package com.peldelia.access.session;

/**
 * SessionManager监听器。 Session对象将捕获的变化通知给SessionManager始终保持同步。
 */
public interface SessionManagerListener {

	public void onInvalidated(Session session);
}
