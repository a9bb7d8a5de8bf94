package com.allavan.access.client;

/**
 * A request and its response, handed through the service handlers.
 */
public class MessageContext {

	private InvokeRequest req = new InvokeRequest();

	private InvokeResponse res = new InvokeResponse();

	public InvokeRequest getReq() {
		return req;
	}

	public void setReq(InvokeRequest req) {
		this.req = req;
	}

	public InvokeResponse getRes() {
		return res;
	}

	public void setRes(InvokeResponse res) {
		this.res = res;
	}
}
