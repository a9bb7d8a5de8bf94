/*
 * A loader that always goes to the local server's ServiceRegisterMBean over JMX, whatever the
 * server mode, to register, unregister and list service endpoints. Each operation builds a fresh
 * proxy and calls one MBean method. It logs any failure of that call and rethrows it as an
 * EOSRuntimeException.
 */
package com.peldelia.access.client.impl.uddi;

import com.allavan.access.client.mbean.ServiceEndpoint;
import com.allavan.access.client.mbean.ServiceRegisterMBean;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.exception.EOSRuntimeException;
import com.allavan.system.logging.Logger;
import com.allavan.system.management.MBeanServerAccessor;
import com.allavan.system.management.MBeanServerFactory;
import com.allavan.system.management.ObjectNameFactory;
import com.peldelia.ext.runtime.resource.RuntimeHelper;
import com.peldelia.ext.system.management.JmxServiceUrlHelper;

import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;

public class ServiceCacheForWebLoader extends ServiceCacheLoader {

	private static final Logger logger = TraceLoggerFactory .getLogger(ServiceCacheForWebLoader.class);
	
	public Object get(Object key) {
		// Single lookups are not answered here, so get returns null for every key.
		return null;
	}

	public Map<String, ServiceEndpoint> preLoad() {
		ServiceRegisterMBean proxy = createServiceRegisterProxy();
		try {
			// Keys in the returned map have the form appName$serviceName$type, as built by
			// convertToMap.
			return convertToMap(proxy.getAllRegisterService());
		} catch (Throwable e) {
			logger.error(e);
			throw new EOSRuntimeException(e);
		}
	}
	
	public void put(Object key, Object value) {
		// The key is ignored; the cast sits outside the try, so a value that is not a
		// ServiceEndpoint fails with an unwrapped ClassCastException.
		final ServiceEndpoint service = (ServiceEndpoint)value;
		ServiceRegisterMBean proxy = createServiceRegisterProxy();
		try {
			proxy.registerService(service);
		} catch (Throwable e) {
			logger.error(e);
			throw new EOSRuntimeException(e);
		}
	}

	public Object remove(Object key) {
		ServiceRegisterMBean proxy = createServiceRegisterProxy();
		try {
			proxy.unRegisterService((String) key);
			// Returns the key it was given, not anything reported by the MBean.
			return key;
		} catch (Throwable e) {
			logger.error(e);
			throw new EOSRuntimeException(e);
		}
		
	}
	
	/**
	 * Builds the proxy for this server's own IP and port with the current JMX protocol and this
	 * class's loader; the MBean name comes from the domain "management", the server application
	 * name and "ServiceRegisterMBean".
	 */
	private static ServiceRegisterMBean createServiceRegisterProxy() {
        //TODO: 目前不需要支持自定义协议、自定义主机地址、自定义端口、ClassLoader、其他Environment
        MBeanServerConnection mbs = MBeanServerFactory.getMBeanServer(
        		JmxServiceUrlHelper.buildServiceUrl(MBeanServerFactory.getCurrentJmxProtocol(), RuntimeHelper.getServerIp(), new Integer(RuntimeHelper.getServerPort()), null),
                null,
                null,
                ServiceCacheForWebLoader.class.getClassLoader(),
                null);
        
        ServiceRegisterMBean proxy = (ServiceRegisterMBean)MBeanServerAccessor.newProxyInstance(
        		mbs, 
        		ObjectNameFactory.buildObjectName("management", RuntimeHelper.getServerAppName(), "ServiceRegisterMBean"),
        		ServiceRegisterMBean.class);
        return proxy;
	}
	
	/**
	 * Static, so it hides rather than overrides the parent's loadAll: calls made through this
	 * class use JMX in every mode.
	 */
	public static List<ServiceEndpoint> loadAll() {
		ServiceRegisterMBean proxy = createServiceRegisterProxy();
		try {
			return proxy.getAllRegisterService();
		} catch (Throwable e) {
			logger.error(e);
			throw new EOSRuntimeException(e);
		}
	}
	
	public static ServiceEndpoint loadByGlobalId(String globalId){
		ServiceRegisterMBean proxy = createServiceRegisterProxy();
		try {
			return proxy.getRegisterService(globalId);
		} catch (Throwable e) {
			logger.error(e);
			throw new EOSRuntimeException(e);
		}
	}

}
