package com.peldelia.access.http.impl.processor;

import com.allavan.system.exception.EOSRuntimeException;
import com.peldelia.ext.access.http.IUploadFile;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;

/**
 * Stores uploaded files. Each file gets a new unique name in the target directory and keeps the
 * extension of its client name. A file whose type (extension) is on the exclude list is refused.
 */
public final class UploadFileUtil {

	/**
	 * Error code of a refused file type; the parameters are the client file name and its type.
	 */
	public static final String EXCLUDED_TYPE_CODE = "12101006";

	/**
	 * Error code of a file that could not be written; the parameter is the target path.
	 */
	public static final String WRITE_FAILED_CODE = "12101005";

	private static volatile String[] excludeTypes = new String[0];

	private UploadFileUtil() {
	}

	/**
	 * Comma-separated file types that may not be uploaded, with or without the dot, in any letter
	 * case ("jsp, .EXE"). Null or blank allows every type.
	 */
	public static void setExcludeType(String types) {
		List<String> list = new ArrayList<String>();
		if (types != null) {
			for (String type : types.split(",")) {
				String t = normalizeType(type);
				if (t.length() > 0) {
					list.add(t);
				}
			}
		}
		excludeTypes = list.toArray(new String[0]);
	}

	/**
	 * Writes the item into dir (made when missing) and describes the stored file.
	 */
	public static IUploadFile doUploadFile(FileItem item, String dir) {
		String clientFileName = clientFileName(item.getName());
		String type = typeOf(clientFileName);
		if (isExcluded(type)) {
			throw new EOSRuntimeException(EXCLUDED_TYPE_CODE, new Object[] { clientFileName, type });
		}
		File directory = new File(dir);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		String storedName = UUID.randomUUID().toString().replace("-", "");
		if (type.length() > 0 && isPlainType(type)) {
			storedName = storedName + "." + type;
		}
		File target = new File(directory, storedName);
		long size = item.getSize();
		try {
			item.write(target);
		} catch (Exception e) {
			throw new EOSRuntimeException(WRITE_FAILED_CODE, new Object[] { target.getAbsolutePath() }, e);
		}
		return new StoredFile(clientFileName, size, target.getAbsolutePath());
	}

	private static boolean isExcluded(String type) {
		if (type.length() == 0) {
			return false;
		}
		String lower = type.toLowerCase(Locale.ENGLISH);
		for (String excluded : excludeTypes) {
			if (excluded.equals(lower)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The name without the directories some browsers send along, trimmed.
	 */
	private static String clientFileName(String name) {
		if (name == null) {
			return "";
		}
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(cut + 1).trim();
	}

	/**
	 * The extension of the name, without the dot; trailing dots and blanks, which some file
	 * systems drop, are not taken as part of the name.
	 */
	private static String typeOf(String fileName) {
		String name = fileName;
		while (name.endsWith(".") || name.endsWith(" ")) {
			name = name.substring(0, name.length() - 1);
		}
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).trim();
	}

	private static String normalizeType(String type) {
		String t = type.trim();
		while (t.startsWith(".")) {
			t = t.substring(1);
		}
		return t.trim().toLowerCase(Locale.ENGLISH);
	}

	private static boolean isPlainType(String type) {
		for (int i = 0; i < type.length(); i++) {
			char c = type.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '-') {
				return false;
			}
		}
		return true;
	}

	/**
	 * A stored upload.
	 */
	private static final class StoredFile implements IUploadFile, Serializable {

		private static final long serialVersionUID = 1L;

		private final String clientFileName;

		private final long size;

		private final String filePath;

		StoredFile(String clientFileName, long size, String filePath) {
			this.clientFileName = clientFileName;
			this.size = size;
			this.filePath = filePath;
		}

		public String getClientFileName() {
			return clientFileName;
		}

		public long getSize() {
			return size;
		}

		public String getFilePath() {
			return filePath;
		}

		@Override
		public String toString() {
			return clientFileName + " (" + size + " bytes) -> " + filePath;
		}
	}
}
