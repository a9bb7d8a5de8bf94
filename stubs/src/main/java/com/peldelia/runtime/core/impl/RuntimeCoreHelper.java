/* Stand-in for the platform's runtime helper: holds the web app's servlet context, set at start-up. */
package com.peldelia.runtime.core.impl;

import javax.servlet.ServletContext;

public class RuntimeCoreHelper {

	private static volatile ServletContext servletContext;

	private RuntimeCoreHelper() {
	}

	public static ServletContext getServletContext() {
		return servletContext;
	}

	public static void setServletContext(ServletContext context) {
		servletContext = context;
	}
}
