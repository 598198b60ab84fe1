/*
 * Stand-in for the zero web runtime's logging helper: logs through java.util.logging,
 * formatting the message with its parameters.
 */
package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogHelper {

	public static void log(Logger logger, Level level, String className, String methodName, String message) {
		logger.logp(level, className, methodName, message);
	}

	public static void log(Logger logger, Level level, String className, String methodName, String message, Object param) {
		logger.logp(level, className, methodName, message, param);
	}

	public static void log(Logger logger, Level level, String className, String methodName, String message, Object[] params) {
		logger.logp(level, className, methodName, message, params);
	}

	public static void log(Logger logger, Level level, String className, String methodName, String message, Throwable thrown) {
		logger.logp(level, className, methodName, message, thrown);
	}

	public static void log(Logger logger, Level level, String className, String methodName, String message, Object[] params, Throwable thrown) {
		if (logger.isLoggable(level)) {
			String text = params == null ? message : java.text.MessageFormat.format(message, params);
			logger.logp(level, className, methodName, text, thrown);
		}
	}

	public static void log(Logger logger, Level level, String className, String methodName, String message, Object param, Throwable thrown) {
		log(logger, level, className, methodName, message, new Object[] { param }, thrown);
	}

	public static void log(Logger logger, Level level, String className, String methodName, String message, Object param1, Object param2) {
		logger.logp(level, className, methodName, message, new Object[] { param1, param2 });
	}
}
