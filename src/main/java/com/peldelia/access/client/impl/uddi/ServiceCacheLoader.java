/*
 * Loads, stores and removes service endpoint records for a cache, keyed as
 * appName$serviceName$type. get, put, remove, preLoad, loadAll and loadByGlobalId first check the
 * server mode. In WEB mode they call the local server's ServiceRegisterMBean over JMX. Otherwise
 * they run a DAS query or update against the UddiServiceDS data source through call, which opens a
 * connection and session, runs a Callback and closes both. The static convert and convertToMap
 * helpers turn DAS rows into ServiceEndpoint objects and lists into keyed maps; the web-only
 * subclass reuses convertToMap.
 */
package com.peldelia.access.client.impl.uddi;

import com.allavan.access.client.mbean.ServiceEndpoint;
import com.allavan.access.client.mbean.ServiceRegisterMBean;
import com.allavan.common.cache.ICache;
import com.allavan.common.cache.ICacheLoader;
import com.allavan.common.connection.ConnectionHelper;
import com.allavan.das.entity.DASManager;
import com.allavan.das.entity.ExpressionHelper;
import com.allavan.das.entity.IDASCriteria;
import com.allavan.das.entity.IDASSession;
import com.allavan.das.entity.SequenceGenerator;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.exception.EOSRuntimeException;
import com.allavan.system.logging.Logger;
import com.allavan.system.management.MBeanServerAccessor;
import com.allavan.system.management.MBeanServerFactory;
import com.allavan.system.management.ObjectNameFactory;
import com.allavan.system.utility.StringUtil;
import com.peldelia.ext.data.sdo.DataUtil;
import com.peldelia.ext.data.sdo.helper.ExtendedTypeHelper;
import com.peldelia.ext.runtime.resource.RuntimeHelper;
import com.peldelia.ext.system.management.JmxServiceUrlHelper;

import commonj.sdo.DataObject;
import commonj.sdo.Type;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;

public class ServiceCacheLoader implements ICacheLoader {
	
	/**
	 * Data source name used for every DAS connection opened by call.
	 */
	public static final String SERVICE_CACHE_DSNAME = "UddiServiceDS";

	private static final Logger logger = TraceLoggerFactory .getLogger(ServiceCacheLoader.class);
	
	/**
	 * The cache reference is not kept; nothing here calls back into the cache.
	 */
	public void setCache(ICache cache) {}
	
	public Object get(Object key) {
		// web mode use mbean, no need to do following.
		if(RuntimeHelper.ServerMode.WEB.equals(RuntimeHelper.getServerMode()))return null;
		
		
		// A non-String key fails here with a ClassCastException.
		String serviceName = (String)key;
		// A key without "$" is logged and answered with null rather than an error.
		if(serviceName.contains("$") == false){
			logger.error("please add the application name to the service name[{0}]", new Object[]{serviceName});
			return null;
		}
		// Example: "crm$Order$service" splits into appName "crm", service "Order" and type
		// "service"; any other count of parts, such as "crm$Order", throws.
		String[] services = StringUtil.tokenizeToStringArray(serviceName, "$");
		if(services.length != 3){
			throw new RuntimeException("the input parameter format must be 'appName$serviceName$type'");
		}
		final String appName = services[0];
		final String realServiceName = services[1];
		final String type = services[2];
		return call(new Callback(){
			public Object execute(IDASSession session) {
				// Rows matching all three fields are sorted descending by order, and only the
				// first row is returned.
				IDASCriteria c = DASManager.createCriteria("com.allavan.system.accessClient.ServiceEndpoint").add(ExpressionHelper.eq("serviceName", realServiceName)).add(ExpressionHelper.eq("appName", appName)).add(ExpressionHelper.eq("type", type)).
				desc("order");
				List<DataObject> datas = session.query(c);
				session.close();
				if(datas == null || datas.size() == 0)return null;
				return ServiceCacheLoader.convert(datas.get(0));
			}
		});
	}
	
	public void put(Object key, Object value) {
		if (RuntimeHelper.ServerMode.WEB.equals(RuntimeHelper.getServerMode())) {
			final ServiceEndpoint service = (ServiceEndpoint) value;
			ServiceRegisterMBean proxy = createServiceRegisterProxy();
			try {
				proxy.registerService(service);
			} catch (Throwable e) {
				logger.error(e);
				throw new EOSRuntimeException(e);
			}
		} else {
			final ServiceEndpoint service = (ServiceEndpoint) value;
			// A new endpoint gets its globalId from the "globalId" sequence, while an existing id
			// is kept; the key argument is ignored in both modes.
			if (service.getGlobalId() == null) {
				service.setGlobalId(new Long(SequenceGenerator
						.getNextSequence("globalId")).toString());
			}
			Type type = ExtendedTypeHelper.eINSTANCE
					.getType("com.allavan.system.accessClient.ServiceEndpoint");
			// Converted before the callback, so the session only has to persist a ready
			// DataObject.
			final DataObject data = DataUtil.toDataObject(service, type);
			call(new Callback() {
				public Object execute(IDASSession session) {
					session.saveEntity(data);
					return null;
				}
			});
		}
	}

	public Object remove(Object key) {
		// web mode use mbean, no need to do following.
		if (RuntimeHelper.ServerMode.WEB.equals(RuntimeHelper.getServerMode())) {
			ServiceRegisterMBean proxy = createServiceRegisterProxy();
			try {
				// The key goes to the MBean unchanged and is returned as given.
				proxy.unRegisterService((String) key);
				return key;
			} catch (Throwable e) {
				logger.error(e);
				throw new EOSRuntimeException(e);
			}
		} else {
			// service object
			ServiceEndpoint service = (ServiceEndpoint) get(key);
			if (service == null)
				return null;
			// The composite key is first resolved through get, and the row is then deleted by its
			// globalId, which is returned instead of the key.
			final String referenceId = service.getGlobalId();
			return call(new Callback() {
				public Object execute(IDASSession session) {
					IDASCriteria c = DASManager.createCriteria(
							"com.allavan.system.accessClient.ServiceEndpoint")
							.add(ExpressionHelper.eq("globalId", referenceId));
					session.deleteEntity(session.queryEntity(c));
					return referenceId;
				}
			});
		}
	}
	
	/**
	 * Work run inside call with an open session; whatever execute returns is what call returns.
	 */
	static interface Callback{
		public Object execute(IDASSession session);
	}
	
	/**
	 * Any Throwable from opening the connection, creating the session or running the callback is
	 * logged and rethrown as an EOSRuntimeException. The finally block closes the session before
	 * the connection, and an exception there is rethrown too, replacing any value or exception
	 * from the try.
	 */
	public static Object call(Callback callback){
		IDASSession session = null;
		Connection conn = null;
		try {
			conn = ConnectionHelper.getConnection(SERVICE_CACHE_DSNAME);
			session = DASManager.createDasSession(conn);
			return callback.execute(session);
		} catch (Throwable e) {
			logger.error(e);
			throw new EOSRuntimeException(e);
		} finally{
			try {
				if(session != null)session.close();
			} catch (Exception e) {
				logger.error(e);
				throw new EOSRuntimeException(e);
			}
			try {
				if(conn != null)conn.close();
				
			} catch (Exception e) {
				logger.error(e);
				throw new EOSRuntimeException(e);
			}
		}
		
	}

	public Map preLoad() {
		// web mode use mbean
		if (RuntimeHelper.ServerMode.WEB.equals(RuntimeHelper.getServerMode())) {
			ServiceRegisterMBean proxy = createServiceRegisterProxy();
			try {
				return convertToMap(proxy.getAllRegisterService());
			} catch (Throwable e) {
				logger.error(e);
				throw new EOSRuntimeException(e);
			}
		} else {
			return (Map)call(new Callback(){
				public Object execute(IDASSession session) {
					// All rows, sorted descending by order; when convertToMap meets two rows with
					// the same key, the later one in this order replaces the earlier.
					IDASCriteria c = DASManager.createCriteria("com.allavan.system.accessClient.ServiceEndpoint").desc("order");
					List<DataObject> list = session.query(c);
					session.close();
					return convertToMap(convert(list));
				}
			});
		}
	}
	
	public static ServiceEndpoint convert(DataObject dataObj){
		// Copies each property by name into a new ServiceEndpoint; a null row gives null.
		if(dataObj == null)return null;
		ServiceEndpoint service = new ServiceEndpoint();
		service.setGlobalId(dataObj.getString("globalId"));
		service.setHost(dataObj.getString("host"));
		service.setPort(dataObj.getString("port"));
		service.setServiceName(dataObj.getString("serviceName"));
		service.setProtrol(dataObj.getString("protrol"));
		service.setContext(dataObj.getString("context"));
		service.setType(dataObj.getString("type"));
		service.setOrder(dataObj.getString("order"));
		service.setAppName(dataObj.getString("appName"));
		service.setExtension1(dataObj.getString("extension1"));
		service.setExtension2(dataObj.getString("extension2"));
		service.setExtension3(dataObj.getString("extension3"));
		service.setExtension4(dataObj.getString("extension4"));
		service.setExtension5(dataObj.getString("extension5"));
		service.setExtension6(dataObj.getString("extension6"));
		return service;
	}
	
	public static List<ServiceEndpoint> convert(List<DataObject> datas){
		// The input list must not be null; a null row in it yields a null entry.
		List<ServiceEndpoint> serviceDatas = new ArrayList<ServiceEndpoint>();
		Iterator<DataObject> it = datas.iterator();
		while(it.hasNext()){
			ServiceEndpoint service = convert(it.next());
			serviceDatas.add(service);
		}
		return serviceDatas;
	}
	
	public static Map<String, ServiceEndpoint> convertToMap(List<ServiceEndpoint> list){
		// A null list gives null, and an empty list gives an empty map.
		if(list == null)return null;
		Map<String, ServiceEndpoint>  data = new HashMap<String, ServiceEndpoint>();
		Iterator<ServiceEndpoint> it = list.iterator();
		while(it.hasNext()){
			ServiceEndpoint endpoint = it.next();
			// A missing or empty type defaults to "service", so an endpoint for app "crm", service
			// "Order" and null type gets the key "crm$Order$service"; a later endpoint with the
			// same key overwrites the earlier one.
			String type = (endpoint.getType() == null || endpoint.getType().equals("")) ? "service" : endpoint.getType();
			data.put(endpoint.getAppName()+"$"+endpoint.getServiceName()+ "$"+type, endpoint);
		}
		return data;
	}
	
	public static List<ServiceEndpoint> loadAll() {
		// web mode use mbean
		if (RuntimeHelper.ServerMode.WEB.equals(RuntimeHelper.getServerMode())) {
			ServiceRegisterMBean proxy = createServiceRegisterProxy();
			try {
				return proxy.getAllRegisterService();
			} catch (Throwable e) {
				logger.error(e);
				throw new EOSRuntimeException(e);
			}
		} else {
			return (List<ServiceEndpoint>) call(new Callback() {
				public Object execute(IDASSession session) {
					// Unlike preLoad, sorted ascending; no rows gives null rather than an empty
					// list.
					IDASCriteria c = DASManager.createCriteria("com.allavan.system.accessClient.ServiceEndpoint").asc("order");
					List<DataObject> list = session.query(c);
					session.close();
					if (list == null || list.size() == 0)
						return null;
					return ServiceCacheLoader.convert(list);
				}
			});
		}
	}
	
	public static List<ServiceEndpoint> loadByApp(final String appName) {
		// No server-mode check, so this queries the data source even in WEB mode.
		return (List<ServiceEndpoint>)call(new Callback(){
			public Object execute(IDASSession session) {
				IDASCriteria c = DASManager.createCriteria("com.allavan.system.accessClient.ServiceEndpoint").add(ExpressionHelper.eq("appName", appName)).asc("order");
				List<DataObject> list = session.query(c);
				session.close();
				if(list == null || list.size() == 0)return null;
				return ServiceCacheLoader.convert(list);
			}
		});
	}
	
	public static ServiceEndpoint loadByGlobalId(final String globalId){
		// web mode use mbean
		if (RuntimeHelper.ServerMode.WEB.equals(RuntimeHelper.getServerMode())) {
			ServiceRegisterMBean proxy = createServiceRegisterProxy();
			try {
				return proxy.getRegisterService(globalId);
			} catch (Throwable e) {
				logger.error(e);
				throw new EOSRuntimeException(e);
			}
		} else {
			return (ServiceEndpoint) call(new Callback() {
				public Object execute(IDASSession session) {
					IDASCriteria c = DASManager.createCriteria(
							"com.allavan.system.accessClient.ServiceEndpoint")
							.add(ExpressionHelper.eq("globalId", globalId));
					List<DataObject> list = session.query(c);
					session.close();
					if (list == null || list.size() == 0)
						return null;
					// If several rows share the globalId, only the first one returned is used; no
					// rows gives null.
					return ServiceCacheLoader.convert(list.get(0));
				}
			});
		}
	}
	
	/**
	 * Creates the proxy against this server's own IP and port using the current JMX protocol and
	 * this class's loader, naming the MBean from domain "management", the server application name
	 * and "ServiceRegisterMBean".
	 */
	private static ServiceRegisterMBean createServiceRegisterProxy() {
        //TODO: 目前不需要支持自定义协议、自定义主机地址、自定义端口、ClassLoader、其他Environment
        MBeanServerConnection mbs = MBeanServerFactory.getMBeanServer(
        		JmxServiceUrlHelper.buildServiceUrl(MBeanServerFactory.getCurrentJmxProtocol(), RuntimeHelper.getServerIp(), new Integer(RuntimeHelper.getServerPort()), null),
                null,
                null,
                ServiceCacheLoader.class.getClassLoader(),
                null);
        
        ServiceRegisterMBean proxy = (ServiceRegisterMBean)MBeanServerAccessor.newProxyInstance(
        		mbs, 
        		ObjectNameFactory.buildObjectName("management", RuntimeHelper.getServerAppName(), "ServiceRegisterMBean"),
        		ServiceRegisterMBean.class);
        return proxy;
	}

}
