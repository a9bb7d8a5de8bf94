/*
 * Resolves an endpoint by first asking the registry under "defaultApp$component". Only when that
 * throws ServiceNotFoundException does it look the bare component name up locally. Both lookups
 * are helpers inherited from AbstractServiceEndpointGetter.
 */
package com.peldelia.access.client.impl;

import com.allavan.access.client.exception.ServiceNotFoundException;
import com.allavan.access.client.mbean.ServiceEndpoint;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.runtime.resource.RuntimeHelper;

public class UDDI2LocalServiceEndpointGetter extends AbstractServiceEndpointGetter {
	private static final Logger logger = TraceLoggerFactory.getLogger(UDDI2LocalServiceEndpointGetter.class);
	public UDDI2LocalServiceEndpointGetter() {
	
	}
	
	public ServiceEndpoint getServiceEndpoint(String componentName, String type) throws ServiceNotFoundException {
		ServiceEndpoint serviceDest = null;
		try {//如果在注册中心中没有找到service节点，就到本地找
			// Only ServiceNotFoundException triggers the local fallback; any other exception
			// passes straight to the caller.
			serviceDest = createRemoteServiceEndpoint(RuntimeHelper.getDefaultAppName()+"$"+componentName, type);
		}catch(ServiceNotFoundException e){
			logger.info("current application parttern is uddi-->local");
			String comp="service ";
			// The type "biz" only changes the log wording to "component"; any other type, or null,
			// logs "service".
			if(type!=null&&("biz".equals(type))){
				comp="component ";
			}
			logger.info("can not find the "+comp+"'"+componentName+"' in uddi,so find the "+comp+"in local");
			//UDDI没有找到，再去本地查找
			serviceDest = createLocalServiceEndpoint(componentName, type);
		}
		return serviceDest;
	}
}
