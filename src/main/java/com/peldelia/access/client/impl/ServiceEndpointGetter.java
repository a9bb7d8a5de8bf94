/*
 * Contract for resolving a name and invocation type to a ServiceEndpoint, failing with
 * ServiceNotFoundException.
 */
package com.peldelia.access.client.impl;

import com.allavan.access.client.exception.ServiceNotFoundException;
import com.allavan.access.client.mbean.ServiceEndpoint;

public interface ServiceEndpointGetter {

	ServiceEndpoint getServiceEndpoint(String componentName,final String type )throws ServiceNotFoundException;
	
	
}
