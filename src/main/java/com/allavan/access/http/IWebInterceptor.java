package com.allavan.access.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One step of the web interceptor chain. An interceptor either answers the request itself or hands
 * it on with interceptorChain.doIntercept.
 */
public interface IWebInterceptor {

	void doIntercept(HttpServletRequest request, HttpServletResponse response, IWebInterceptorChain interceptorChain)
			throws IOException, ServletException;

}
