package com.allavan.access.http;

/**
 * The login-filter settings of the Access-Http configuration (AccessHttpConfigHandler sets them).
 * InterceptorFilter and ControllerServlet read isPortal: in portal mode every session gets a
 * virtual portal user.
 */
public final class UserLoginCheckedFilter {

	private static volatile String excludeUrls;

	private static volatile String includeUrls;

	private static volatile String errorPage;

	private static volatile boolean portal = false;

	private UserLoginCheckedFilter() {
	}

	/**
	 * Comma-separated URL patterns that need no login.
	 */
	public static void setExcludeUrls(String urls) {
		excludeUrls = urls;
	}

	/**
	 * Comma-separated URL patterns that need a login.
	 */
	public static void setIncludeUrls(String urls) {
		includeUrls = urls;
	}

	/**
	 * The page a request without a login is sent to.
	 */
	public static void setErrorPage(String page) {
		errorPage = page;
	}

	public static void setPortal(boolean isPortal) {
		portal = isPortal;
	}

	public static boolean isPortal() {
		return portal;
	}
}
