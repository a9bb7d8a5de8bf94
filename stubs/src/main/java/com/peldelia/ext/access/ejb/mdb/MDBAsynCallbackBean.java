/* Stand-in for the platform's asynchronous callback message bean: no JMS container here, so it only keeps the loader. */
package com.peldelia.ext.access.ejb.mdb;

public class MDBAsynCallbackBean {

	// the loader its message or bean calls would run under in a container
	private static volatile ClassLoader appClassLoader;

	public static void setAppClassLoader(ClassLoader loader) {
		appClassLoader = loader;
	}
}
