package com.allavan.access.http;

/**
 * An interceptor that InterceptorFilter starts (init) and stops (destroy) with the web application.
 */
public interface ILifeCycleWebInterceptor extends IWebInterceptor {

	void init();

	void destroy();

}
