/* Stand-in for the platform's zip helper: zips a file or a directory tree, with Ant-style include/exclude patterns. */
package com.allavan.system.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	private ZipUtil() {
	}

	/** Zips a file (one entry by its name) or a directory (entries under its name) into zipFile. */
	public static void zip(File src, File zipFile) throws IOException {
		if (!src.exists()) {
			throw new IOException("not found: " + src);
		}
		ZipOutputStream out = open(zipFile);
		try {
			if (src.isFile()) {
				addFile(out, src, src.getName());
			} else {
				addTree(out, src, src.getName() + "/", null, null);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Zips the files under dir whose path relative to dir matches one of the comma-separated
	 * includes (all when blank) and none of the excludes. Patterns use "?", "*" and "**".
	 */
	public static void addFilesToZip(String zipPath, String dir, String includes, String excludes) throws IOException {
		File root = new File(dir);
		if (!root.isDirectory()) {
			throw new IOException("not a directory: " + dir);
		}
		ZipOutputStream out = open(new File(zipPath));
		try {
			addTree(out, root, "", patterns(includes), patterns(excludes));
		} finally {
			out.close();
		}
	}

	private static ZipOutputStream open(File zipFile) throws IOException {
		File parent = zipFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("cannot create directory " + parent);
		}
		return new ZipOutputStream(new FileOutputStream(zipFile));
	}

	private static void addTree(ZipOutputStream out, File dir, String prefix, List<String> includes, List<String> excludes)
			throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			String name = prefix + child.getName();
			if (child.isDirectory()) {
				addTree(out, child, name + "/", includes, excludes);
			} else if (accepted(name, includes, excludes)) {
				addFile(out, child, name);
			}
		}
	}

	private static void addFile(ZipOutputStream out, File file, String name) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(file.lastModified());
		out.putNextEntry(entry);
		InputStream in = new FileInputStream(file);
		try {
			FileUtil.copy(in, out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	private static List<String> patterns(String list) {
		List<String> result = new ArrayList<String>();
		if (list != null) {
			for (String p : list.split(",")) {
				p = p.trim().replace('\\', '/');
				if (p.length() > 0) {
					result.add(p.endsWith("/") ? p + "**" : p);
				}
			}
		}
		return result;
	}

	private static boolean accepted(String path, List<String> includes, List<String> excludes) {
		if (excludes != null) {
			for (String p : excludes) {
				if (match(p, path)) {
					return false;
				}
			}
		}
		if (includes == null || includes.isEmpty()) {
			return true;
		}
		for (String p : includes) {
			if (match(p, path)) {
				return true;
			}
		}
		return false;
	}

	static boolean match(String pattern, String path) {
		String[] ps = trimSlash(pattern).split("/");
		String[] ss = trimSlash(path).split("/");
		return matchSegments(ps, 0, ss, 0);
	}

	private static String trimSlash(String s) {
		while (s.startsWith("/")) {
			s = s.substring(1);
		}
		return s;
	}

	private static boolean matchSegments(String[] ps, int pi, String[] ss, int si) {
		if (pi == ps.length) {
			return si == ss.length;
		}
		if ("**".equals(ps[pi])) {
			for (int k = si; k <= ss.length; k++) {
				if (matchSegments(ps, pi + 1, ss, k)) {
					return true;
				}
			}
			return false;
		}
		return si < ss.length && matchName(ps[pi], 0, ss[si], 0) && matchSegments(ps, pi + 1, ss, si + 1);
	}

	private static boolean matchName(String p, int pi, String s, int si) {
		if (pi == p.length()) {
			return si == s.length();
		}
		char c = p.charAt(pi);
		if (c == '*') {
			for (int k = si; k <= s.length(); k++) {
				if (matchName(p, pi + 1, s, k)) {
					return true;
				}
			}
			return false;
		}
		return si < s.length() && (c == '?' || c == s.charAt(si)) && matchName(p, pi + 1, s, si + 1);
	}
}
