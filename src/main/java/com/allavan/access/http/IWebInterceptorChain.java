package com.allavan.access.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The interceptors matching one request, run in order; each call moves to the next one.
 */
public interface IWebInterceptorChain {

	void doIntercept(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

}
