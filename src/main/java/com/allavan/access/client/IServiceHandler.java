package com.allavan.access.client;

/**
 * A step run around every service call: beforeComplete before the call (an exception stops it),
 * afterComplete after it, whatever happened.
 */
public interface IServiceHandler {

	void beforeComplete(MessageContext msgContext) throws Exception;

	void afterComplete(MessageContext msgContext);
}
