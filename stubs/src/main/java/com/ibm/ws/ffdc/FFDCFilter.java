/*
 * Stand-in for the platform's first-failure data capture filter (com.ibm.ws.ffdc): the
 * exception, its source and probe are logged through java.util.logging.
 */
package com.ibm.ws.ffdc;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every overload ends in the five-argument form, which logs at FINE only and appends the object
 * array when one is given.
 */
public class FFDCFilter {

	private static final Logger logger = Logger.getLogger("com.ibm.ws.ffdc");

	public static void processException(Throwable th, String sourceId, String probeId) {
		processException(th, sourceId, probeId, null, null);
	}

	public static void processException(Throwable th, String sourceId, String probeId, Object callerThis) {
		processException(th, sourceId, probeId, callerThis, null);
	}

	public static void processException(Throwable th, String sourceId, String probeId, Object[] objectArray) {
		processException(th, sourceId, probeId, null, objectArray);
	}

	public static void processException(Throwable th, String sourceId, String probeId, Object callerThis, Object[] objectArray) {
		if (logger.isLoggable(Level.FINE)) {
			String data = objectArray == null ? "" : " " + Arrays.deepToString(objectArray);
			logger.logp(Level.FINE, sourceId, probeId, "FFDC " + sourceId + ":" + probeId + data, th);
		}
	}
}
