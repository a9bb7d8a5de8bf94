/*
 * Checked exception for a service that cannot be located, built from a message and an optional
 * cause.
 */
package com.allavan.access.client.exception;

/**
 * 无法找到服务
 * 
 */
public class ServiceNotFindException extends Exception {
	// UID
	private static final long serialVersionUID = 1L;
	
	public ServiceNotFindException(String message){
		super(message);
	}
	
	public ServiceNotFindException(String msg, Throwable e) {
		super(msg, e);
	}
}
