/*
 * Holds service variables as a name-to-value map; the field starts null, and the getter returns
 * the stored map itself.
 */
package com.allavan.access.client.mbean;

import com.allavan.common.config.mbean.IConfigModel;

import java.util.Map;

public class ServiceVariableConfigModel implements IConfigModel{
	private Map<String,String> serviceVariable;

	public Map<String, String> getServiceVariable() {
		return serviceVariable;
	}

	public void setServiceVariable(Map<String,String> serviceVariable) {
		this.serviceVariable = serviceVariable;
	}
}
