/* Stand-in for the platform's domain manager: this server and its domain, read from the settings on each call. */
package com.allavan.internal.system.domain;

import java.util.ArrayList;
import java.util.List;

import com.allavan.common.config.ConfigurationFactory;
import com.allavan.runtime.core.ApplicationContext;

public class DomainManager {

	private static final DomainManager INSTANCE = new DomainManager();

	private DomainManager() {
	}

	public static DomainManager getInstance() {
		return INSTANCE;
	}

	/** Settings Platform/Server: LocalIP, AdminPort, JmxUsername, JmxPassword; the app name. */
	public ServerModel getCurrentServer() {
		return new ServerModel(ApplicationContext.getInstance().getAppName(),
				ConfigurationFactory.getPlatformValue("Server", "LocalIP", "127.0.0.1"),
				toInt(ConfigurationFactory.getPlatformValue("Server", "AdminPort", "6200"), 6200),
				ConfigurationFactory.getPlatformValue("Server", "JmxUsername", null),
				ConfigurationFactory.getPlatformValue("Server", "JmxPassword", null));
	}

	/** Settings Platform/Domain: AdminServerIP, AdminServerPort, Servers ("app@ip:port, ..."). */
	public Domain getDomain() {
		String ip = ConfigurationFactory.getPlatformValue("Domain", "AdminServerIP", "127.0.0.1");
		int port = toInt(ConfigurationFactory.getPlatformValue("Domain", "AdminServerPort", "6200"), 6200);
		List<ServerModel> servers = new ArrayList<ServerModel>();
		String list = ConfigurationFactory.getPlatformValue("Domain", "Servers", null);
		if (list != null) {
			for (String entry : list.split(",")) {
				ServerModel server = parseServer(entry.trim());
				if (server != null) {
					servers.add(server);
				}
			}
		}
		return new Domain(ip, port, servers);
	}

	/** "app@ip:port", or null when the entry has another form. */
	static ServerModel parseServer(String entry) {
		int at = entry.indexOf('@');
		int colon = entry.lastIndexOf(':');
		if (at <= 0 || colon < at + 2 || colon == entry.length() - 1) {
			return null;
		}
		try {
			int port = Integer.parseInt(entry.substring(colon + 1).trim());
			return new ServerModel(entry.substring(0, at).trim(), entry.substring(at + 1, colon).trim(), port, null, null);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static int toInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}
}
