/*
 * Holds security setting items in a list filled by the handler's toModel. Each item carries its
 * own group name, a user, a plaintext password and two string flags.
 */
package com.allavan.access.client.mbean;

import com.allavan.common.config.mbean.IConfigModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 安全配置文件Model
 * 
 *
 */
public class AccessSecuritySettingConfigModel implements IConfigModel {
	
	/**
	 * As a list it allows repeated names. The handler writes each item under getName() in list
	 * order.
	 */
	private List<AccessSecuritySettingItem> items = new ArrayList<AccessSecuritySettingItem>();
	
	/**
	 * Description:序列化ID
	 */
	private static final long serialVersionUID = 1L;

	public static class AccessSecuritySettingItem {
		private String name;
		private String user;
		private String password;
		private String needAuthention;
		/**
		 * Both flags are kept as raw strings, and no boolean parsing happens in this class.
		 */
		private String isAllowAnonymous;
		
		public String getNeedAuthention() {
			return needAuthention;
		}

		public void setNeedAuthention(String needAuthention) {
			this.needAuthention = needAuthention;
		}
		
		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}
		
		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}
		
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		public String getIsAllowAnonymous() {
			return isAllowAnonymous;
		}

		public void setIsAllowAnonymous(String isAllowAnonymous) {
			this.isAllowAnonymous = isAllowAnonymous;
		}
	}

	public List<AccessSecuritySettingItem> getItems() {
		return items;
	}

	public void setItems(List<AccessSecuritySettingItem> items) {
		this.items = items;
	}
	
	/**
	 * Recreates the list if setItems left it null, then appends.
	 */
	public void addItem(AccessSecuritySettingItem item) {
		if (items == null)
			items = new ArrayList<AccessSecuritySettingItem>();
		items.add(item);
	}
}
