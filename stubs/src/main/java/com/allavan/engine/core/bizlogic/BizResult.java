/* Stand-in for the platform's logic flow outcome: whether it failed and with what. */
package com.allavan.engine.core.bizlogic;

import java.io.Serializable;

public class BizResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean exception;

	private Throwable throwable;

	public boolean isException() {
		return exception;
	}

	public void setException(boolean exception) {
		this.exception = exception;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
}
