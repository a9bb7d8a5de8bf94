/* Stand-in for the platform's reflection helper: finds a declared field in a class or its super classes. */
package com.allavan.system.utility;

import java.lang.reflect.Field;

public class ClassUtil {

	private ClassUtil() {
	}

	/** The field declared by the class or the nearest super class, or null when there is none. */
	public static Field getField(Class<?> clazz, String name) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		return null;
	}
}
