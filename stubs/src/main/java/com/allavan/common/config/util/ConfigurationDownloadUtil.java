/* Stand-in for the platform's configuration download helper: turns a requested type into a safe file name part. */
package com.allavan.common.config.util;

public class ConfigurationDownloadUtil {

	private ConfigurationDownloadUtil() {
	}

	/**
	 * The type name without any path and with only letters, digits, "_", "-" and "." kept, so it
	 * can name a file in the download directory: "../a/user config" gives "userconfig".
	 */
	public static String getRealTypeName(String typeName) {
		if (typeName == null) {
			return null;
		}
		String name = typeName.replace('\\', '/');
		name = name.substring(name.lastIndexOf('/') + 1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || (c == '.' && sb.length() > 0)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
