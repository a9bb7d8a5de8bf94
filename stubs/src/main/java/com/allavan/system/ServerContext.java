/* Stand-in for the platform's server context: this machine's address and admin port from the settings (Platform/Server). */
package com.allavan.system;

import com.allavan.common.config.ConfigurationFactory;

public class ServerContext {

	private static final ServerContext INSTANCE = new ServerContext();

	private ServerContext() {
	}

	public static ServerContext getInstance() {
		return INSTANCE;
	}

	public String getLocalIP() {
		return ConfigurationFactory.getPlatformValue("Server", "LocalIP", "127.0.0.1");
	}

	public int getAdminPort() {
		String value = ConfigurationFactory.getPlatformValue("Server", "AdminPort", "6200");
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 6200;
		}
	}
}
