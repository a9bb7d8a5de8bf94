/*
 * Always resolves through the remote skeleton, passing the name unchanged, with no local lookup or
 * fallback.
 */
package com.peldelia.access.client.impl;

import com.allavan.access.client.exception.ServiceNotFoundException;
import com.allavan.access.client.mbean.ServiceEndpoint;

public class RemoteServiceEndpointGetter extends AbstractServiceEndpointGetter {
	
	@Override
	public ServiceEndpoint getServiceEndpoint(String componentName, String type)
			throws ServiceNotFoundException {
		return createRemoteServiceEndpoint(componentName, type);
	}

}
