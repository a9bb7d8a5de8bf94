package com.peldelia.ext.access.client;

import com.allavan.access.client.mbean.ServiceEndpoint;
import com.allavan.system.exception.EOSRuntimeException;
import com.allavan.system.utility.StringUtil;
import com.peldelia.access.client.impl.ClientHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Endpoints from a uddi-config.xml. Each endpoint is a <service> element under the root
 * <services>, with one child element per ServiceEndpoint property (text content is the value):
 *
 *   <services>
 *     <service>
 *       <appName>shop</appName> <serviceName>com.shop.*</serviceName> <type>biz</type>
 *       <host>10.0.0.5</host> <port>8080</port> <protrol>http</protrol> <context>shop</context>
 *     </service>
 *   </services>
 *
 * appName and serviceName are required, not blank (serviceName may be a pattern, see ClientHelper.isMatch);
 * "protrol" keeps the property's spelling; an unknown element is an error.
 */
public class ServiceRegistryForXml {

	public static ServiceEndpointsConfig load(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				return load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new EOSRuntimeException("cannot read services file " + path, e);
		}
	}

	/** Reads the stream; the caller closes it. */
	public static ServiceEndpointsConfig load(InputStream in) {
		ServiceEndpointsConfig config = new ServiceEndpointsConfig();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // fails with the exception, prints nothing
			Element root = builder.parse(in).getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "service".equals(n.getNodeName())) {
					config.getServicepoints().add(toEndpoint((Element) n));
				}
			}
		} catch (EOSRuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new EOSRuntimeException("bad services file", e);
		}
		return config;
	}

	private static ServiceEndpoint toEndpoint(Element service) throws Exception {
		ServiceEndpoint endpoint = new ServiceEndpoint();
		for (Node n = service.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				String name = n.getNodeName();
				Method setter;
				try {
					setter = ServiceEndpoint.class.getMethod("set" + Character.toUpperCase(name.charAt(0))
							+ name.substring(1), String.class);
				} catch (NoSuchMethodException e) {
					throw new EOSRuntimeException("unknown element <" + name + "> in <service>", e);
				}
				setter.invoke(endpoint, n.getTextContent().trim());
			}
		}
		if (StringUtil.isNull(endpoint.getAppName()) || StringUtil.isNull(endpoint.getServiceName())) {
			throw new EOSRuntimeException("a <service> needs <appName> and <serviceName>: " + endpoint);
		}
		return endpoint;
	}

	/**
	 * The endpoint for "appName$serviceName" and type (see ClientHelper), or null. A copy, so the
	 * caller may change it without touching the configuration.
	 */
	public static ServiceEndpoint getServiceContext(String serviceName, String type, ServiceEndpointsConfig config) {
		ServiceEndpoint found = ClientHelper.getServiceEndpoint(serviceName, type, config.getServicepoints());
		return found == null ? null : found.copy();
	}
}
