/* Stand-in for the platform's licence error: raised where a licence check refuses. */
package com.peldelia.ext.common.l7e.exception;

import com.allavan.system.exception.EOSRuntimeException;

public class EOSImprimaturRuntimeException extends EOSRuntimeException {

	private static final long serialVersionUID = 1L;

	public EOSImprimaturRuntimeException(String code) {
		super(code);
	}

	public EOSImprimaturRuntimeException(String code, Throwable cause) {
		super(code, cause);
	}
}
