/*
 * Holds one registry entry describing where a service runs, as plain string properties with
 * getters and setters. DefaultServiceSkeleton reads it from a request's "serviceEndpoint"
 * parameter and uses its service name and type to find the target; registry lookups return it
 * under the same key. copy hands out an independent instance, and toString renders the entry on
 * one line.
 */
package com.allavan.access.client.mbean;

import java.io.Serializable;

/**
 * Where a service runs: the registry's entity. The field names are the property names of the
 * SDO type ServiceEndpoint (config/xsd) and the column names of its table.
 */
public class ServiceEndpoint implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String globalId;
	private String host;
	private String port;
	private String protrol;
	private String context;
	private String serviceName;
	private String type;
	private String order;
	private String appName;
	private String extension1;
	private String extension2;
	private String extension3;
	private String extension4;
	private String extension5;
	private String extension6;

	public ServiceEndpoint() {
	}

	/**
	 * Only host and protocol are set: the protocol goes into the protrol field, and every other
	 * field stays null.
	 */
	public ServiceEndpoint(String host, String protocol) {
		this.host = host;
		this.protrol = protocol;
	}

	public String getGlobalId() {
		return globalId;
	}

	public void setGlobalId(String globalId) {
		this.globalId = globalId;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getProtrol() {
		return protrol;
	}

	public void setProtrol(String protrol) {
		this.protrol = protrol;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getExtension1() {
		return extension1;
	}

	public void setExtension1(String extension1) {
		this.extension1 = extension1;
	}

	public String getExtension2() {
		return extension2;
	}

	public void setExtension2(String extension2) {
		this.extension2 = extension2;
	}

	public String getExtension3() {
		return extension3;
	}

	public void setExtension3(String extension3) {
		this.extension3 = extension3;
	}

	public String getExtension4() {
		return extension4;
	}

	public void setExtension4(String extension4) {
		this.extension4 = extension4;
	}

	public String getExtension5() {
		return extension5;
	}

	public void setExtension5(String extension5) {
		this.extension5 = extension5;
	}

	public String getExtension6() {
		return extension6;
	}

	public void setExtension6(String extension6) {
		this.extension6 = extension6;
	}

	/** A copy to hand out where the caller may change it (all fields are strings). */
	public ServiceEndpoint copy() {
		// A shallow field-by-field copy is enough here: strings cannot change, so a setter called
		// on the copy never touches the original.
		try {
			return (ServiceEndpoint) clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so clone cannot throw here; the catch only satisfies
			// the checked exception.
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		return appName + "$" + serviceName + "$" + type + " at " + protrol + "://" + host + ":" + port + "/" + context
				+ " [" + globalId + ", order " + order + "]";
	}
}
