/*
 * Exposes service registration operations by forwarding each call to the ServiceRegistry
 * singleton, and reports which data source the service cache uses. getDatasource picks a name, and
 * validateDatasource checks that name against the names DataSourceHelper lists.
 */
package com.allavan.access.client.mbean;

import com.allavan.access.client.exception.ServiceNotFoundException;
import com.allavan.common.connection.DataSourceHelper;
import com.peldelia.access.client.impl.uddi.ServiceCacheLoader;
import com.peldelia.ext.access.client.ServiceRegistry;
import com.peldelia.ext.common.connection.datasource.DataSourceCache;

import java.util.List;

import javax.sql.DataSource;

public class ServiceRegister implements ServiceRegisterMBean {


	@Override
	public void registerService(ServiceEndpoint service) throws Throwable {
		ServiceRegistry.getInstance().registerService(service);
	}

	@Override
	public void updateService(ServiceEndpoint service) throws Throwable {
		ServiceRegistry.getInstance().updateService(service);
	}

	@Override
	public ServiceEndpoint getServiceContext(String serviceName, String type) throws ServiceNotFoundException {
		return ServiceRegistry.getInstance().getServiceContext(serviceName, type);
	}

	@Override
	public void unRegisterService(String serviceName) throws Throwable {
		ServiceRegistry.getInstance().unRegisterService(serviceName);
	}

	@Override
	public List<ServiceEndpoint> getAllRegisterService() throws Throwable {
		return ServiceRegistry.getInstance().getAllRegisterService();
	}

	/**
	 * Deprecated in the interface; makes the same registry call as getAllRegisterService.
	 */
	@Override
	public List<ServiceEndpoint> getCurrentAppRegisterService() throws Throwable {
		return ServiceRegistry.getInstance().getAllRegisterService();
	}

	@Override
	public ServiceEndpoint getRegisterService(String globalId) throws Throwable {
		return ServiceRegistry.getInstance().getRegisterService(globalId);
	}

	@Override
	public String getDatasource() {
		// If the cache has a data source under the service cache name, that name is returned;
		// otherwise the literal "default" is returned.
		DataSource ds = DataSourceCache.getDataSource(ServiceCacheLoader.SERVICE_CACHE_DSNAME);
		if (ds != null) {
			return ServiceCacheLoader.SERVICE_CACHE_DSNAME;
		}
		return "default";
	}

	@Override
	public boolean validateDatasource() {
		// Compares each listed name with getDatasource(), which is evaluated again on every pass.
		// Example: with no cached service data source, the result is true only if "default" is
		// listed.
		String[] dsNames = DataSourceHelper.dataSourceNames();
		for (String dsName : dsNames) {
			if (dsName.equals(this.getDatasource())) {
				return true;
			}
		}
		return false;
	}
}
