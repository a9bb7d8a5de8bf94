/* Stand-in for the platform's JMX call result: the value or the failure of a MethodDefinition. */
package com.peldelia.ptp.commons.management.spi.jmx;

import java.io.Serializable;

public class ResultDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object result;
	private Throwable exception;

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
