/*
 * Converts between a configuration module and a model of named channel security entries, one entry
 * per group. toModel copies each group's string settings into an item and decrypts passwords
 * marked with the "{3DES}" prefix, so the model holds plaintext. toModule clears the module and
 * writes the items back, encrypting and prefixing each non-empty password. When any stored
 * password lacks the prefix, toModel passes the finished model to the inherited doSave before
 * returning it.
 */
package com.allavan.access.client.mbean;

import com.allavan.access.client.mbean.AccessChannelSecurityConfigModel.AccessChannelSecurityItem;
import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.infra.config.Configuration;
import com.allavan.infra.config.Configuration.Group;
import com.allavan.infra.config.Configuration.Module;
import com.allavan.system.utility.CryptoUtil;

import java.util.Map;

/**
 * 安全配置文件操作类
 * 
 *
 */
public class AccessChannelSecurityConfigHandler
		extends
		AbstractConfigurationHandler<AccessChannelSecurityConfigModel> {

	/**
	 * Stripped before decryption and prepended after encryption; its length of six is what the
	 * substring call skips.
	 */
	private static final String PASSWORD_PREFIX = "{3DES}";

	public AccessChannelSecurityConfigHandler(Configuration[] configs) {
		super(configs);
	}

	public AccessChannelSecurityConfigHandler(String[] fileLoactions) {
		super(fileLoactions);
	}

	@Override
	public void toLoad(AccessChannelSecurityConfigModel model) {

	}

	@Override
	public void toUnload() {

	}

	@Override
	public AccessChannelSecurityConfigModel toModel(Module[] modules) {
		// Only the first module is read, and a null or empty array yields null.
		if (modules == null || modules.length == 0)
			return null;
		// Checked once after the loop, so at most one save happens per call, however many groups
		// hold plaintext.
		boolean isNeedReSavePassword = false;
		Module module = modules[0];
		Map<String, Group> groups = module.getGroups();
		AccessChannelSecurityConfigModel model = new AccessChannelSecurityConfigModel();
		for (Group group : groups.values()) {
			String name = group.getName();
			AccessChannelSecurityItem item = new AccessChannelSecurityItem();
			item.setAppName(group.getConfigValue("appName"));
			item.setAuthenCredential(group.getConfigValue("authenCredential"));
			item.setAuthenLoginModule(group
					.getConfigValue("authenLoginModule"));
			item.setAuthenPrincipal(group.getConfigValue("authenPrincipal"));
			item.setIp(group.getConfigValue("ip"));
			item.setJndiName(group.getConfigValue("jndiName"));

			// 明文密码在加载后以密文重新保存
			String password = group.getConfigValue("password");
			// Null and empty passwords pass through unchanged. Example: "{3DES}abc" becomes
			// decrypt("abc"), while a bare "abc" is kept as is and sets the flag.
			if (password != null && password.length() > 0) {
				if (password.startsWith(PASSWORD_PREFIX)) {
					password = password.substring(PASSWORD_PREFIX.length());
					password = CryptoUtil.decrypt(password);
				} else {
					isNeedReSavePassword = true;
				}
			}
			item.setPassword(password);
			item.setPort(group.getConfigValue("port"));
			item.setProtocol(group.getConfigValue("protocol"));
			item.setProviderUrl(group.getConfigValue("providerUrl"));
			item.setUser(group.getConfigValue("user"));
			item.setWebContext(group.getConfigValue("webContext"));
			model.additem(name, item);
		}
		if (isNeedReSavePassword) {
			this.doSave(model);
		}
		return model;
	}

	@Override
	public void toModule(AccessChannelSecurityConfigModel model,
			Module[] modules) {
		// Assumes at least one module. Deleting every group first means groups missing from the
		// model vanish from the file.
		Module module = modules[0];
		String[] groupNames = module.groupNames();
		for (String groupName : groupNames) {
			module.deleteGroup(groupName);
		}
		Map<String, AccessChannelSecurityItem> items = model.getItems();
		for (String groupName : items.keySet()) {
			AccessChannelSecurityItem item = items.get(groupName);

			// Each field is written only when non-null, so a null field leaves no key in the
			// rebuilt group.
			if (item.getAppName() != null)
				module.setValue(groupName, "appName", item.getAppName());
			if (item.getAuthenCredential() != null)
				module.setValue(groupName, "authenCredential",
						item.getAuthenCredential());
			if (item.getAuthenLoginModule() != null)
				module.setValue(groupName, "authenLoginModule",
						item.getAuthenLoginModule());
			if (item.getAuthenPrincipal() != null)
				module.setValue(groupName, "authenPrincipal",
						item.getAuthenPrincipal());
			if (item.getIp() != null)
				module.setValue(groupName, "ip", item.getIp());
			if (item.getJndiName() != null)
				module.setValue(groupName, "jndiName", item.getJndiName());
			if (item.getPassword() != null) {
				String password = item.getPassword();
				// An empty password is stored as empty and without the prefix, and toModel reads
				// it back without flagging a save. Example: "secret" is stored as "{3DES}" plus
				// encrypt("secret").
				if (password != null && password.length() > 0) {
					password = PASSWORD_PREFIX + CryptoUtil.encrypt(password);
				}
				module.setValue(groupName, "password", password);
			}
			if (item.getPort() != null)
				module.setValue(groupName, "port", item.getPort());
			if (item.getProtocol() != null)
				module.setValue(groupName, "protocol", item.getProtocol());
			if (item.getProviderUrl() != null)
				module.setValue(groupName, "providerUrl", item.getProviderUrl());
			if (item.getUser() != null)
				module.setValue(groupName, "user", item.getUser());
			if (item.getWebContext() != null)
				module.setValue(groupName, "webContext", item.getWebContext());
		}

	}
}
