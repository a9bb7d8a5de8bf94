package com.peldelia.access.http.impl;

import javax.servlet.http.HttpServletRequest;

/**
 * Small request helpers.
 */
public final class HttpHelper {

	private HttpHelper() {
	}

	/**
	 * The address of the peer that sent the request, as the container saw it. Forwarding headers
	 * are not read: any client can set them.
	 */
	public static String getRemoteAddr(HttpServletRequest request) {
		return request == null ? null : request.getRemoteAddr();
	}
}
