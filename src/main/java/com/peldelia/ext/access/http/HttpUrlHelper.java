package com.peldelia.ext.access.http;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request path inside the web application and the URL patterns of interceptors and processors.
 * <p>
 * Patterns follow the servlet filter-mapping rules: "/*" (everything), "/dir/*" ("/dir" and all
 * below it), "*.ext" (a last segment ending with ".ext") and an exact path. A processor suffix that
 * starts with a dot, such as ".download", is taken as "*.download". Patterns are trimmed.
 */
public final class HttpUrlHelper {

	private HttpUrlHelper() {
	}

	/**
	 * The request URI without the context path, with path parameters (";jsessionid=...") removed,
	 * %XX escapes decoded (UTF-8) and "." / ".." segments resolved, so "/a/..;x/b" is "/b". Never
	 * null; the root is "/".
	 */
	public static String getRequestUrl(HttpServletRequest request, HttpServletResponse response) {
		String uri = request.getRequestURI();
		if (uri == null) {
			return "/";
		}
		String contextPath = request.getContextPath();
		if (contextPath != null && contextPath.length() > 0 && uri.startsWith(contextPath)) {
			uri = uri.substring(contextPath.length());
		}
		return normalize(uri);
	}

	/**
	 * True when the url matches one of the patterns.
	 */
	public static boolean isIn(String url, String[] patterns) {
		if (url == null || patterns == null) {
			return false;
		}
		for (String pattern : patterns) {
			if (matchFiltersURL(pattern, url)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the url (a path inside the web application) matches the pattern.
	 */
	public static boolean matchFiltersURL(String pattern, String url) {
		if (pattern == null || url == null) {
			return false;
		}
		String p = pattern.trim();
		if (p.length() == 0) {
			return false;
		}
		if (p.startsWith(".")) {
			p = "*" + p;
		}
		if (p.equals(url)) {
			return true;
		}
		if (p.equals("/*")) {
			return true;
		}
		if (p.endsWith("/*")) {
			String dir = p.substring(0, p.length() - 2);
			return url.equals(dir) || url.startsWith(dir + "/");
		}
		if (p.startsWith("*.")) {
			String ext = p.substring(1);
			if (ext.length() < 2 || ext.indexOf('/') >= 0) {
				return false;
			}
			int slash = url.lastIndexOf('/');
			return url.endsWith(ext) && url.length() - ext.length() > slash;
		}
		return false;
	}

	private static String normalize(String rawPath) {
		List<String> segments = new ArrayList<String>();
		String[] parts = rawPath.split("/", -1);
		for (String part : parts) {
			int semicolon = part.indexOf(';');
			if (semicolon >= 0) {
				part = part.substring(0, semicolon);
			}
			part = decode(part);
			if (part.length() == 0 || part.equals(".")) {
				continue;
			}
			if (part.equals("..")) {
				if (!segments.isEmpty()) {
					segments.remove(segments.size() - 1);
				}
				continue;
			}
			segments.add(part);
		}
		StringBuilder path = new StringBuilder();
		for (String segment : segments) {
			path.append('/').append(segment);
		}
		String last = parts.length == 0 ? "" : parts[parts.length - 1];
		boolean trailingSlash = rawPath.endsWith("/") || last.equals(".") || last.equals("..");
		if (path.length() == 0 || trailingSlash) {
			path.append('/');
		}
		return path.toString();
	}

	/**
	 * Decodes %XX escapes as UTF-8; a malformed escape is kept as it is.
	 */
	private static String decode(String text) {
		if (text.indexOf('%') < 0) {
			return text;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2))) {
				bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 3;
				continue;
			}
			if (bytes.size() > 0) {
				out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				bytes.reset();
			}
			out.append(c);
			i++;
		}
		if (bytes.size() > 0) {
			out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		}
		return out.toString();
	}

	private static boolean isHex(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}
}
