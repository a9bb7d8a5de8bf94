/* Stand-in for the platform's server description: an application on a machine with its admin port and JMX login. */
package com.allavan.internal.system.domain;

import java.io.Serializable;

public class ServerModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String appName;

	private final String ip;

	private final int adminPort;

	private final String jmxUsername;

	private final String jmxPassword;

	public ServerModel(String appName, String ip, int adminPort, String jmxUsername, String jmxPassword) {
		this.appName = appName;
		this.ip = ip;
		this.adminPort = adminPort;
		this.jmxUsername = jmxUsername;
		this.jmxPassword = jmxPassword;
	}

	public String getAppName() {
		return appName;
	}

	public String getIp() {
		return ip;
	}

	public int getAdminPort() {
		return adminPort;
	}

	public String getJmxUsername() {
		return jmxUsername;
	}

	public String getJmxPassword() {
		return jmxPassword;
	}

	@Override
	public String toString() {
		return appName + "@" + ip + ":" + adminPort;
	}
}
