/*
 * Holds channel security settings as a map from group name to an item of plain string fields,
 * filled by the handler's toModel and read back by its toModule. Each item carries connection
 * details, credentials and authentication settings. Its password stays decrypted while in memory.
 */
package com.allavan.access.client.mbean;

import com.allavan.common.config.mbean.IConfigModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 安全配置文件Model
 * 
 *
 */
public class AccessChannelSecurityConfigModel implements IConfigModel {
	/**
	 * Keyed by group name. Because it is a HashMap, iteration order is not guaranteed, so groups
	 * may be written back in a different order than they were read.
	 */
	private Map<String, AccessChannelSecurityItem> items = new HashMap<String, AccessChannelSecurityItem>();

	/**
	 * Description:序列化ID
	 */
	private static final long serialVersionUID = 5508045926096189139L;

	/**
	 * Every field is a String, including port, and nothing is parsed or checked here. Any field
	 * may be null, which the handler treats as a key to omit.
	 */
	public static class AccessChannelSecurityItem implements Serializable {
		/**
		 * Description:序列化ID
		 */
		private static final long serialVersionUID = 1L;
		private String protocol;
		private String appName;
		private String jndiName;
		private String providerUrl;
		private String user;
		/**
		 * Plaintext here; the prefixed, encrypted form exists only in the configuration file.
		 */
		private String password;
		private String ip;
		private String port;
		private String webContext;
		private String authenPrincipal;
		private String authenCredential;
		private String authenLoginModule;

		public String getAppName() {
			return appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}

		public String getAuthenCredential() {
			return authenCredential;
		}

		public void setAuthenCredential(String authenCredential) {
			this.authenCredential = authenCredential;
		}

		public String getAuthenLoginModule() {
			return authenLoginModule;
		}

		public void setAuthenLoginModule(String authenLoginModule) {
			this.authenLoginModule = authenLoginModule;
		}

		public String getAuthenPrincipal() {
			return authenPrincipal;
		}

		public void setAuthenPrincipal(String authenPrincipal) {
			this.authenPrincipal = authenPrincipal;
		}

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public String getJndiName() {
			return jndiName;
		}

		public void setJndiName(String jndiName) {
			this.jndiName = jndiName;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getPort() {
			return port;
		}

		public void setPort(String port) {
			this.port = port;
		}

		public String getProtocol() {
			return protocol;
		}

		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		public String getProviderUrl() {
			return providerUrl;
		}

		public void setProviderUrl(String providerUrl) {
			this.providerUrl = providerUrl;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public String getWebContext() {
			return webContext;
		}

		public void setWebContext(String webContext) {
			this.webContext = webContext;
		}
	}

	/**
	 * Returns the stored map itself, so changes made through it change the model.
	 */
	public Map<String, AccessChannelSecurityItem> getItems() {
		return items;
	}

	public void setItems(Map<String, AccessChannelSecurityItem> items) {
		this.items = items;
	}

	/**
	 * Recreates the map if setItems left it null. An item added under an existing group name
	 * replaces the earlier one.
	 */
	public void additem(String groupName, AccessChannelSecurityItem item) {
		if (items == null)
			items = new HashMap<String, AccessChannelSecurityItem>();
		items.put(groupName, item);
	}
}
