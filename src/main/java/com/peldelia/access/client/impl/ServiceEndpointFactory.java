/*
 * Chooses an endpoint getter from the locate mode and the shape of the name, creating a new getter
 * on each call.
 */
package com.peldelia.access.client.impl;

import com.allavan.access.client.exception.ServiceNotFoundException;
import com.allavan.access.client.mbean.ServiceEndpoint;
import com.peldelia.ext.runtime.resource.RuntimeHelper;

public class ServiceEndpointFactory {
	
	public ServiceEndpoint createEndpoint(RuntimeHelper.ServiceLocateMode model,String componentName, String type)throws ServiceNotFoundException{
		
		ServiceEndpoint endpoint=null;
		// A name containing "$" already names its app, and it goes straight to the remote getter;
		// a null name does too. Any mode other than UDDI or UDDI_LOCAL, null included, uses the
		// local-first getter.
		if(componentName!=null&&!componentName.contains("$")){
			if(RuntimeHelper.ServiceLocateMode.UDDI.equals(model)){
				endpoint=new UDDIServiceEndpointGetter().getServiceEndpoint(componentName, type);
				
			}else if(RuntimeHelper.ServiceLocateMode.UDDI_LOCAL.equals(model)){
				endpoint= new UDDI2LocalServiceEndpointGetter().getServiceEndpoint(componentName, type);
			}else {
				endpoint= new Local2UDDIServiceEndpointGetter().getServiceEndpoint(componentName, type);
			}
		}else{
			endpoint=new RemoteServiceEndpointGetter().getServiceEndpoint(componentName, type);
		}
		return endpoint;
	}

}
