package com.allavan.access.client;

/**
 * Calls an operation of a service by name; the successor of the deprecated IServiceInvoker.
 */
public interface IServiceCaller {

	Object invoke(String operationName, Object[] args) throws Throwable;
}
