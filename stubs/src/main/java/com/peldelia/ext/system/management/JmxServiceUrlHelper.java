/* Stand-in for the platform's JMX URL helper: builds the service URL of a server's JMX connector. */
package com.peldelia.ext.system.management;

public class JmxServiceUrlHelper {

	/**
	 * rmi: "service:jmx:rmi:///jndi/rmi://ip:port/<path>" (path "jmxrmi" when null); any other
	 * protocol: "service:jmx:<protocol>://ip:port<path>".
	 */
	public static String buildServiceUrl(String protocol, String ip, Integer port, String path) {
		if (protocol == null || "rmi".equals(protocol)) {
			String name = path == null ? "jmxrmi" : (path.startsWith("/") ? path.substring(1) : path);
			return "service:jmx:rmi:///jndi/rmi://" + ip + ":" + port + "/" + name;
		}
		String suffix = path == null ? "" : (path.startsWith("/") ? path : "/" + path);
		return "service:jmx:" + protocol + "://" + ip + ":" + port + suffix;
	}
}
