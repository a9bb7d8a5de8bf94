/*
 * Sends an IPortableInput to a remote endpoint and reads back an IPortableResult, both as
 * Java-serialized objects over one URLConnection. The input is serialized into memory first so its
 * byte length can go in the content-length header. The body is then written and the reply read
 * from the same connection. Any failure is rethrown as an EOSAccessRuntimeException whose message
 * ends with the URL. Loading the class also replaces the JVM-wide default hostname verifier for
 * HTTPS.
 */
package com.peldelia.access.client.impl.transport;

import com.allavan.access.client.exception.EOSAccessRuntimeException;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.exception.EOSRuntimeException;
import com.allavan.system.logging.Logger;
import com.allavan.system.method.IPortableInput;
import com.allavan.system.method.IPortableResult;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpToolKit {
	private static final Logger logger = TraceLoggerFactory.getLogger(HttpToolKit.class);

	static {
		// Asked only when the host is not the one the certificate names: such a host is refused.
		HostnameVerifier v = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return false;
			}
		};

		// Process-wide: every HttpsURLConnection created afterwards without a verifier of its own
		// uses this one.
		HttpsURLConnection.setDefaultHostnameVerifier(v);
	}

	public static IPortableResult callCommonService(String strUrl, IPortableInput input)
			throws EOSRuntimeException {
		IPortableResult result = null;
		URLConnection conn = null;
		DataOutputStream dataOut = null;
		ObjectInputStream in = null;
		ObjectOutputStream out = null;
		try {
			conn = (new java.net.URL(strUrl)).openConnection();
			conn.setUseCaches(true);
			// For an http URL, writing to the output stream turns the request into a POST.
			conn.setDoOutput(true);
			conn.setDoInput(true);

			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			out = new ObjectOutputStream(byteOut);
			out.writeObject(input);
			out.flush();
			byte[] buf = byteOut.toByteArray();

			conn.setRequestProperty("Content-type", "application/octet-stream");
			conn.setRequestProperty("Content-length", "" + buf.length);
			dataOut = new DataOutputStream(conn.getOutputStream());
			dataOut.write(buf);
			dataOut.flush();

			in = new ObjectInputStream(conn.getInputStream());
			// Read only after the body is flushed; a reply of another type fails the cast and ends
			// in the wrapped exception like any other failure.
			result = (IPortableResult) in.readObject();

		} catch (Exception e) {
			throw new EOSAccessRuntimeException(
					EOSAccessRuntimeException.CLIENT_12000090, e
							.getMessage()
							+ " : " + strUrl, e);
		} finally {
			// Each stream closes in its own try, so a failing close is logged and the others still
			// close; a result already read is still returned.
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				logger.error(e);
			}

			try {
				if (dataOut != null)
					dataOut.close();
			} catch (IOException e) {
				logger.error(e);
			}

			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}

		return result;
	}

	/**
	 * 函数功能说明 根据服务群组基本信息，构建调用HTTP服务的URL
	 */
	public static IPortableResult callCommonService(String host, String port,
			String webContext, IPortableInput input) {
		String realPort = "";
		String realWebContext = "";
		if (webContext != null) {
			if (!webContext.startsWith("/")) {
				realWebContext = "/" + webContext;
			} else {
				realWebContext = webContext;
			}
		}
		if (port != null) {
			realPort = ":" + port;
		}
		String url = "http://" + host + realPort + realWebContext
				+ URL_SUFFIX;
		return callCommonService(url, input);
	}

	public static final String URL_SUFFIX = "/common.remote";

}
