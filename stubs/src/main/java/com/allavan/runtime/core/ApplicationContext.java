/* Stand-in for the platform's application context: the application's name and its config directory. */
package com.allavan.runtime.core;

public class ApplicationContext {

	private static final ApplicationContext INSTANCE = new ApplicationContext();

	private volatile String applicationConfigPath;

	private volatile String appName;

	private ApplicationContext() {
	}

	public static ApplicationContext getInstance() {
		return INSTANCE;
	}

	/** The config directory (the web app's WEB-INF/config), or null before start-up. */
	public String getApplicationConfigPath() {
		return applicationConfigPath;
	}

	public void setApplicationConfigPath(String applicationConfigPath) {
		this.applicationConfigPath = applicationConfigPath;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
}
