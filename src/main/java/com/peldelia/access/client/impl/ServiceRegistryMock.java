/*
 * Answers service lookups from a fixed table of three names, each call building a new
 * ServiceEndpoint, while register, update and unregister change nothing. Both getServiceContext
 * overloads match the same names and return equal endpoints, so callers get the same answer
 * whichever one they use. Two names take the "app$component" shape that the UDDI getters build,
 * and "uniqueId3" is matched exactly as given.
 */
package com.peldelia.access.client.impl;

import com.allavan.access.client.exception.ServiceNotFoundException;
import com.allavan.access.client.mbean.ServiceEndpoint;
import com.peldelia.ext.access.client.ServiceRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceRegistryMock extends ServiceRegistry{

	private Map<String,ServiceEndpoint>services=new HashMap<String,ServiceEndpoint>();
	
	public void registerService(ServiceEndpoint service) throws Throwable {
		
	}

	public void updateService(ServiceEndpoint service) throws Throwable {
		
	}

	/**
	 * Matching is exact and case-sensitive. A null name throws NullPointerException from equals,
	 * and any unknown name returns null rather than throwing ServiceNotFoundException.
	 */
	public ServiceEndpoint getServiceContext(String serviceName)
			throws ServiceNotFoundException {
		if(serviceName.equals("eoc-demo$HelloServiceComponent")){
			ServiceEndpoint service=new ServiceEndpoint();
			service.setGlobalId("globalId1");
			service.setHost("localhost");
			service.setContext("context");
			service.setServiceName("HelloServiceComponent");
			return service;
		}else if(serviceName.equals("eoc-demo2$HelloServiceComponent")){
			ServiceEndpoint service2=new ServiceEndpoint();
			service2.setGlobalId("globalId2");
			service2.setHost("remoteHost");
			service2.setContext("context");
			service2.setServiceName("HelloServiceComponent");
			return service2;
		}else if(serviceName.equals("uniqueId3")){
			ServiceEndpoint service2=new ServiceEndpoint();
			service2.setGlobalId("uniqueId3");
			service2.setHost("localhost");
			service2.setPort("8080");
			service2.setProtrol("http");
			service2.setContext("eoc-demo");
			service2.setServiceName("HelloServiceComponent");
			return service2;
		}
		return  null;
	}

	/**
	 * invoke_type is never read, so the result depends on serviceName alone.
	 */
	public ServiceEndpoint getServiceContext(String serviceName, String invoke_type)throws ServiceNotFoundException {
		if(serviceName.equals("eoc-demo$HelloServiceComponent")){
			ServiceEndpoint service=new ServiceEndpoint();
			service.setGlobalId("globalId1");
			service.setHost("localhost");
			service.setContext("context");
			service.setServiceName("HelloServiceComponent");
			return service;
		}else if(serviceName.equals("eoc-demo2$HelloServiceComponent")){
			ServiceEndpoint service2=new ServiceEndpoint();
			service2.setGlobalId("globalId2");
			service2.setHost("remoteHost");
			service2.setContext("context");
			service2.setServiceName("HelloServiceComponent");
			return service2;
		}else if(serviceName.equals("uniqueId3")){
			ServiceEndpoint service2=new ServiceEndpoint();
			service2.setGlobalId("uniqueId3");
			service2.setHost("localhost");
			service2.setPort("8080");
			service2.setProtrol("http");
			service2.setContext("eoc-demo");
			service2.setServiceName("HelloServiceComponent");
			return service2;
		}
		return  null;
	}

	@Override
	public void unRegisterService(String serviceName) throws Throwable {
		
	}

	/**
	 * Returns null rather than an empty list, so callers must check for null before iterating.
	 */
	@Override
	public List<ServiceEndpoint> getAllRegisterService() throws Throwable {
		return null;
	}



}
