/* Stand-in for the platform's unchecked exception: an error code, optional module id or text, params and cause. */
package com.allavan.system.exception;

import java.util.Arrays;

public class EOSRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String code;

	private final Object[] params;

	public EOSRuntimeException(String code) {
		super(code);
		this.code = code;
		this.params = null;
	}

	public EOSRuntimeException(Throwable cause) {
		super(cause);
		this.code = (cause instanceof EOSRuntimeException) ? ((EOSRuntimeException) cause).getCode() : null;
		this.params = null;
	}

	public EOSRuntimeException(String code, Throwable cause) {
		super(code, cause);
		this.code = code;
		this.params = null;
	}

	/** (code, text): every caller passes the error code first; the message keeps both strings. */
	public EOSRuntimeException(String code, String text) {
		super(join(code, text));
		this.code = code;
		this.params = null;
	}

	public EOSRuntimeException(String code, String text, Throwable cause) {
		super(join(code, text), cause);
		this.code = code;
		this.params = null;
	}

	public EOSRuntimeException(String code, Object[] params) {
		super(withParams(code, params));
		this.code = code;
		this.params = params;
	}

	public EOSRuntimeException(String code, Object[] params, Throwable cause) {
		super(withParams(code, params), cause);
		this.code = code;
		this.params = params;
	}

	public String getCode() {
		return code;
	}

	public Object[] getParams() {
		return params;
	}

	private static String join(String first, String second) {
		if (first == null) {
			return second;
		}
		return second == null ? first : first + ": " + second;
	}

	private static String withParams(String code, Object[] params) {
		return (params == null || params.length == 0) ? code : code + ": " + Arrays.toString(params);
	}
}
