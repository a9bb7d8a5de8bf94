/* Stand-in for the platform's engine log factory: the engine log of file uploads. */
package com.peldelia.ext.common.logging;

public class LoggerFactory {

	private static final EngineLogger UPLOAD = new EngineLogger("upload");

	private LoggerFactory() {
	}

	public static EngineLogger getUploadFileCurrentEngineLogger() {
		return UPLOAD;
	}
}
