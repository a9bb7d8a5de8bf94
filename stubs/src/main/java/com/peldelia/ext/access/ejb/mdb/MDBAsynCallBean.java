/* Stand-in for the platform's asynchronous call message bean: no JMS container here, so it only keeps the loader. */
package com.peldelia.ext.access.ejb.mdb;

public class MDBAsynCallBean {

	// the loader its message or bean calls would run under in a container
	private static volatile ClassLoader appClassLoader;

	public static void setAppClassLoader(ClassLoader loader) {
		appClassLoader = loader;
	}
}
