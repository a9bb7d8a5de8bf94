/* Stand-in for the platform's MBean server factory: the JMX protocol from the settings and JDK JMX connections. */
package com.allavan.system.management;

import com.allavan.common.config.ConfigurationFactory;
import com.allavan.system.exception.EOSRuntimeException;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class MBeanServerFactory {

	// open connections by url and user, reused while they answer
	private static final Map<String, JMXConnector> CONNECTORS = new HashMap<String, JMXConnector>();

	/** Settings: Platform/Server/JmxProtocol, "rmi" when absent. */
	public static String getCurrentJmxProtocol() {
		return ConfigurationFactory.getPlatformValue("Server", "JmxProtocol", "rmi");
	}

	public static MBeanServer getMBeanServer() {
		return ManagementFactory.getPlatformMBeanServer();
	}

	/**
	 * Connects to the JMX service at url. A null user falls back to the settings' JmxUsername and
	 * JmxPassword; the loader, when given, resolves the classes of the answers.
	 */
	public static synchronized MBeanServerConnection getMBeanServer(String url, String user, String password,
			ClassLoader loader, Map<String, ?> env) {
		if (user == null) {
			user = ConfigurationFactory.getPlatformValue("Server", "JmxUsername", null);
			password = ConfigurationFactory.getPlatformValue("Server", "JmxPassword", null);
		}
		String key = url + "|" + user;
		JMXConnector connector = CONNECTORS.get(key);
		if (connector != null) {
			try {
				connector.getConnectionId();
				return connector.getMBeanServerConnection();
			} catch (IOException e) {
				CONNECTORS.remove(key);
				close(connector);
			}
		}
		Map<String, Object> environment = new HashMap<String, Object>();
		if (env != null) {
			environment.putAll(env);
		}
		if (user != null) {
			environment.put(JMXConnector.CREDENTIALS, new String[] { user, password });
		}
		if (loader != null) {
			environment.put(JMXConnectorFactory.DEFAULT_CLASS_LOADER, loader);
		}
		try {
			connector = JMXConnectorFactory.connect(new JMXServiceURL(url), environment);
			MBeanServerConnection connection = connector.getMBeanServerConnection();
			CONNECTORS.put(key, connector);
			return connection;
		} catch (IOException e) {
			close(connector);
			throw new EOSRuntimeException("cannot connect to JMX service " + url, e);
		}
	}

	private static void close(JMXConnector connector) {
		try {
			if (connector != null) {
				connector.close();
			}
		} catch (IOException ignored) {
		}
	}
}
