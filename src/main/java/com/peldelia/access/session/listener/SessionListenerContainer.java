/*
 * Keeps HttpSessionListener registrations and notifies them of session creation or destruction.
 * The fire methods call them directly, while fireSessionListener wraps the session in an
 * HttpSessionEvent and hands the dispatch to a three-thread pool.
 */
package com.peldelia.access.session.listener;

import com.peldelia.access.session.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListenerContainer {

	/**
	 * Static, so listeners added through any container are shared by all of them. Each fire call
	 * visits them in insertion order, and an exception from one ends that loop.
	 */
	private static List<HttpSessionListener> sessionListeners = new ArrayList<HttpSessionListener>();

	public String LISTENERTYPE_CREATED = "SessionCreatedListener";
	public String LISTENERTYPE_DESTORYED = "SessionDestoryListener";

	private ExecutorService fixedThreadPool = Executors.newFixedThreadPool(3);

	public void addSessionListener(HttpSessionListener listener) {
		sessionListeners.add(listener);
	}

	public List<HttpSessionListener> getSessionListeners() {
		return sessionListeners;
	}

	public void fireSessionCreatedListener(HttpSessionEvent event) {
		for (HttpSessionListener listener : sessionListeners) {
			listener.sessionCreated(event);
		}
	}

	public void fireSessionDestoryedListener(HttpSessionEvent event) {
		for (HttpSessionListener listener : sessionListeners) {
			listener.sessionDestroyed(event);
		}
	}

	public void shutdown() {
		fixedThreadPool.shutdown();
	}

	/**
	 * listenerType must equal one of the two type fields; any other value submits a task that does
	 * nothing. After shutdown the pool rejects new tasks.
	 */
	public void fireSessionListener(final String listenerType,
			Session session) {
		final HttpSessionEvent event = new HttpSessionEvent(session);
		fixedThreadPool.execute(new Runnable() {
			public void run() {
				if (LISTENERTYPE_CREATED.equals(listenerType))
					fireSessionCreatedListener(event);
				else if (LISTENERTYPE_DESTORYED.equals(listenerType))
					fireSessionDestoryedListener(event);
			}
		});
	}
}
