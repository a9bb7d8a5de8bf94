package com.peldelia.ext.access.client;

/**
 * Names of the RMI side of remote calls.
 */
public class RMIToolkit {

	/** The method caller is published in the RMI registry as "<appName>/" + this. */
	public static final String DEFAULT_SERVICE_NAME = "RemoteMethodCaller";
}
