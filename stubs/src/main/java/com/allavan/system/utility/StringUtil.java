/* Stand-in for the platform's string helper: null and blank checks, tokenizing and concatenation. */
package com.allavan.system.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtil {

	private StringUtil() {
	}

	/** True for null or "". */
	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotNull(String str) {
		return !isNull(str);
	}

	/** True for null or "". */
	public static boolean isEmpty(String str) {
		return isNull(str);
	}

	/** True for null, "" or whitespace only. */
	public static boolean isNullOrBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotNullAndBlank(String str) {
		return !isNullOrBlank(str);
	}

	/** Splits at any of the delimiter characters, trims each token and drops empty ones. */
	public static String[] tokenizeToStringArray(String str, String delimiters) {
		if (str == null) {
			return new String[0];
		}
		StringTokenizer st = new StringTokenizer(str, delimiters);
		List<String> tokens = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			if (token.length() > 0) {
				tokens.add(token);
			}
		}
		return tokens.toArray(new String[tokens.size()]);
	}

	public static String concat(Object... parts) {
		StringBuilder sb = new StringBuilder();
		if (parts != null) {
			for (Object part : parts) {
				sb.append(part);
			}
		}
		return sb.toString();
	}
}
