/* Stand-in for the platform's logger factory: one Logger per class name, over java.util.logging. */
package com.allavan.runtime.core;

import com.allavan.system.logging.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TraceLoggerFactory {

	private static final ConcurrentMap<String, Logger> LOGGERS = new ConcurrentHashMap<String, Logger>();

	private TraceLoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	public static Logger getLogger(String name) {
		Logger logger = LOGGERS.get(name);
		if (logger == null) {
			LOGGERS.putIfAbsent(name, new Logger(name));
			logger = LOGGERS.get(name);
		}
		return logger;
	}
}
