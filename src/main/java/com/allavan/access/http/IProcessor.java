package com.allavan.access.http;

import com.peldelia.ext.access.http.ExceptionObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the requests whose URL ends with the suffix it is registered for in
 * handler-processor.xml (see RequstProcessors).
 */
public interface IProcessor {

	void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

	/**
	 * Called with the failure of process; the processor answers it or throws it on.
	 */
	void processException(HttpServletRequest request, HttpServletResponse response, ExceptionObject exObj)
			throws IOException, ServletException;

	void setRequestSuffix(String requestSuffix);

	String getRequestSuffix();

}
