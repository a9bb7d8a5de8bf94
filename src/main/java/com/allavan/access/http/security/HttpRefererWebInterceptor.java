/*
 * Rejects a request whose Referer header points outside this application when HTTP security is
 * switched on. Instead of passing such a request on, it hands an error object to
 * ThrowableProcessHelper. Requests pass down the chain unchanged when they have no Referer, when
 * security is off, when their URL is on the exclude list, or when their path contains the error
 * page name. isSameApplication decides the case: the referer host must equal the server name or
 * the configured host, and its path must lie under the context path.
 */
package com.allavan.access.http.security;

import com.allavan.access.http.IWebInterceptor;
import com.allavan.access.http.IWebInterceptorChain;
import com.allavan.access.http.security.config.HttpSecurityConfig;
import com.allavan.system.exception.EOSRuntimeException;
import com.peldelia.ext.access.http.ExceptionObject;
import com.peldelia.ext.access.http.HttpUrlHelper;
import com.peldelia.ext.access.http.ThrowableProcessHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpRefererWebInterceptor implements IWebInterceptor {

	private static final String COMMON_ERROR_JSP = "/common/error.jsp";

	private static final String ERROR_JSP = "/error.jsp";

	private static final String REFERER_HEAD = "Referer";

	public void doIntercept(HttpServletRequest request, HttpServletResponse response, IWebInterceptorChain interceptorChain) throws IOException, ServletException {

		String referer = request.getHeader(REFERER_HEAD);

		String requestUrl = HttpUrlHelper.getRequestUrl(request, response);

		if (referer != null) {
			String contextPath = request.getContextPath();

			if (HttpSecurityConfig.INSTANCE.isOpenSecurity() && !HttpUrlHelper.isIn(requestUrl, HttpSecurityConfig.INSTANCE.getExcludeUrls()) && !isSameApplication(referer, request, contextPath)) {

				String path = request.getRequestURI();
				// Requests for the error page itself go on even with a foreign referer, so the
				// error page can still be shown.
				if (path.indexOf(ERROR_JSP) < 0) {

					ExceptionObject exObj = new ExceptionObject(request);
					exObj.setInvalid(true);
					exObj.setForwardPage(COMMON_ERROR_JSP);
					exObj.setThrowable(new EOSRuntimeException("12101001"));
					ThrowableProcessHelper.execute(request, response, exObj, true);
					// Returning here keeps the rejected request out of the rest of the interceptor
					// chain.
					return;
				}
			}
		}

		interceptorChain.doIntercept(request, response);

	}

	private static boolean isSameApplication(String referer, HttpServletRequest request, String contextPath) {
		URI uri;
		try {
			uri = new URI(referer.trim());
		} catch (URISyntaxException e) {
			// A referer that is not a valid URI counts as foreign.
			return false;
		}
		String host = uri.getHost();
		// A relative referer such as "/app/x" has no host, so it is treated as foreign.
		if (host == null) {
			return false;
		}
		if (!host.equalsIgnoreCase(request.getServerName()) && !host.equalsIgnoreCase(HttpSecurityConfig.INSTANCE.getHost())) {
			return false;
		}
		String path = uri.getRawPath();
		if (path == null) {
			path = "";
		}
		String base = contextPath == null ? "" : contextPath;
		// With context "/app", the paths "/app" and "/app/x" match but "/apple" does not. With an
		// empty context, base is "", so any path starting with "/" matches.
		return path.equals(base) || path.startsWith(base + "/");
	}
}
