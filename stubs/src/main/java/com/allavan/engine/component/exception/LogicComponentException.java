/* Stand-in for the platform's logic component error: a failure with an error code. */
package com.allavan.engine.component.exception;

import com.allavan.system.exception.EOSException;

public class LogicComponentException extends EOSException {

	private static final long serialVersionUID = 1L;

	private final String detail;

	public LogicComponentException(String code, String detail) {
		super(code);
		this.detail = detail;
	}

	public LogicComponentException(String code, String detail, Throwable cause) {
		super(code, cause);
		this.detail = detail;
	}

	@Override
	public String getMessage() {
		return detail == null ? getCode() : getCode() + ": " + detail;
	}
}
