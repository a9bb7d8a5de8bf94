/* Stand-in for the platform's handler entry: one configured handler element, its class made on first use. */
package com.peldelia.ptp.runtime.core.spi.handler;

import org.w3c.dom.Element;

public class HandlerModel<T> {

	private final String id;

	private final int index;

	private final String className;

	private final Element handlerElement;

	private final Class<T> type;

	private final ClassLoader loader;

	private T handler;

	public HandlerModel(String id, int index, String className, Element handlerElement, Class<T> type, ClassLoader loader) {
		this.id = id;
		this.index = index;
		this.className = className;
		this.handlerElement = handlerElement;
		this.type = type;
		this.loader = loader;
	}

	public String getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public String getClassName() {
		return className;
	}

	public Element getHandlerElement() {
		return handlerElement;
	}

	/** A new instance of the class (by the registry's loader) on the first call, the same one after. */
	@SuppressWarnings("unchecked")
	public synchronized T getHandler() {
		if (handler == null) {
			if (className == null || className.length() == 0) {
				throw new IllegalStateException("handler '" + id + "' names no class");
			}
			Class<?> clazz;
			try {
				clazz = Class.forName(className, true, loader);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("handler '" + id + "': class " + className + " not found", e);
			}
			if (type != null && !type.isAssignableFrom(clazz)) {
				throw new IllegalStateException("handler '" + id + "': " + className + " is not a " + type.getName());
			}
			try {
				handler = (T) clazz.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("handler '" + id + "': cannot create " + className, e);
			}
		}
		return handler;
	}

	@Override
	public String toString() {
		return id + "[" + index + "]=" + className;
	}
}
