package com.peldelia.access.session;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The subject of one request: SessionManager attaches its observers, the filter calls completed
 * when the request is done.
 */
public class RequestEventSubject {

	private List<RequestEventObserver> observers = new ArrayList<RequestEventObserver>();

	public synchronized void attach(RequestEventObserver observer) {
		observers.add(observer);
	}

	/**
	 * Calls every observer in attach order. One that throws does not keep the others from
	 * running; the first failure is thrown afterwards.
	 */
	public void completed(HttpServletRequest request, HttpServletResponse response) {
		List<RequestEventObserver> current;
		synchronized (this) {
			current = new ArrayList<RequestEventObserver>(observers);
		}
		RuntimeException failure = null;
		for (RequestEventObserver observer : current) {
			try {
				observer.completed(request, response);
			} catch (RuntimeException e) {
				if (failure == null) {
					failure = e;
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}
}
