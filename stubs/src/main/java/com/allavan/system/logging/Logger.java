/* Stand-in for the platform's logger: hands every message on to java.util.logging. */
package com.allavan.system.logging;

import java.text.MessageFormat;
import java.util.logging.Level;

public class Logger {

	private final java.util.logging.Logger delegate;

	public Logger(String name) {
		this.delegate = java.util.logging.Logger.getLogger(name);
	}

	public boolean isTraceEnabled() {
		return delegate.isLoggable(Level.FINER);
	}

	public boolean isDebugEnabled() {
		return delegate.isLoggable(Level.FINE);
	}

	public boolean isErrorEnabled() {
		return delegate.isLoggable(Level.SEVERE);
	}

	public void trace(String msg) {
		log(Level.FINER, msg, null);
	}

	public void trace(Throwable t) {
		log(Level.FINER, null, t);
	}

	public void trace(String msg, Throwable t) {
		log(Level.FINER, msg, t);
	}

	public void debug(String msg) {
		log(Level.FINE, msg, null);
	}

	public void debug(Throwable t) {
		log(Level.FINE, null, t);
	}

	public void debug(String msg, Throwable t) {
		log(Level.FINE, msg, t);
	}

	public void info(String msg) {
		log(Level.INFO, msg, null);
	}

	public void info(Throwable t) {
		log(Level.INFO, null, t);
	}

	public void info(String msg, Throwable t) {
		log(Level.INFO, msg, t);
	}

	public void warn(String msg) {
		log(Level.WARNING, msg, null);
	}

	public void warn(Throwable t) {
		log(Level.WARNING, null, t);
	}

	public void warn(String msg, Throwable t) {
		log(Level.WARNING, msg, t);
	}

	public void error(String msg) {
		log(Level.SEVERE, msg, null);
	}

	public void error(Throwable t) {
		log(Level.SEVERE, null, t);
	}

	public void error(String msg, Throwable t) {
		log(Level.SEVERE, msg, t);
	}

	/** The message may hold {0}, {1}... placeholders filled from params. */
	public void error(String msg, Object[] params) {
		if (!delegate.isLoggable(Level.SEVERE)) {
			return;
		}
		String text = msg;
		if (msg != null && params != null && params.length > 0) {
			try {
				text = MessageFormat.format(msg, params);
			} catch (IllegalArgumentException e) {
				text = msg;
			}
		}
		log(Level.SEVERE, text, null);
	}

	private void log(Level level, String msg, Throwable t) {
		if (!delegate.isLoggable(level)) {
			return;
		}
		if (msg == null && t != null) {
			msg = String.valueOf(t);
		}
		delegate.logp(level, delegate.getName(), null, msg, t);
	}
}
