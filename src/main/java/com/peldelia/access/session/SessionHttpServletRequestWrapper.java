/*
 * Wraps each filtered request so that getSession goes to SessionManager instead of the container.
 * It carries the response and the per-request event subject, which the manager needs to set
 * cookies and to register the end-of-request save.
 */
package com.peldelia.access.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 该类包装HttpServletRequest方便于SessionManager自定义Session的一些信息存储
 */
public class SessionHttpServletRequestWrapper extends
		HttpServletRequestWrapper {

	// Response对象
	private HttpServletResponse response;
	// Session对象，该对象进行了初始化
	private Session httpSession;
	// Session管理器对象
	private SessionManager sessionManager;
	// 观察者模式的Subject
	private RequestEventSubject requestEventSubject;

	public SessionHttpServletRequestWrapper(HttpServletRequest request,
			HttpServletResponse response, RequestEventSubject requestEventSubject,
			SessionManager sessionManager) {
		super(request);
		this.response = response;
		this.sessionManager = sessionManager;
		this.requestEventSubject = requestEventSubject;
	}

	public HttpSession getSession(boolean create) {

		// The session found earlier on this wrapper is reused until it is marked expired; after
		// that the manager is asked again, which may give a new session.
		if (httpSession != null && !httpSession.expired) {
			return httpSession;
		}
		// 由SESSION管理器来获得SESSION
		httpSession = sessionManager.getSession(this, response,
				requestEventSubject, create);
		return httpSession;
	}

	public HttpSession getSession() {
		return this.getSession(true);
	}
}
