/*
 * Wraps each request in an HttpSecurityServletRequest that carries one AntiSamy instance shared by
 * all requests. That instance is built in init from antisamy-security.xml in the application
 * config directory and dropped in destroy, so init must run before requests arrive. When security
 * is off, or the URL is on the exclude list, the original request goes down the chain unwrapped.
 */
package com.allavan.access.http.security;

import com.allavan.access.http.ILifeCycleWebInterceptor;
import com.allavan.access.http.IWebInterceptorChain;
import com.allavan.access.http.security.config.HttpSecurityConfig;
import com.allavan.runtime.core.ApplicationContext;
import com.peldelia.ext.access.http.HttpUrlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;

public class HttpSecurityWebInterceptor implements ILifeCycleWebInterceptor {
	
	private static final String ANTISAMY_SECURITY_XML = "antisamy-security.xml";

	private AntiSamy antiSamy = null;

	public void doIntercept(HttpServletRequest request, HttpServletResponse response, IWebInterceptorChain interceptorChain) throws IOException, ServletException {
		String requestUrl = HttpUrlHelper.getRequestUrl(request, response);

		// Requests that need no screening skip the wrapper and reach the chain exactly as
		// received.
		if (!(request instanceof HttpServletRequest) || !HttpSecurityConfig.INSTANCE.isOpenSecurity() || HttpUrlHelper.isIn(requestUrl, HttpSecurityConfig.INSTANCE.getExcludeUrls())) {
			interceptorChain.doIntercept(request, response);
			return;
		}

		// The wrapper gets whatever antiSamy currently holds, which is null before init or after
		// destroy.
		HttpSecurityServletRequest cleanRequest = new HttpSecurityServletRequest(request, antiSamy);
		interceptorChain.doIntercept(cleanRequest, response);
	}

	public void init() {
		Policy policy = null;

		InputStream stream = null;
		try {
			// The file path is the application config path, then the platform separator, then
			// "antisamy-security.xml".
			stream = new FileInputStream(ApplicationContext.getInstance().getApplicationConfigPath() + File.separator + ANTISAMY_SECURITY_XML);
			policy = Policy.getInstance(stream);
		} catch (PolicyException e) {
			// Parse and missing-file errors are only printed, so policy stays null and is still
			// passed to the AntiSamy constructor below.
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed whether or not parsing succeeded; a close failure is ignored.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		antiSamy = new AntiSamy(policy);
	}

	public void destroy() {
		antiSamy = null;
	}

}
