/* Stand-in for the platform's checked exception: an error code with an optional cause. */
package com.allavan.system.exception;

public class EOSException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	public EOSException(String code) {
		super(code);
		this.code = code;
	}

	public EOSException(String code, Throwable cause) {
		super(code, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
