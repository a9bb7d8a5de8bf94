/* Stand-in for the platform's portable method result: a plain result/exception value. */
package com.allavan.system.method;

public class PortableResult implements IPortableResult {

	private static final long serialVersionUID = 1L;

	private Object result;
	private Throwable exception;

	public PortableResult() {
	}

	public PortableResult(Object result, Throwable exception) {
		this.result = result;
		this.exception = exception;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}
}
