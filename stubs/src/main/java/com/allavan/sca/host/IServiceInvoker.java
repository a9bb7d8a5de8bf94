/* Stand-in for the platform's service host interface: calls an operation of a service by name (deprecated there: IServiceCaller succeeds it). */
package com.allavan.sca.host;

public interface IServiceInvoker {

	Object invoke(String operation, Object[] args) throws Throwable;
}
