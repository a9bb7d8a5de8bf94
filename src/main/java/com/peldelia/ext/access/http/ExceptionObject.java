package com.peldelia.ext.access.http;

import javax.servlet.http.HttpServletRequest;

/**
 * A failure met while serving a request: the throwable, the page that shows it and whether the
 * request itself was refused as invalid (ThrowableProcessHelper answers it).
 */
public class ExceptionObject {

	private final HttpServletRequest request;

	private boolean invalid;

	private String forwardPage;

	private Throwable throwable;

	public ExceptionObject(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public boolean isInvalid() {
		return invalid;
	}

	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	public String getForwardPage() {
		return forwardPage;
	}

	public void setForwardPage(String forwardPage) {
		this.forwardPage = forwardPage;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
}
