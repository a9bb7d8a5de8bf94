package com.peldelia.ext.access.client;

import com.allavan.access.client.exception.ServiceNotFoundException;
import com.allavan.access.client.mbean.ServiceEndpoint;
import com.allavan.system.utility.StringUtil;
import com.peldelia.access.client.impl.uddi.ServiceCacheForWebLoader;
import com.peldelia.access.client.impl.uddi.ServiceCacheLoader;
import com.peldelia.ext.runtime.resource.RuntimeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The service registry. Endpoints are kept by a ServiceCacheLoader under the key
 * "appName$serviceName$type" (a blank type is "service"): in the database in the default server
 * mode, and through the registry server's ServiceRegisterMBean in WEB server mode. The mode is
 * read on each call.
 */
public class ServiceRegistry {

	private static final ServiceRegistry INSTANCE = new ServiceRegistry();

	public static ServiceRegistry getInstance() {
		return INSTANCE;
	}

	protected ServiceRegistry() {
	}

	private static boolean webMode() {
		return RuntimeHelper.ServerMode.WEB.equals(RuntimeHelper.getServerMode());
	}

	private static ServiceCacheLoader loader() {
		return webMode() ? new ServiceCacheForWebLoader() : new ServiceCacheLoader();
	}

	/** Adds an endpoint (a service may have several; the highest order, compared as text, is found first). */
	public void registerService(ServiceEndpoint service) throws Throwable {
		loader().put(prepare(service), service);
	}

	/** Saves the endpoint by its globalId; without one, it replaces the endpoint found for its key. */
	public void updateService(ServiceEndpoint service) throws Throwable {
		String key = prepare(service);
		if (service.getGlobalId() == null) {
			ServiceEndpoint old = find(key);
			if (old != null) {
				service.setGlobalId(old.getGlobalId());
			}
		}
		loader().put(key, service);
	}

	/**
	 * The endpoint of serviceName ("appName$serviceName") and type; a ServiceNotFoundException
	 * when there is none or the name has no application part.
	 */
	public ServiceEndpoint getServiceContext(String serviceName, String type) throws ServiceNotFoundException {
		if (serviceName == null || StringUtil.tokenizeToStringArray(serviceName, "$").length != 2) {
			throw new ServiceNotFoundException("Service '" + serviceName + "' is not found: the name must be appName$serviceName");
		}
		String key = key(serviceName, type);
		ServiceEndpoint endpoint = find(key);
		if (endpoint == null) {
			throw new ServiceNotFoundException("Service '" + serviceName + "' of type '" + key.substring(key.lastIndexOf('$') + 1) + "' is not found");
		}
		return endpoint;
	}

	/** Removes every endpoint of serviceName: "appName$serviceName$type", or "appName$serviceName" for type "service". */
	public void unRegisterService(String serviceName) throws Throwable {
		String[] parts = StringUtil.tokenizeToStringArray(serviceName, "$");
		if (parts.length < 2 || parts.length > 3) {
			throw new IllegalArgumentException("the name must be appName$serviceName[$type]: " + serviceName);
		}
		String key = key(parts[0] + "$" + parts[1], parts.length == 3 ? parts[2] : null);
		ServiceCacheLoader loader = loader();
		if (webMode()) {
			// the registry server removes them all
			loader.remove(key);
		} else {
			while (loader.remove(key) != null) {
				// one endpoint per call
			}
		}
	}

	/** All endpoints, by ascending order; empty when there are none. */
	public List<ServiceEndpoint> getAllRegisterService() throws Throwable {
		List<ServiceEndpoint> all = ServiceCacheLoader.loadAll();
		return all == null ? new ArrayList<ServiceEndpoint>() : all;
	}

	/** The endpoint with that globalId, or null. */
	public ServiceEndpoint getRegisterService(String globalId) throws Throwable {
		return ServiceCacheLoader.loadByGlobalId(globalId);
	}

	// the database answers a key; the WEB loader only hands out all endpoints at once
	private static ServiceEndpoint find(String key) {
		ServiceCacheLoader loader = loader();
		if (webMode()) {
			Map<?, ?> all = loader.preLoad();
			return all == null ? null : (ServiceEndpoint) all.get(key);
		}
		return (ServiceEndpoint) loader.get(key);
	}

	// checks the endpoint, stores a blank type as "service" (the database is asked by type)
	private static String prepare(ServiceEndpoint s) {
		if (s.getAppName() == null || s.getServiceName() == null) {
			throw new IllegalArgumentException("an endpoint needs appName and serviceName: " + s);
		}
		String key = key(s.getAppName() + "$" + s.getServiceName(), s.getType());
		s.setType(key.substring(key.lastIndexOf('$') + 1));
		return key;
	}

	private static String key(String appAndService, String type) {
		return appAndService + "$" + (type == null || type.trim().length() == 0 ? "service" : type);
	}
}
