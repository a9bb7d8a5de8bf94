/* Stand-in for the platform's EJB service bean: there is no EJB container here, so it only keeps the loader. */
package com.peldelia.ext.access.ejb;

public class CMTServiceBean {

	/** Deploy mode meaning the EJB bean is not deployed; the start-up then turns EJB and JMS support off. */
	public static final int NOT_DEPLOYED = 2;

	// the loader its message or bean calls would run under in a container
	private static volatile ClassLoader appClassLoader;

	/** Keeps the application's class loader and returns the deploy mode: never deployed here. */
	public static int setAppClassLoader(ClassLoader loader) {
		appClassLoader = loader;
		return NOT_DEPLOYED;
	}
}
