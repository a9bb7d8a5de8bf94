/* Stand-in for the platform's configuration factory: reads <config dir>/user-config.xml on every call. */
package com.allavan.common.config;

import java.io.File;

import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;

public class ConfigurationFactory {

	public static final String USER_CONFIG_FILE = "user-config.xml";

	public static final String PLATFORM_MODULE = "Platform";

	private static final Logger logger = TraceLoggerFactory.getLogger(ConfigurationFactory.class);

	private ConfigurationFactory() {
	}

	/** The user configuration, parsed afresh; null without a config path, a file or a readable file. */
	public static Configuration getUserConfiguration() {
		File file = getUserConfigFile();
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			return Configuration.load(file);
		} catch (RuntimeException e) {
			logger.warn("cannot read " + file, e);
			return null;
		}
	}

	/** The same file: this machine's user configuration. */
	public static Configuration getUserLocalConfiguration() {
		return getUserConfiguration();
	}

	/** <config dir>/user-config.xml, or null when no config path is set. */
	public static File getUserConfigFile() {
		String dir = ApplicationContext.getInstance().getApplicationConfigPath();
		return dir == null ? null : new File(dir, USER_CONFIG_FILE);
	}

	/** A value of module "Platform"; defaultValue when the file, the key or a non-blank value is missing. */
	public static String getPlatformValue(String group, String key, String defaultValue) {
		Configuration config = getUserConfiguration();
		String value = config == null ? null : config.getConfigValue(PLATFORM_MODULE, group, key);
		return (value == null || value.trim().length() == 0) ? defaultValue : value.trim();
	}
}
