package com.peldelia.ext.access.http;

/**
 * A file uploaded with a multipart request and stored on the server.
 */
public interface IUploadFile {

	/**
	 * The file name the client sent, without its directories.
	 */
	String getClientFileName();

	/**
	 * The size in bytes.
	 */
	long getSize();

	/**
	 * The absolute path of the stored file.
	 */
	String getFilePath();

}
