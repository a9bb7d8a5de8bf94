/* Stand-in for the platform's configuration shortcut: one value of the user configuration. */
package com.allavan.foundation.eoscommon;

import com.allavan.common.config.ConfigurationFactory;
import com.allavan.infra.config.Configuration;

public class ConfigurationUtil {

	private ConfigurationUtil() {
	}

	/** The value, or null when there is no user configuration or no such key. */
	public static String getUserConfigSingleValue(String module, String group, String key) {
		Configuration config = ConfigurationFactory.getUserConfiguration();
		return config == null ? null : config.getConfigValue(module, group, key);
	}
}
