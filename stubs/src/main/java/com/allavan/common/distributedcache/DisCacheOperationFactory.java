/* Stand-in for the platform's distributed cache factory: cache clients on the key-value server the settings name. */
package com.allavan.common.distributedcache;

import com.allavan.common.config.ConfigurationFactory;

public class DisCacheOperationFactory {

	/**
	 * A client whose keys are "<prefix>:<key>". Server from the settings, module "Platform",
	 * group "Redis": Host (127.0.0.1) and Port (6379).
	 */
	public static IDistributedCacheOperation createDisCacheOperation(String prefix) {
		String host = ConfigurationFactory.getPlatformValue("Redis", "Host", "127.0.0.1");
		String port = ConfigurationFactory.getPlatformValue("Redis", "Port", "6379");
		return new PooledCacheOperation(prefix, host.trim(), Integer.parseInt(port.trim()));
	}
}
