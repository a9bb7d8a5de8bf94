/* Stand-in for the platform's JMX service skeleton: runs a MethodDefinition on the platform MBean server. */
package com.peldelia.ptp.commons.management.spi.jmx.server;

import com.peldelia.ptp.commons.management.spi.jmx.MethodDefinition;
import com.peldelia.ptp.commons.management.spi.jmx.ResultDefinition;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

public class ServerJMXServiceSkeleton {

	private final String protocol;

	public ServerJMXServiceSkeleton(String protocol) {
		this.protocol = protocol;
	}

	public String getProtocol() {
		return protocol;
	}

	/**
	 * url is the address the call came in on (not needed to run it). What the MBean itself threw
	 * comes out as an InvocationTargetException holding it.
	 */
	public void service(String url, MethodDefinition def, ResultDefinition result) throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName(def.getObjectName());
		try {
			if (MethodDefinition.GET_ATTRIBUTE.equals(def.getKind())) {
				result.setResult(server.getAttribute(name, def.getName()));
			} else if (MethodDefinition.SET_ATTRIBUTE.equals(def.getKind())) {
				server.setAttribute(name, new Attribute(def.getName(), def.getParams()[0]));
			} else if (MethodDefinition.INVOKE.equals(def.getKind())) {
				result.setResult(server.invoke(name, def.getName(), def.getParams(), def.getSignature()));
			} else {
				throw new IllegalArgumentException("unknown JMX call kind: " + def.getKind());
			}
		} catch (MBeanException e) {
			throw new InvocationTargetException(e.getTargetException());
		} catch (RuntimeMBeanException e) {
			throw new InvocationTargetException(e.getTargetException());
		}
	}
}
