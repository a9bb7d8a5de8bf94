/* Stand-in for the platform's proxy call handler: receives every call made on a proxy. */
package com.allavan.system.aop;

import java.lang.reflect.Method;

public interface IMethodInvocationHandler {

	Object invoke(Object proxy, Method method, Object[] args) throws Throwable;
}
