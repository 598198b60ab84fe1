package com.ibm.maestro.common.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * Utility class to handle DateTime format conversion.
 * 
 * 
 */
public class DateUtils {
	
	private final static SimpleDateFormat iso8601DateFormat;
	
	static {
		// The literal 'Z' is only correct because the formatter is set to GMT below.
		String format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		iso8601DateFormat = new SimpleDateFormat(format);
		iso8601DateFormat.setTimeZone( new SimpleTimeZone(0, "GMT") );
	}

	/**
	 * Formats a <code>Date</code> to a string using an ISO8601 dateTime format ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").
	 *
	 */
	public static String formatIso8601Date(Date date) {
		// SimpleDateFormat is not thread safe, so every use of the shared instance locks on it.
		synchronized(iso8601DateFormat) {
			return iso8601DateFormat.format(date);
		}
	}
	
	/**
	 * Parses a <code>String</code> into a <code>Date</code> using an ISO8601 dateTime format ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").
	 *
	 */
	public static Date parseIso8601Date(String dateString) throws ParseException {
		synchronized(iso8601DateFormat) {
			return iso8601DateFormat.parse(dateString);
		}
	}
    // get a copy of the date Formatter.  It is the caller's responsibility to synchronize if needed
    public static DateFormat getISO8601DateFormatter() {
    	// The clone is not shared with this class, so callers may use it without this class's
    	// lock.
    	return (DateFormat)iso8601DateFormat.clone();
    }
}
