/*
 * Declares the operations ServiceRegister implements: looking up and validating the data source,
 * plus registering, updating, removing and querying service endpoints.
 */
package com.allavan.access.client.mbean;

import com.allavan.access.client.exception.ServiceNotFoundException;

import java.util.List;

public interface ServiceRegisterMBean {

	boolean validateDatasource();
	String getDatasource();
	void registerService(ServiceEndpoint service) throws Throwable;

	void updateService(ServiceEndpoint service) throws Throwable;

	/**
	 * Declares ServiceNotFoundException rather than Throwable, unlike the other registry calls.
	 */
	public ServiceEndpoint getServiceContext(String serviceName,
			String serviceType) throws ServiceNotFoundException;

	void unRegisterService(String serviceName) throws Throwable;

	List<ServiceEndpoint> getAllRegisterService() throws Throwable;

	@Deprecated
	List<ServiceEndpoint> getCurrentAppRegisterService() throws Throwable ;

	ServiceEndpoint getRegisterService(String globalId) throws Throwable;
}
