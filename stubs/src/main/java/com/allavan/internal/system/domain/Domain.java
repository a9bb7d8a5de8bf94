/* Stand-in for the platform's domain: the admin server and the servers it manages. */
package com.allavan.internal.system.domain;

import java.util.Collections;
import java.util.List;

public class Domain {

	private final String adminServerIP;

	private final int adminServerPort;

	private final List<ServerModel> servers;

	public Domain(String adminServerIP, int adminServerPort, List<ServerModel> servers) {
		this.adminServerIP = adminServerIP;
		this.adminServerPort = adminServerPort;
		this.servers = Collections.unmodifiableList(servers);
	}

	public String getAdminServerIP() {
		return adminServerIP;
	}

	public int getAdminServerPort() {
		return adminServerPort;
	}

	public List<ServerModel> getServers() {
		return servers;
	}
}
