/*
 * Subclass that ServiceContext throws when a lookup fails; a catch of ServiceNotFindException also
 * catches it.
 */
package com.allavan.access.client.exception;

/**
 * 无法找到服务
 * 
 */
public class ServiceNotFoundException extends ServiceNotFindException {
	// UID
	private static final long serialVersionUID = 1L;
	
	public ServiceNotFoundException(String message){
		super(message);
	}
	
	public ServiceNotFoundException(String msg, Throwable e) {
		super(msg, e);
	}
}
