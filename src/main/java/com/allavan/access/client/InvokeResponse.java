package com.allavan.access.client;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The outcome of an InvokeRequest as named results ("result", "exception", "serviceEndpoint", "muo").
 */
public class InvokeResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> results = new HashMap<String, Object>();

	public void addResult(String name, Object value) {
		results.put(name, value);
	}

	public Object getResult(String name) {
		return results.get(name);
	}
}
