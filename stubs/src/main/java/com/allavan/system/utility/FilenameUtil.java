/* Stand-in for the platform's file name helper: "/" separators with "." and ".." segments resolved. */
package com.allavan.system.utility;

import java.util.LinkedList;

public class FilenameUtil {

	private FilenameUtil() {
	}

	/**
	 * "C:\a\.\b\..\c" becomes "C:/a/c", "/x//y/../z/" becomes "/x/z". A ".." above the root is
	 * dropped, above the start of a relative path it is kept.
	 */
	public static String normalizeInUnixStyle(String path) {
		if (path == null) {
			return null;
		}
		String p = path.replace('\\', '/');
		String prefix = "";
		if (p.length() >= 2 && p.charAt(1) == ':') {
			prefix = p.substring(0, 2);
			p = p.substring(2);
		}
		boolean absolute = p.startsWith("/");
		if (absolute) {
			prefix = prefix + "/";
		}
		LinkedList<String> parts = new LinkedList<String>();
		for (String part : p.split("/")) {
			if (part.length() == 0 || ".".equals(part)) {
				continue;
			}
			if ("..".equals(part)) {
				if (!parts.isEmpty() && !"..".equals(parts.getLast())) {
					parts.removeLast();
				} else if (!absolute) {
					parts.add(part);
				}
				continue;
			}
			parts.add(part);
		}
		StringBuilder sb = new StringBuilder(prefix);
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) {
				sb.append('/');
			}
			sb.append(parts.get(i));
		}
		return sb.toString();
	}
}
