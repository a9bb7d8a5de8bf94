package com.allavan.access.client;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One call (or one endpoint lookup) as named parameters; travels to the far side for remote calls.
 */
public class InvokeRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> params = new HashMap<String, Object>();

	// true for a method call on a service, false (the default) for other requests such as lookups
	private boolean forServiceInvocation;

	public void addParam(String name, Object value) {
		params.put(name, value);
	}

	public Object getParam(String name) {
		return params.get(name);
	}

	public void setForServiceInvocation(boolean forServiceInvocation) {
		this.forServiceInvocation = forServiceInvocation;
	}
}
