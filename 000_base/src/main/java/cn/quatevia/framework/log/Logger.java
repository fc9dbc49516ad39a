/*
 * Thin wrapper over a java.util.logging logger, made only through LogFactory because its
 * constructor is package-private.
 */
package cn.quatevia.framework.log;

import java.util.logging.Level;

/**
 * Writes through java.util.logging; info takes a String.format pattern.
 */
public class Logger {
	private final java.util.logging.Logger logger;

	Logger(java.util.logging.Logger logger) {
		this.logger = logger;
	}

	public void info(String format, Object... args) {
		// Checking the level first skips the String.format work when INFO is off.
		if (logger.isLoggable(Level.INFO)) {
			logger.info(String.format(format, args));
		}
	}

	public void error(String message, Throwable e) {
		logger.log(Level.SEVERE, message, e);
	}
}
