package com.peldelia.ext.access.client;

import com.allavan.access.client.InvokeRequest;
import com.allavan.access.client.InvokeResponse;
import com.allavan.access.client.MessageContext;
import com.allavan.access.client.exception.EOSAccessRuntimeException;
import com.allavan.access.client.mbean.ServiceEndpoint;
import com.allavan.system.method.IPortableResult;
import com.allavan.system.method.PortableInput;
import com.peldelia.access.client.impl.skeleton.DefaultServiceSkeleton;
import com.peldelia.access.client.impl.transport.HttpToolKit;

/**
 * Sends the message context's request to the endpoint in its "serviceEndpoint" param, as a call
 * of DefaultServiceSkeleton posted to http://host:port/context/common.remote: "getServiceEndpoint"
 * when "isUddiserverAccess" is set (a registry lookup), else "invoke". The answer becomes the
 * context's response; a failure to run the call there comes back as its "exception" result.
 */
public class ServiceClient {

	private final MessageContext msgContext;

	public ServiceClient(MessageContext msgContext) {
		this.msgContext = msgContext;
	}

	public MessageContext getMsgContext() {
		return msgContext;
	}

	public void send() {
		InvokeRequest req = msgContext.getReq();
		ServiceEndpoint endpoint = (ServiceEndpoint) req.getParam("serviceEndpoint");
		if (endpoint == null || endpoint.getHost() == null) {
			throw new EOSAccessRuntimeException(EOSAccessRuntimeException.CLIENT_12000090,
					"no endpoint host to send the call to: " + endpoint);
		}
		String method = Boolean.TRUE.equals(req.getParam("isUddiserverAccess")) ? "getServiceEndpoint" : "invoke";
		IPortableResult result = HttpToolKit.callCommonService(endpoint.getHost(), endpoint.getPort(),
				endpoint.getContext(), new PortableInput(DefaultServiceSkeleton.class.getName(), method, new Object[] { req }));
		InvokeResponse res = result == null ? null : (InvokeResponse) result.getResult();
		if (res == null) {
			res = new InvokeResponse();
		}
		if (result != null && result.getException() != null) {
			res.addResult("exception", result.getException());
		}
		msgContext.setRes(res);
	}
}
