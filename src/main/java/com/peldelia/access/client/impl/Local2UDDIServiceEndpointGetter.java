/*
 * Resolves a name locally first and falls back to the remote registry only on
 * ServiceNotFoundException. Any other exception from the local lookup passes straight through.
 */
package com.peldelia.access.client.impl;

import com.allavan.access.client.exception.ServiceNotFoundException;
import com.allavan.access.client.mbean.ServiceEndpoint;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.runtime.resource.RuntimeHelper;

public class Local2UDDIServiceEndpointGetter extends
		AbstractServiceEndpointGetter {
	private static final Logger logger = TraceLoggerFactory.getLogger(Local2UDDIServiceEndpointGetter.class);
	
	@Override
	public ServiceEndpoint getServiceEndpoint(String componentName, String type)
			throws ServiceNotFoundException {
		
		ServiceEndpoint serviceDest = null;
		try{
			serviceDest = createLocalServiceEndpoint(componentName, type);
		}
		catch(ServiceNotFoundException e){
			logger.warn("current application pattern is local-->uddi");
			String comp = "service ";
			if(type != null && "biz".equals(type)) {
				comp = "component ";
			}
			logger.warn("can not find the " + comp + "'"+ componentName+"' in local,so find the "+ comp +"in uddi",e);
			// The name is qualified with the default app name: with default app "app", "a.b"
			// becomes "app$a.b". A ServiceNotFoundException thrown here reaches the caller.
			serviceDest = createRemoteServiceEndpoint(RuntimeHelper.getDefaultAppName() + "$" + componentName, type);
		}
		
		return serviceDest;
	}
}
