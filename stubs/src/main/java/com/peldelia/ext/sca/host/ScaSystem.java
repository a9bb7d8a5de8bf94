/* Stand-in for the platform's service host: hands out the service objects the application registers. */
package com.peldelia.ext.sca.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScaSystem {

	private static final ScaSystem instance = new ScaSystem();

	private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

	public static ScaSystem getInstance() {
		return instance;
	}

	public void registerService(String name, Object service) {
		services.put(name, service);
	}

	/** The service registered under name; an unknown name fails with "service not found". */
	public Object getService(String name) {
		Object service = name == null ? null : services.get(name);
		if (service == null) {
			throw new IllegalStateException("service not found: " + name);
		}
		return service;
	}
}
