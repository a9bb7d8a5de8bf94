/* Stand-in for the platform's runtime settings: how services are located and where the registry server is (Platform/Service). */
package com.peldelia.ext.runtime.resource;

import com.allavan.common.config.ConfigurationFactory;
import com.allavan.runtime.core.ApplicationContext;

public class RuntimeHelper {

	/** LOCAL: this application only; UDDI: the registry only; UDDI_LOCAL: the registry, then this application. */
	public enum ServiceLocateMode {
		LOCAL, UDDI, UDDI_LOCAL
	}

	/** DB: the registry is kept in the database here; WEB: it is asked for on the registry server. */
	public enum ServerMode {
		DB, WEB
	}

	private static final String GROUP = "Service";

	private RuntimeHelper() {
	}

	/** Setting LocateMode: local | uddi | uddi_local (any case); anything else is LOCAL. */
	public static ServiceLocateMode getServiceLocateMode() {
		String value = ConfigurationFactory.getPlatformValue(GROUP, "LocateMode", "local");
		try {
			return ServiceLocateMode.valueOf(value.toUpperCase());
		} catch (IllegalArgumentException e) {
			return ServiceLocateMode.LOCAL;
		}
	}

	/** Setting ServerMode: db | web (any case); anything else is DB. */
	public static ServerMode getServerMode() {
		String value = ConfigurationFactory.getPlatformValue(GROUP, "ServerMode", "db");
		try {
			return ServerMode.valueOf(value.toUpperCase());
		} catch (IllegalArgumentException e) {
			return ServerMode.DB;
		}
	}

	public static String getDefaultAppName() {
		return ConfigurationFactory.getPlatformValue(GROUP, "DefaultAppName", ApplicationContext.getInstance().getAppName());
	}

	public static String getServerIp() {
		return ConfigurationFactory.getPlatformValue(GROUP, "ServerIp", "127.0.0.1");
	}

	public static int getServerPort() {
		String value = ConfigurationFactory.getPlatformValue(GROUP, "ServerPort", "6200");
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 6200;
		}
	}

	public static String getServerAppName() {
		return ConfigurationFactory.getPlatformValue(GROUP, "ServerAppName", ApplicationContext.getInstance().getAppName());
	}
}
