/* Stand-in for the platform's system cache: the server work directory (Platform/Server/WorkDir, relative to user.dir). */
package com.peldelia.ext.system.embedded;

import java.io.File;

import com.allavan.common.config.ConfigurationFactory;

public class EmbeddedSystemCache {

	private static final EmbeddedSystemCache INSTANCE = new EmbeddedSystemCache();

	private EmbeddedSystemCache() {
	}

	public static EmbeddedSystemCache getInstance() {
		return INSTANCE;
	}

	/** The absolute path of the work directory. */
	public String getServerWorkDir() {
		String dir = ConfigurationFactory.getPlatformValue("Server", "WorkDir", "work");
		File file = new File(dir);
		if (!file.isAbsolute()) {
			file = new File(System.getProperty("user.dir"), dir);
		}
		return file.toPath().toAbsolutePath().normalize().toString();
	}
}
