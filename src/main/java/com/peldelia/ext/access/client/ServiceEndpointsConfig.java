package com.peldelia.ext.access.client;

import com.allavan.access.client.mbean.ServiceEndpoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The endpoints of a uddi-config.xml, or set through the API; the list is live.
 */
public class ServiceEndpointsConfig {

	private final List<ServiceEndpoint> servicepoints = new ArrayList<ServiceEndpoint>();

	public List<ServiceEndpoint> getServicepoints() {
		return servicepoints;
	}
}
