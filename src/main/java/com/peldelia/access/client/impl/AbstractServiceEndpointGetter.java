/*
 * Base for getters that turn a component or service name into a ServiceEndpoint. The local path
 * first checks that the name resolves: as a logic component for type "biz", otherwise as an SCA
 * service. It turns not-found failures into ServiceNotFoundException so subclasses can catch them
 * and fall back. The remote path asks DefaultServiceSkeleton for the endpoint and rethrows a
 * not-found fault it reports.
 */
package com.peldelia.access.client.impl;

import com.allavan.access.client.InvokeRequest;
import com.allavan.access.client.InvokeResponse;
import com.allavan.access.client.exception.ServiceNotFoundException;
import com.allavan.access.client.mbean.ServiceEndpoint;
import com.allavan.engine.component.ILogicComponent;
import com.allavan.engine.component.exception.LogicComponentException;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.access.client.impl.skeleton.DefaultServiceSkeleton;
import com.peldelia.ext.common.l7e.exception.EOSImprimaturRuntimeException;
import com.peldelia.ext.engine.component.ExceptionConstant;
import com.peldelia.ext.engine.component.LogicComponentFactory;
import com.peldelia.ext.sca.host.ScaSystem;

public abstract class AbstractServiceEndpointGetter implements ServiceEndpointGetter {

	private static final Logger logger = TraceLoggerFactory.getLogger(AbstractServiceEndpointGetter.class);
	
	/**
	 * The returned endpoint has only its name and type set.
	 */
	protected ServiceEndpoint createLocalServiceEndpoint(String componentName, String type) throws ServiceNotFoundException{
		
		if(logger.isDebugEnabled()){
			logger.debug("local service call");
		}
		
		// Only "biz" goes through LogicComponentFactory; any other type, null included, is looked
		// up as an SCA service.
		if("biz".equals(type)){
			ILogicComponent comp = null;
			try {
				comp = LogicComponentFactory.create(componentName);
				if (comp == null) {
					throw new ServiceNotFoundException("component '" + componentName + "' is not found");
				}
			} catch (LogicComponentException e) {
				// Any other LogicComponentException code is swallowed, and an endpoint is still
				// built.
				if(ExceptionConstant.LogicComponentException_16101006.equals(e.getCode())){
					throw new ServiceNotFoundException("component '" + componentName + "' is not found",e);
				}
			}
		}else{
			
			try {
				ScaSystem.getInstance().getService(componentName);
			} catch (EOSImprimaturRuntimeException e){
				// This exception is rethrown as is; it is caught first so the message check below
				// never sees it.
				throw e;
			}
			catch(Exception e){
				String msg = e.getMessage();
				// The check ignores case, so a message containing "Service Not Found" also counts.
				// Other exceptions are swallowed, and an endpoint is still built.
				if(null != msg && msg.toLowerCase().contains("service not found")){
					throw new ServiceNotFoundException("Service '" + componentName + "' is not found",e);
				}
			}
		}
		
		ServiceEndpoint serviceDest = new ServiceEndpoint();
		serviceDest.setServiceName(componentName);
		serviceDest.setType(type);
		
		return serviceDest;
	}
	protected ServiceEndpoint createRemoteServiceEndpoint(String componentName, String type) throws ServiceNotFoundException{
		
		if(logger.isDebugEnabled()){
			logger.debug("remote  call");
		}
		
		DefaultServiceSkeleton skeleton = new DefaultServiceSkeleton();
		InvokeRequest request = new InvokeRequest();
		request.addParam("serviceName", componentName);
		request.addParam("invokeType", type);
		InvokeResponse res = skeleton.getServiceEndpoint(request);
		
		Object fault=res.getResult("exception");
		// Only a ServiceNotFoundException fault is thrown; any other fault is ignored.
		if(fault != null && fault instanceof ServiceNotFoundException)
			throw (ServiceNotFoundException)fault;
		
		ServiceEndpoint endpoint = (ServiceEndpoint)res.getResult("serviceEndpoint");
		// The requested type replaces whatever type the remote side reported.
		endpoint.setType(type);
		
		return endpoint;
	}
}
