package com.allavan.access.http;

import com.peldelia.ext.access.http.HttpUrlHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

/**
 * The login check, with the login-filter settings of the Access-Http configuration
 * (AccessHttpConfigHandler sets them). A request whose URL matches an Include pattern and no
 * Exclude pattern needs a "userObject" in its session, else it is redirected to the login page.
 * InterceptorFilter and ControllerServlet read isPortal: in portal mode every session gets a
 * virtual portal user.
 */
public final class UserLoginCheckedFilter implements Filter {

	private static volatile String excludeUrls;

	private static volatile String includeUrls;

	private static volatile String errorPage;

	private static volatile boolean portal = false;

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException,
			ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		String url = HttpUrlHelper.getRequestUrl(request, response);
		if (HttpUrlHelper.isIn(url, StringUtils.split(includeUrls, ",")) && !HttpUrlHelper.isIn(url, StringUtils.split(excludeUrls, ","))) {
			HttpSession session = request.getSession(false);
			if (session == null || session.getAttribute("userObject") == null) {
				response.sendRedirect(request.getContextPath() + errorPage);
				return;
			}
		}
		filterChain.doFilter(request, response);
	}

	public void destroy() {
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
