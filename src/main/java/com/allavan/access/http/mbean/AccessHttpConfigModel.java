/*
 * Carries the Access-Http settings as a bean, with the file-upload settings grouped in a nested
 * FileUploadConfig object. All access goes through getters and setters; the class checks no value.
 */
package com.allavan.access.http.mbean;

import com.allavan.common.config.mbean.IConfigModel;

import java.io.Serializable;

/**
 * The Access-Http settings that AccessHttpConfigHandler reads and writes: request encoding, file
 * upload, the wait for the model load (suspend, seconds), the login filter and the portal mode.
 */
public class AccessHttpConfigModel implements IConfigModel {

	private static final long serialVersionUID = 1L;

	private String encoding;

	private int suspend;

	/**
	 * Comma-separated URL patterns, the form UserLoginCheckedFilter splits. A URL matched by both
	 * lists needs no login, because the filter asks for one only on include matches outside the
	 * exclude list.
	 */
	private String loginExcludeUrls;

	private String loginIncludeUrls;

	/**
	 * UserLoginCheckedFilter redirects to the context path followed by its error page, so a value
	 * such as /login.jsp keeps its leading slash.
	 */
	private String loginErrorPage;

	private boolean portal;

	/**
	 * Starts as an empty group rather than null, so getFileUploadConfig returns an object until a
	 * caller sets null.
	 */
	private FileUploadConfig fileUploadConfig = new FileUploadConfig();

	/**
	 * The FileUpload group: excluded file types, in-memory and maximum size (bytes), temp directory.
	 */
	public static class FileUploadConfig implements Serializable {

		/**
		 * The nested class declares Serializable and this id itself, since a static nested class
		 * takes neither from the outer model.
		 */
		private static final long serialVersionUID = 1L;

		private String exclude;

		private int inMemorySize;

		/**
		 * As ints, the sizes reach at most 2147483647 bytes, about 2 GiB.
		 */
		private int maxSize;

		private String tempDir;

		public String getExclude() {
			return exclude;
		}

		public void setExclude(String exclude) {
			this.exclude = exclude;
		}

		public int getInMemorySize() {
			return inMemorySize;
		}

		public void setInMemorySize(int inMemorySize) {
			this.inMemorySize = inMemorySize;
		}

		public int getMaxSize() {
			return maxSize;
		}

		public void setMaxSize(int maxSize) {
			this.maxSize = maxSize;
		}

		public String getTempDir() {
			return tempDir;
		}

		public void setTempDir(String tempDir) {
			this.tempDir = tempDir;
		}
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public int getSuspend() {
		return suspend;
	}

	public void setSuspend(int suspend) {
		this.suspend = suspend;
	}

	public String getLoginExcludeUrls() {
		return loginExcludeUrls;
	}

	public void setLoginExcludeUrls(String loginExcludeUrls) {
		this.loginExcludeUrls = loginExcludeUrls;
	}

	public String getLoginIncludeUrls() {
		return loginIncludeUrls;
	}

	public void setLoginIncludeUrls(String loginIncludeUrls) {
		this.loginIncludeUrls = loginIncludeUrls;
	}

	public String getLoginErrorPage() {
		return loginErrorPage;
	}

	public void setLoginErrorPage(String loginErrorPage) {
		this.loginErrorPage = loginErrorPage;
	}

	public boolean isPortal() {
		return portal;
	}

	public void setPortal(boolean portal) {
		this.portal = portal;
	}

	public FileUploadConfig getFileUploadConfig() {
		return fileUploadConfig;
	}

	public void setFileUploadConfig(FileUploadConfig fileUploadConfig) {
		this.fileUploadConfig = fileUploadConfig;
	}
}
