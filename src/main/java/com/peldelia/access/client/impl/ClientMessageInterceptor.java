/*
 * Proxy handler that turns each method call into an InvokeRequest carrying the endpoint, the
 * arguments, the method's identity, the channel environment and uuId. An endpoint with a null
 * context runs in-process through DefaultServiceSkeleton. Otherwise, including when the endpoint
 * is null, the request goes through ServiceClient with the current MUO data context, the
 * authorization flag and the request id. An exception in the response is rethrown. After a remote
 * call, the MUO context that comes back replaces the current one but keeps the local user object.
 */
package com.peldelia.access.client.impl;

import com.allavan.access.client.InvokeRequest;
import com.allavan.access.client.InvokeResponse;
import com.allavan.access.client.MessageContext;
import com.allavan.access.client.mbean.ServiceEndpoint;
import com.allavan.data.datacontext.DataContextManager;
import com.allavan.data.datacontext.IMUODataContext;
import com.allavan.data.datacontext.IUserObject;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.aop.IMethodInvocationHandler;
import com.allavan.system.logging.Logger;
import com.peldelia.access.client.impl.skeleton.DefaultServiceSkeleton;
import com.peldelia.ext.access.client.ServiceClient;

import java.lang.reflect.Method;
import java.util.Properties;

public class ClientMessageInterceptor implements IMethodInvocationHandler {
	
	private static final Logger logger = TraceLoggerFactory.getLogger(ClientMessageInterceptor.class);

	private ServiceEndpoint endpoint;
	
	private String uuId;
	
	private Properties channelEnv;
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)throws Throwable {
		
		
		InvokeRequest req = new InvokeRequest();
		req.setForServiceInvocation(true);
		req.addParam("serviceEndpoint", this.endpoint);
		req.addParam("args", args);
		req.addParam("channelEnv", this.channelEnv);
		req.addParam("uuId", this.uuId);
		// The declaring class, parameter types and name together let the receiver tell overloaded
		// methods apart.
		req.addParam("target_class", method.getDeclaringClass());
		req.addParam("parameter_type", method.getParameterTypes());
		req.addParam("invoke_method", method.getName());
		
		
		InvokeResponse response;
		// A null endpoint fails this test and is sent remotely.
		if(this.endpoint != null && this.endpoint.getContext() == null){
			
			if(logger.isDebugEnabled()){
				logger.debug("local service call");
			}
			
			// This flag also makes the MUO merge below skip local calls.
			req.addParam("isLocalCall", true);
			DefaultServiceSkeleton skeleton = new DefaultServiceSkeleton();
			response = skeleton.invoke(req);
		}else{
			MessageContext msgContext = new MessageContext();
			IMUODataContext muo = DataContextManager.current().getMUODataContext();
			if(muo!=null){
				// A clone is sent rather than the live context object.
				req.addParam("muo", muo.clone());
			}
			req.addParam("isauthorized", DataContextManager.current().isAuthorized());
			req.addParam("requestId", DataContextManager.current().getContextStack().getUniqueID());
			
			msgContext.setReq(req);
			ServiceClient client = new ServiceClient(msgContext);
			client.send();
			msgContext = client.getMsgContext();
			response = msgContext.getRes();
		}
		
		
		if (response.getResult("exception") != null) {
			// The stored throwable is thrown as is, so callers see the callee's own exception
			// type.
			throw (Throwable) response.getResult("exception");
		}
		
		if(req.getParam("isLocalCall")==null){
			IMUODataContext muo = DataContextManager.current().getMUODataContext();
			IUserObject userObject=null;
			if(muo!=null){
				userObject = muo.getUserObject();
			}
			IMUODataContext remote= (IMUODataContext)response.getResult("muo");
			if(remote!=null){
				// The returned context gets the caller's user object, which is null if there was
				// no local MUO context.
				remote.set("userObject", userObject);
				DataContextManager.current().setMUODataContext(remote);
			}
		}
		
		// Yields null when the response holds no "result".
		return response.getResult("result");
	}

	public ServiceEndpoint getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(ServiceEndpoint endpoint) {
		this.endpoint = endpoint;
	}

	public Properties getChannelEnv() {
		return channelEnv;
	}

	public void setChannelEnv(Properties channelEnv) {
		this.channelEnv = channelEnv;
	}

	public String getUuId() {
		return uuId;
	}

	public void setUuId(String uuId) {
		this.uuId = uuId;
	}

}
