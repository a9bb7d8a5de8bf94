/*
 * Callback that a request's subject runs once the request finishes, so the session manager can
 * save or delete session data.
 */
package com.peldelia.access.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Subject 的观察者,由观察者们向Subject注册,两者采取发布模式作为沟通，
 * 在Request请求处理结束，Subject采用RequestEventObserver来通知Session,
 * 决定SessionData是保存还是删除。
 */
public interface RequestEventObserver {

	public void completed(HttpServletRequest request,
			HttpServletResponse response);
}
