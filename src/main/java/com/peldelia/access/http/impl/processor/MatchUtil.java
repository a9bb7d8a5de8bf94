package com.peldelia.access.http.impl.processor;

import java.util.ArrayList;
import java.util.List;

/**
 * Ant-style path patterns on "/" paths: "?" is one character, "*" any characters inside one
 * segment, "**" any number of whole segments (none included). A pattern ending with "/" is taken
 * as ending with "/**". Empty segments do not count, so a leading or doubled "/" makes no
 * difference. Matching is case-sensitive.
 */
public final class MatchUtil {

	private MatchUtil() {
	}

	public static boolean matchPath(String pattern, String path) {
		if (pattern == null || path == null) {
			return false;
		}
		String p = pattern.trim();
		if (p.endsWith("/")) {
			p = p + "**";
		}
		List<String> patternSegments = segments(p);
		List<String> pathSegments = segments(path);
		return matchSegments(patternSegments, 0, pathSegments, 0);
	}

	private static List<String> segments(String text) {
		List<String> result = new ArrayList<String>();
		for (String part : text.split("/")) {
			if (part.length() > 0) {
				result.add(part);
			}
		}
		return result;
	}

	private static boolean matchSegments(List<String> pattern, int pi, List<String> path, int si) {
		while (pi < pattern.size()) {
			String segment = pattern.get(pi);
			if (segment.equals("**")) {
				// Skip repeated "**"; then try every number of segments for it.
				while (pi + 1 < pattern.size() && pattern.get(pi + 1).equals("**")) {
					pi++;
				}
				if (pi + 1 == pattern.size()) {
					return true;
				}
				for (int k = si; k <= path.size(); k++) {
					if (matchSegments(pattern, pi + 1, path, k)) {
						return true;
					}
				}
				return false;
			}
			if (si >= path.size() || !matchSegment(segment, path.get(si))) {
				return false;
			}
			pi++;
			si++;
		}
		return si == path.size();
	}

	/**
	 * "?" and "*" inside one segment.
	 */
	private static boolean matchSegment(String pattern, String text) {
		int p = 0;
		int t = 0;
		int starP = -1;
		int starT = -1;
		while (t < text.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
				p++;
				t++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				starP = p++;
				starT = t;
			} else if (starP >= 0) {
				p = starP + 1;
				t = ++starT;
			} else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*') {
			p++;
		}
		return p == pattern.length();
	}
}
