package com.peldelia.ext.access.http;

import com.allavan.system.exception.EOSException;
import com.allavan.system.exception.EOSRuntimeException;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands a failure to the page of its ExceptionObject. The page finds the throwable in the request
 * attributes "javax.servlet.error.exception" and "exception", its message in
 * "javax.servlet.error.message", the error code of an EOSRuntimeException or EOSException in
 * "errorCode", and the ExceptionObject itself in "exceptionObject".
 */
public final class ThrowableProcessHelper {

	public static final String ERROR_EXCEPTION = "javax.servlet.error.exception";

	public static final String ERROR_MESSAGE = "javax.servlet.error.message";

	public static final String ERROR_REQUEST_URI = "javax.servlet.error.request_uri";

	public static final String EXCEPTION = "exception";

	public static final String ERROR_CODE = "errorCode";

	public static final String EXCEPTION_OBJECT = "exceptionObject";

	private ThrowableProcessHelper() {
	}

	/**
	 * Puts the failure into the request and shows the forward page: with forward set the request is
	 * forwarded to it (included instead when the response is already committed), without it the page
	 * is included into the response. A request refused as invalid is answered with status 403. With
	 * no forward page the throwable is thrown on.
	 */
	public static void execute(HttpServletRequest request, HttpServletResponse response, ExceptionObject exObj,
			boolean forward) throws IOException, ServletException {
		Throwable throwable = exObj.getThrowable();
		if (throwable != null) {
			request.setAttribute(ERROR_EXCEPTION, throwable);
			request.setAttribute(EXCEPTION, throwable);
			if (throwable.getMessage() != null) {
				request.setAttribute(ERROR_MESSAGE, throwable.getMessage());
			}
			String code = errorCodeOf(throwable);
			if (code != null) {
				request.setAttribute(ERROR_CODE, code);
			}
		}
		request.setAttribute(ERROR_REQUEST_URI, request.getRequestURI());
		request.setAttribute(EXCEPTION_OBJECT, exObj);

		String page = exObj.getForwardPage();
		if (page == null || page.trim().length() == 0) {
			rethrow(throwable);
			return;
		}
		if (exObj.isInvalid() && !response.isCommitted()) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		}
		RequestDispatcher dispatcher = request.getRequestDispatcher(page.trim());
		if (dispatcher == null) {
			rethrow(throwable);
			return;
		}
		if (forward && !response.isCommitted()) {
			dispatcher.forward(request, response);
		} else {
			dispatcher.include(request, response);
		}
	}

	private static String errorCodeOf(Throwable throwable) {
		if (throwable instanceof EOSRuntimeException) {
			return ((EOSRuntimeException) throwable).getCode();
		}
		if (throwable instanceof EOSException) {
			return ((EOSException) throwable).getCode();
		}
		return null;
	}

	private static void rethrow(Throwable throwable) throws IOException, ServletException {
		if (throwable == null) {
			return;
		}
		if (throwable instanceof IOException) {
			throw (IOException) throwable;
		}
		if (throwable instanceof ServletException) {
			throw (ServletException) throwable;
		}
		if (throwable instanceof RuntimeException) {
			throw (RuntimeException) throwable;
		}
		if (throwable instanceof Error) {
			throw (Error) throwable;
		}
		throw new ServletException(throwable);
	}
}
