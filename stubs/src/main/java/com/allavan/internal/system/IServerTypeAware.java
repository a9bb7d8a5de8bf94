/* Stand-in for the platform's server type description: which server hosts the application and what it supports. */
package com.allavan.internal.system;

public interface IServerTypeAware {

	String getServerType();

	boolean isEjbSupported();
}
