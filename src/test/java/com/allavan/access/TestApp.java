package com.allavan.access;

import com.peldelia.runtime.core.impl.PlatformStartupListener;

import javax.servlet.ServletContextEvent;

import org.springframework.mock.web.MockServletContext;

/**
 * Starts the web app's platform start-up once per test JVM on src/main/webapp, as the container
 * would: config directory WEB-INF/config, application "access".
 */
public class TestApp {

	public static final String WEBAPP = "src/main/webapp";

	private static MockServletContext context;

	public static synchronized MockServletContext start() {
		if (context == null) {
			context = new MockServletContext("file:" + WEBAPP);
			context.setContextPath("/access");
			new PlatformStartupListener().contextInitialized(new ServletContextEvent(context));
		}
		return context;
	}
}
