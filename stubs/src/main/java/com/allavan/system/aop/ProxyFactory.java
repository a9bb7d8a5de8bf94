/* Stand-in for the platform's proxy factory: a JDK proxy for interfaces, a javassist subclass when the super class is a class. */
package com.allavan.system.aop;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyObject;

public class ProxyFactory {

	private Class<?> superClass;

	private Class<?>[] interfaces;

	private IMethodInvocationHandler handler;

	public void setSuperClass(Class<?> superClass) {
		this.superClass = superClass;
	}

	public Class<?> getSuperClass() {
		return superClass;
	}

	public void setInterfaces(Class<?>[] interfaces) {
		this.interfaces = interfaces;
	}

	public Class<?>[] getInterfaces() {
		return interfaces;
	}

	public void setHandler(IMethodInvocationHandler handler) {
		this.handler = handler;
	}

	public IMethodInvocationHandler getHandler() {
		return handler;
	}

	/**
	 * Calls of equals, hashCode and toString are answered by the proxy itself; every other call
	 * goes to the handler.
	 */
	public Object getProxy() {
		if (handler == null) {
			throw new IllegalStateException("no handler set");
		}
		List<Class<?>> all = new ArrayList<Class<?>>();
		if (superClass != null && superClass.isInterface()) {
			all.add(superClass);
		}
		if (interfaces != null) {
			for (Class<?> c : interfaces) {
				if (c != null && !all.contains(c)) {
					all.add(c);
				}
			}
		}
		if (superClass == null || superClass.isInterface()) {
			if (all.isEmpty()) {
				throw new IllegalStateException("neither a super class nor interfaces set");
			}
			return jdkProxy(all);
		}
		return classProxy(all);
	}

	private Object jdkProxy(List<Class<?>> all) {
		ClassLoader loader = all.get(0).getClassLoader();
		if (loader == null) {
			loader = Thread.currentThread().getContextClassLoader();
		}
		final IMethodInvocationHandler h = handler;
		return Proxy.newProxyInstance(loader, all.toArray(new Class[all.size()]), new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (isObjectMethod(method)) {
					return objectMethod(proxy, method, args);
				}
				return h.invoke(proxy, method, args);
			}
		});
	}

	private Object classProxy(List<Class<?>> all) {
		javassist.util.proxy.ProxyFactory factory = new javassist.util.proxy.ProxyFactory();
		factory.setSuperclass(superClass);
		factory.setFilter(new javassist.util.proxy.MethodFilter() {
			public boolean isHandled(Method m) {
				return !("finalize".equals(m.getName()) && m.getParameterTypes().length == 0);
			}
		});
		if (!all.isEmpty()) {
			factory.setInterfaces(all.toArray(new Class[all.size()]));
		}
		final IMethodInvocationHandler h = handler;
		try {
			Object proxy = factory.createClass().getDeclaredConstructor().newInstance();
			((ProxyObject) proxy).setHandler(new MethodHandler() {
				public Object invoke(Object self, Method method, Method proceed, Object[] args) throws Throwable {
					if (isObjectMethod(method)) {
						return objectMethod(self, method, args);
					}
					return h.invoke(self, method, args);
				}
			});
			return proxy;
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("cannot create a proxy of " + superClass.getName(), e.getCause());
		} catch (Exception e) {
			throw new IllegalStateException("cannot create a proxy of " + superClass.getName(), e);
		}
	}

	private static boolean isObjectMethod(Method m) {
		String name = m.getName();
		int n = m.getParameterTypes().length;
		return ("equals".equals(name) && n == 1 && m.getParameterTypes()[0] == Object.class)
				|| ("hashCode".equals(name) && n == 0) || ("toString".equals(name) && n == 0);
	}

	private Object objectMethod(Object proxy, Method m, Object[] args) {
		String name = m.getName();
		if ("equals".equals(name)) {
			return Boolean.valueOf(proxy == args[0]);
		}
		if ("hashCode".equals(name)) {
			return Integer.valueOf(System.identityHashCode(proxy));
		}
		String type = superClass != null ? superClass.getName()
				: (interfaces != null && interfaces.length > 0 ? interfaces[0].getName() : "?");
		return "Proxy[" + type + "]@" + Integer.toHexString(System.identityHashCode(proxy));
	}
}
