/*
 * Resolves an endpoint only through the registry, qualifying the component as
 * "defaultApp$component" with no local fallback. A ServiceNotFoundException therefore reaches the
 * caller unchanged.
 */
package com.peldelia.access.client.impl;

import com.allavan.access.client.exception.ServiceNotFoundException;
import com.allavan.access.client.mbean.ServiceEndpoint;
import com.peldelia.ext.runtime.resource.RuntimeHelper;

public class UDDIServiceEndpointGetter extends AbstractServiceEndpointGetter {
	public UDDIServiceEndpointGetter() {
	
	}
	
	public ServiceEndpoint getServiceEndpoint(String componentName, String type) throws ServiceNotFoundException {
		return createRemoteServiceEndpoint(RuntimeHelper.getDefaultAppName()+"$"+componentName, type);
	}
			
}
