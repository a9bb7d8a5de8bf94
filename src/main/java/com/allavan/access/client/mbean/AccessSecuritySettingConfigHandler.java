/*
 * Converts between a configuration module and a list of security settings, one item per group,
 * each item keeping its group name. toModel decrypts passwords carrying the "{3DES}" prefix, and
 * toModule encrypts non-empty ones again, so the model holds plaintext between the two. toModule
 * rebuilds the first module, dropping every existing group before writing the items.
 */
package com.allavan.access.client.mbean;

import com.allavan.access.client.mbean.AccessSecuritySettingConfigModel.AccessSecuritySettingItem;
import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.infra.config.Configuration;
import com.allavan.infra.config.Configuration.Group;
import com.allavan.infra.config.Configuration.Module;
import com.allavan.system.utility.CryptoUtil;
import com.allavan.system.utility.StringUtil;

import java.util.Map;

/**
 * 安全配置文件操作类
 *
 */
public class AccessSecuritySettingConfigHandler extends AbstractConfigurationHandler<AccessSecuritySettingConfigModel> {

	/**
	 * Six-character marker that tells encrypted stored passwords apart from plaintext ones.
	 */
	private static final String PASSWORD_PREFIX = "{3DES}";

	public AccessSecuritySettingConfigHandler(Configuration[] configs) {
		super(configs);
	}

	/**
	 * Empty hook, so loading a model has no extra effect here.
	 */
	@Override
	public void toLoad(AccessSecuritySettingConfigModel model) {

	}

	/**
	 * Reads the first module and returns null when there is none. Each group becomes an item named
	 * after the group. Any plain password causes one re-save after the loop.
	 */
	@Override
	public AccessSecuritySettingConfigModel toModel(Module[] modules) {
		if (modules == null || modules.length == 0)
			return null;
		boolean isNeedReSavePassword = false;
		Module module = modules[0];
		Map<String, Group> groups = module.getGroups();
		AccessSecuritySettingConfigModel model = new AccessSecuritySettingConfigModel();
		for (Group group : groups.values()) {
			String name = group.getName();
			AccessSecuritySettingItem item = new AccessSecuritySettingItem();
			item.setName(name);
			item.setNeedAuthention(group.getConfigValue("needAuthention"));

			// 明文密码在加载后以密文重新保存
			String password = group.getConfigValue("password");
			// Null or empty passwords stay as read. Example: "{3DES}xyz" is stripped to "xyz" and
			// decrypted, while a bare "xyz" is kept and sets the save flag.
			if (password != null && password.length() > 0) {
				if (password.startsWith(PASSWORD_PREFIX)) {
					password = password.substring(PASSWORD_PREFIX.length());
					password = CryptoUtil.decrypt(password);
				} else {
					isNeedReSavePassword = true;
				}
			}
			item.setPassword(password);
			item.setUser(group.getConfigValue("user"));
			item.setIsAllowAnonymous(group.getConfigValue("isAllowAnonymous"));
			// Items are appended in the order the group map yields them, and no check for
			// duplicate names happens here.
			model.addItem(item);
		}
		if (isNeedReSavePassword) {
			this.doSave(model);
		}
		return model;
	}

	@Override
	public void toModule(AccessSecuritySettingConfigModel model, Module[] modules) {
		// Assumes at least one module. Each item's name becomes the group that all of its keys are
		// written under.
		Module module = modules[0];
		String[] groupNames = module.groupNames();
		for (String groupName : groupNames) {
			module.deleteGroup(groupName);
		}
		for (AccessSecuritySettingItem item : model.getItems()) {
			//"是否开启安全验证"有值时才保存到配置文件中去
			if (StringUtil.isNotNull(item.getNeedAuthention())) {
				module.setValue(item.getName(), "needAuthention", item.getNeedAuthention());
			}
			// The remaining fields are written only when non-null, so a null field leaves its key
			// absent.
			if (item.getUser() != null)
				module.setValue(item.getName(), "user", item.getUser());
			//将密码保存为密文
			if (item.getPassword() != null) {
				String password = item.getPassword();
				// An empty password is written as an empty value without the prefix.
				if (password != null && password.length() > 0) {
					password = PASSWORD_PREFIX + CryptoUtil.encrypt(password);
				}
				module.setValue(item.getName(), "password", password);
			}
			if (item.getIsAllowAnonymous() != null) {
				module.setValue(item.getName(), "isAllowAnonymous", item.getIsAllowAnonymous());
			}
		}
	}

	@Override
	public void toUnload() {

	}
}
