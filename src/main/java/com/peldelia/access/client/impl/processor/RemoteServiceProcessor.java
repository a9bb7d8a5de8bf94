/*
 * Reads one Java-serialized IPortableInput from the POST body, runs it, and writes the outcome
 * back as one Java-serialized IPortableResult. Any failure while reading or running the call, a
 * refused target included, becomes the result's exception rather than an HTTP error.
 */
package com.peldelia.access.client.impl.processor;

import com.allavan.access.http.IProcessor;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.method.IPortableInput;
import com.allavan.system.method.IPortableResult;
import com.allavan.system.method.PortableResult;
import com.peldelia.access.client.impl.skeleton.DefaultServiceSkeleton;
import com.peldelia.ext.access.http.ExceptionObject;
import com.peldelia.ext.system.method.LocalMethodCaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The server side of ServiceClient (suffix common.remote): reads the posted IPortableInput, runs it
 * with LocalMethodCaller and writes the IPortableResult back. Only calls of DefaultServiceSkeleton
 * are run; any other target is answered with a SecurityException.
 */
public class RemoteServiceProcessor implements IProcessor {

	private static final Logger log = TraceLoggerFactory.getLogger(RemoteServiceProcessor.class);

	private static final String TARGET = DefaultServiceSkeleton.class.getName();

	private String requestSuffix;

	public void setRequestSuffix(String requestSuffix) {
		this.requestSuffix = requestSuffix;
	}

	public String getRequestSuffix() {
		return requestSuffix;
	}

	public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (!"POST".equalsIgnoreCase(request.getMethod())) {
			// DispatchWebInterceptor catches this and hands it to processException, which wraps it
			// and throws it on.
			throw new ServletException("remote calls must be POSTed");
		}
		IPortableResult result;
		try {
			ObjectInputStream in = new ObjectInputStream(request.getInputStream());
			// A body that is not a serialized IPortableInput fails here with a stream, class or
			// cast error, caught below.
			IPortableInput input = (IPortableInput) in.readObject();
			if (TARGET.equals(input.getTargetName())) {
				result = LocalMethodCaller.getInstance().call(input);
			} else {
				result = new PortableResult(null, new SecurityException("no remote calls of " + input.getTargetName()));
			}
		} catch (Throwable t) {
			result = new PortableResult(null, t);
		}
		byte[] bytes;
		try {
			bytes = serialize(result);
		} catch (IOException e) {
			log.error(e);
			// NotSerializableException is an IOException, so a result that cannot be serialized
			// lands here, and the fallback carries only the error's text. If this second write
			// fails too, the IOException leaves process.
			bytes = serialize(new PortableResult(null, new IOException("the result cannot be sent back: " + e)));
		}
		response.setContentType("application/octet-stream");
		// The whole result is serialized into memory first, so the length is known before any byte
		// is written.
		response.setContentLength(bytes.length);
		response.getOutputStream().write(bytes);
		response.getOutputStream().flush();
	}

	private static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		// close flushes the object stream's buffer into the byte array; calling toByteArray before
		// it could miss the end of the stream.
		out.close();
		return bytes.toByteArray();
	}

	public void processException(HttpServletRequest request, HttpServletResponse response, ExceptionObject exObj)
			throws IOException, ServletException {
		throw new ServletException(exObj.getThrowable());
	}
}
