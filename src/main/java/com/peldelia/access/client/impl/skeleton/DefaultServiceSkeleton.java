package com.peldelia.access.client.impl.skeleton;

import com.allavan.access.client.IServiceCaller;
import com.allavan.access.client.IServiceHandler;
import com.allavan.access.client.InvokeRequest;
import com.allavan.access.client.InvokeResponse;
import com.allavan.access.client.MessageContext;
import com.allavan.access.client.exception.ServiceNotFoundException;
import com.allavan.access.client.mbean.ServiceEndpoint;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.sca.host.IServiceInvoker;
import com.allavan.system.logging.Logger;
import com.peldelia.access.client.impl.context.ServiceHandlerProvider;
import com.peldelia.ext.access.client.ServiceRegistry;
import com.peldelia.ext.engine.component.LogicComponentFactory;
import com.peldelia.ext.sca.host.ScaSystem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Server side of a service call, for local calls and for those that came over the wire. Failures
 * never leave it: they go into the response as "exception".
 */
public class DefaultServiceSkeleton {

	private static final Logger logger = TraceLoggerFactory.getLogger(DefaultServiceSkeleton.class);

	public DefaultServiceSkeleton() {
		super();
	}

	/**
	 * Runs the handlers' beforeComplete in order, then the call, then afterComplete of every handler
	 * (also when a handler or the call failed). The call's value is "result"; the first failure, as
	 * thrown, is "exception".
	 */
	public InvokeResponse invoke(InvokeRequest req) {
		MessageContext msgContext = new MessageContext();
		msgContext.setReq(req);
		InvokeResponse res = msgContext.getRes();
		List<IServiceHandler> handlers = new ArrayList<IServiceHandler>();
		try {
			handlers.addAll(ServiceHandlerProvider.getInstance().getHandlers());
			for (IServiceHandler handler : handlers) {
				handler.beforeComplete(msgContext);
			}
			res.addResult("result", call(req));
		} catch (Throwable t) {
			if (logger.isDebugEnabled()) {
				logger.debug("service call failed", t);
			}
			res.addResult("exception", t);
		} finally {
			for (IServiceHandler handler : handlers) {
				try {
					handler.afterComplete(msgContext);
				} catch (Throwable t) {
					logger.error("service handler " + handler.getClass().getName() + " failed after the call", t);
					if (res.getResult("exception") == null) {
						res.addResult("exception", t);
					}
				}
			}
		}
		return res;
	}

	/**
	 * Looks "serviceName" of type "invokeType" up in the registry; the endpoint is
	 * "serviceEndpoint", a miss or a failed lookup a ServiceNotFoundException as "exception".
	 */
	public InvokeResponse getServiceEndpoint(InvokeRequest req) {
		InvokeResponse res = new InvokeResponse();
		String serviceName = (String) req.getParam("serviceName");
		String invokeType = (String) req.getParam("invokeType");
		try {
			ServiceEndpoint endpoint = ServiceRegistry.getInstance().getServiceContext(serviceName, invokeType);
			if (endpoint == null) {
				throw new ServiceNotFoundException("Service '" + serviceName + "' is not found");
			}
			res.addResult("serviceEndpoint", endpoint);
		} catch (ServiceNotFoundException e) {
			res.addResult("exception", e);
		} catch (Throwable t) {
			logger.error("lookup of service '" + serviceName + "' failed", t);
			res.addResult("exception", new ServiceNotFoundException("Service '" + serviceName
					+ "' could not be looked up: " + t, t));
		}
		return res;
	}

	private Object call(InvokeRequest req) throws Throwable {
		ServiceEndpoint endpoint = (ServiceEndpoint) req.getParam("serviceEndpoint");
		if (endpoint == null) {
			throw new ServiceNotFoundException("the request names no service endpoint");
		}
		Object target = findTarget(endpoint);

		String methodName = (String) req.getParam("invoke_method");
		Class<?> targetClass = (Class<?>) req.getParam("target_class");
		Class<?>[] types = (Class<?>[]) req.getParam("parameter_type");
		Object[] args = (Object[]) req.getParam("args");
		if (types == null) {
			types = new Class<?>[0];
		}
		if (args == null) {
			args = new Object[0];
		}

		Method method;
		if (targetClass != null && !targetClass.isInstance(target)
				&& (targetClass == IServiceInvoker.class || targetClass == IServiceCaller.class)) {
			// invoke(operation, args) on a plain service object: call its operation directly
			if (args.length < 2 || !(args[0] instanceof String)) {
				throw new IllegalArgumentException("invoke needs an operation name and its arguments");
			}
			String operation = (String) args[0];
			args = args[1] == null ? new Object[0] : (Object[]) args[1];
			method = findOperation(target.getClass(), operation, args);
		} else {
			method = target.getClass().getMethod(methodName, types);
		}
		if (!Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
			// a public method of a non-public class (an interface method implemented by a nested class)
			method.setAccessible(true);
		}
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	private Object findTarget(ServiceEndpoint endpoint) throws Exception {
		String serviceName = endpoint.getServiceName();
		if ("biz".equals(endpoint.getType())) {
			return LogicComponentFactory.create(serviceName);
		}
		return ScaSystem.getInstance().getService(serviceName);
	}

	/**
	 * The public method of that name and argument count; among overloads, the first whose
	 * parameters take the given arguments.
	 */
	private static Method findOperation(Class<?> clazz, String name, Object[] args) throws NoSuchMethodException {
		Method candidate = null;
		for (Method m : clazz.getMethods()) {
			if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) {
				continue;
			}
			if (accepts(m.getParameterTypes(), args)) {
				return m;
			}
			if (candidate == null) {
				candidate = m;
			}
		}
		if (candidate == null) {
			throw new NoSuchMethodException(clazz.getName() + "." + name + " with " + args.length + " argument(s)");
		}
		return candidate;
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i];
			if (args[i] == null) {
				if (type.isPrimitive()) {
					return false;
				}
			} else if (type.isPrimitive()) {
				if (!wrapperOf(type).isInstance(args[i])) {
					return false;
				}
			} else if (!type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrapperOf(Class<?> primitive) {
		if (primitive == int.class) return Integer.class;
		if (primitive == long.class) return Long.class;
		if (primitive == boolean.class) return Boolean.class;
		if (primitive == double.class) return Double.class;
		if (primitive == float.class) return Float.class;
		if (primitive == short.class) return Short.class;
		if (primitive == byte.class) return Byte.class;
		if (primitive == char.class) return Character.class;
		return Void.class;
	}
}
