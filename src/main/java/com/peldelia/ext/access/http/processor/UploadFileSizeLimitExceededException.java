package com.peldelia.ext.access.http.processor;

import com.allavan.system.exception.EOSRuntimeException;

/**
 * A multipart request larger than the configured maximum (error code 12101004; the parameters are
 * the permitted and the actual size in bytes).
 */
public class UploadFileSizeLimitExceededException extends EOSRuntimeException {

	private static final long serialVersionUID = 1L;

	public static final String CODE = "12101004";

	private final long permittedSize;

	private final long actualSize;

	public UploadFileSizeLimitExceededException(long permittedSize, long actualSize) {
		super(CODE, new Object[] { Long.valueOf(permittedSize), Long.valueOf(actualSize) });
		this.permittedSize = permittedSize;
		this.actualSize = actualSize;
	}

	public long getPermittedSize() {
		return permittedSize;
	}

	public long getActualSize() {
		return actualSize;
	}
}
