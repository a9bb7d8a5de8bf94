/* Stand-in for the platform's cache value codec: Java serialization to and from bytes. */
package com.peldelia.common.distributedcache.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class DataSerializeUtils {

	/**
	 * The object's serialized bytes; null for null.
	 */
	public static byte[] objectSerialize(Object object) {
		if (object == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot serialize " + object.getClass().getName()
					+ ": " + e, e);
		}
	}

	/**
	 * The object the bytes hold; null for null. Classes are looked up through the thread's
	 * context class loader first, so a web application's own classes are found.
	 */
	public static Object objectDeserialized(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ContextObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot deserialize the bytes: " + e, e);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Cannot deserialize the bytes: " + e, e);
		}
	}

	private static class ContextObjectInputStream extends ObjectInputStream {

		ContextObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
				ClassNotFoundException {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader != null) {
				try {
					return Class.forName(desc.getName(), false, loader);
				} catch (ClassNotFoundException e) {
					// fall back to the default lookup below
				}
			}
			return super.resolveClass(desc);
		}
	}
}
