/* Stand-in for the platform's service loader: the implementations listed in META-INF/services, via java.util.ServiceLoader. */
package com.allavan.internal.utility;

import java.util.Iterator;

public class ServiceLoader<T> implements Iterable<T> {

	private final java.util.ServiceLoader<T> delegate;

	private ServiceLoader(java.util.ServiceLoader<T> delegate) {
		this.delegate = delegate;
	}

	/** Looks with the thread's context class loader, or the service's own loader without one. */
	public static <T> ServiceLoader<T> load(Class<T> service) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = service.getClassLoader();
		}
		return new ServiceLoader<T>(java.util.ServiceLoader.load(service, loader));
	}

	public static <T> ServiceLoader<T> load(Class<T> service, ClassLoader loader) {
		return new ServiceLoader<T>(java.util.ServiceLoader.load(service, loader));
	}

	public Iterator<T> iterator() {
		return delegate.iterator();
	}
}
