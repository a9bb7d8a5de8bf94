/* Stand-in for the platform's server type registry: one description built from the settings (Server/ServerType, EjbSupported). */
package com.allavan.internal.system;

import com.allavan.common.config.ConfigurationFactory;

public class ServerTypeAwareManager {

	private static ConfiguredServerTypeAware current;

	private ServerTypeAwareManager() {
	}

	/** Built on first use and then kept, so changes made at start-up last. */
	public static synchronized IServerTypeAware getCurrentServerTypeAware() {
		if (current == null) {
			String type = ConfigurationFactory.getPlatformValue("Server", "ServerType", "jetty");
			boolean ejb = Boolean.parseBoolean(ConfigurationFactory.getPlatformValue("Server", "EjbSupported", "false"));
			current = new ConfiguredServerTypeAware(type, ejb);
		}
		return current;
	}

	/** Forgets the description so the next call reads the settings again. */
	public static synchronized void reset() {
		current = null;
	}

	static class ConfiguredServerTypeAware extends AbstractServerTypeAware {

		ConfiguredServerTypeAware(String serverType, boolean ejbSupported) {
			super(serverType, ejbSupported, ejbSupported, ejbSupported);
		}
	}
}
