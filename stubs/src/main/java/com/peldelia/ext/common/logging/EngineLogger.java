/* Stand-in for the platform's engine log: typed records to java.util.logging when Platform/Server/EngineLog is true. */
package com.peldelia.ext.common.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.allavan.common.config.ConfigurationFactory;

public class EngineLogger {

	private final Logger delegate;

	public EngineLogger(String name) {
		this.delegate = Logger.getLogger("engine." + name);
	}

	/** Setting Platform/Server/EngineLog, false when absent. */
	public boolean isEngineEnabled() {
		return Boolean.parseBoolean(ConfigurationFactory.getPlatformValue("Server", "EngineLog", "false"));
	}

	public void log(String type, String message) {
		if (isEngineEnabled()) {
			delegate.log(Level.INFO, "[" + type + "] " + message);
		}
	}

	public void log(String type, Throwable t) {
		if (isEngineEnabled()) {
			delegate.log(Level.WARNING, "[" + type + "] " + t, t);
		}
	}
}
