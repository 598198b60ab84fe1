/*
 * Parses date strings in many textual forms into Date values, and formats a Date as an RFC 3339
 * timestamp in GMT. parseDate walks the static pattern list in order with one lenient, US-locale
 * formatter. It returns the first successful parse, and logs a warning and returns null when
 * nothing fits. The order of the patterns is part of the behaviour, so adding or moving one can
 * change how a given string is read.
 */
package com.ibm.maestro.util;

import com.ibm.maestro.util.i18n.UtilMessages;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DateUtil {

	private static final String CLASS_NAME = DateUtil.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	private static TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");

	private static String RFC3339Format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private static final MessageFormatter msgFormatter = UtilMessages.utilMessageFormatter;

	/**
	 * Ordered from more to less specific, because parse(String) may stop before the end of the
	 * text and the first pattern that matches a prefix wins; a full timestamp tried against
	 * yyyy-MM-dd first would lose its time.
	 */
	private static String[] formats = {
			RFC3339Format, // RFC3339: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
			"yyyy-MM-dd'T'HH:mm:ss'Z'",
			"EEE, dd MMM yyyy HH:mm:ss Z",  // Typical RFC822: EEE, dd MMM yyyy HH:mm:ss Z
			"EEE, dd MMM yyyy HH:mm:ss z",
			"EEE, dd MMM yyyy HH:mm:ss",
			"EEE, dd MMM yyyy HH:mm z",
			"EEE, dd MMM yyyy HH:mm",
			"EEE, dd MMM yy HH:mm:ss z",
			"EEE, dd MMM yy HH:mm:ss",
			"EEE, dd MMM yy HH:mm z",
			"EEE, dd MMM yy HH:mm",
			"EEE, dd MMM yyyy",
			"EEE, dd-MMM-yy HH:mm:ss z",  // Netscape's original cookie: EEE, dd-MMM-yy HH:mm:ss z
			"EEE, dd-MMM-yy HH:mm:ss",
			"EEE, dd-MMM-yy HH:mm z",
			"EEE, dd-MMM-yy HH:mm",
			"EEE, dd-MMM-yyyy HH:mm:ss z",
			"EEE, dd-MMM-yyyy HH:mm:ss",
			"EEE, dd-MMM-yyyy HH:mm z",
			"EEE, dd-MMM-yyyy HH:mm",
			"EEE, MMM dd yy HH:mm:ss z",
			"EEE, MMM dd yy HH:mm:ss",
			"EEE, MMM dd yy HH:mm z",
			"EEE, MMM dd yy HH:mm",
			"EEE, MMM dd yyyy HH:mm:ss z",
			"EEE, MMM dd yyyy HH:mm:ss",
			"EEE, MMM dd yyyy HH:mm z",
			"EEE, MMM dd yyyy HH:mm",
			"EEE dd-MMM-yy HH:mm:ss z",
			"EEE dd-MMM-yy HH:mm:ss",
			"EEE dd-MMM-yy HH:mm z",
			"EEE dd-MMM-yy HH:mm",
			"EEE dd-MMM-yyyy HH:mm:ss z",
			"EEE dd-MMM-yyyy HH:mm:ss",
			"EEE dd-MMM-yyyy HH:mm z",
			"EEE dd-MMM-yyyy HH:mm",
			"EEE MMM dd yy HH:mm:ss z",
			"EEE MMM dd yy HH:mm:ss",
			"EEE MMM dd yy HH:mm z",
			"EEE MMM dd yy HH:mm",
			"EEE MMM dd yyyy HH:mm:ss z",
			"EEE MMM dd yyyy HH:mm:ss",
			"EEE MMM dd yyyy HH:mm z",
			"EEE MMM dd yyyy HH:mm",
			"EEE dd MMM yyyy HH:mm:ss z",
			"EEE dd MMM yyyy HH:mm:ss",
			"EEE dd MMM yyyy HH:mm z",
			"EEE dd MMM yyyy HH:mm",
			"EEE dd MMM yy HH:mm:ss z",
			"EEE dd MMM yy HH:mm:ss",
			"EEE dd MMM yy HH:mm z",
			"EEE dd MMM yy HH:mm",
			"EEE dd MMM yyyy",
			"dd-MMM-yy HH:mm:ss z",  // No weekday format
			"dd-MMM-yy HH:mm:ss",
			"dd-MMM-yy HH:mm z",
			"dd-MMM-yy HH:mm",
			"dd-MMM-yyyy HH:mm:ss z",
			"dd-MMM-yyyy HH:mm:ss",
			"dd-MMM-yyyy HH:mm z",
			"dd-MMM-yyyy HH:mm",
			"MMM dd yy HH:mm:ss z", // No weekday format
			"MMM dd yy HH:mm:ss",
			"MMM dd yy HH:mm z",
			"MMM dd yy HH:mm",
			"MMM dd yyyy HH:mm:ss z",
			"MMM dd yyyy HH:mm:ss",
			"MMM dd yyyy HH:mm z",
			"MMM dd yyyy HH:mm",
			"dd MMM yyyy HH:mm:ss z",  // No weekday format
			"dd MMM yyyy HH:mm:ss",
			"dd MMM yyyy HH:mm z",
			"dd MMM yyyy HH:mm",
			"dd MMM yy HH:mm:ss z",
			"dd MMM yy HH:mm:ss",
			"dd MMM yy HH:mm z",
			"dd MMM yy HH:mm",
			"yyyy-MM-dd'T'HH:mm:ss.SSSz",
			"yyyy-MM-dd'T'HH:mm:ss.SSS", //ECMA script standard: yyyy-MM-dd'T'HH:mm:ss.SSS
			"yyyy-MM-dd'T'HH:mm:ssz",
			"yyyy-MM-dd'T'HH:mm:ss", //ECMA script standard: yyyy-MM-dd'T'HH:mm:ss
			"yyyy-MM-dd'T'HH:mmz",
			"yyyy-MM-dd'T'HH:mm", //ECMA script standard: yyyy-MM-dd'T'HH:mm
			"yyyy-MM-dd", "yyyy-MM",
			"yyyyMMdd",
			"yyMMdd",
			"dd MMM yyyy", "dd-MMM-yyyy", "yyyy"
	};

	public static Date parseDate(String date) {
		if(date != null) {
			// Trimming lets leading and trailing whitespace pass.
			date = date.trim();
			// A fresh formatter per call avoids sharing a SimpleDateFormat, which is not
			// thread-safe; Locale.US keeps English day and month names parseable whatever the
			// default locale.
			SimpleDateFormat sdf = new SimpleDateFormat(formats[0], Locale.US);
			// Lenient parsing lets out-of-range fields roll over, so a 13th month becomes the
			// first month of the next year instead of failing.
			sdf.setLenient(true);
			// Text without its own zone is read as GMT; patterns with z or Z take the zone from
			// the text.
			sdf.setTimeZone(GMT_TIME_ZONE);
			for (String pattern : formats) {
				try {
					// Example: a timestamp ending in seconds and then Z fails the first pattern
					// where .SSS is expected, and the second pattern returns it.
					sdf.applyPattern(pattern);
					return sdf.parse(date);
				} catch (ParseException ex) {
					continue;
				}
			}
		}
		// Reached for null input and when every pattern fails; the warning carries the trimmed
		// input.
		logger.log(Level.WARNING, msgFormatter.getLogMessage("DATEUTIL_PARSEDATE_UNSUPPORTED"), date);
		return null;
	}

	public static String fromatRFC3339(Date d) {
		StringBuffer rfc3339 = new StringBuffer();
		SimpleDateFormat sdf = new SimpleDateFormat(RFC3339Format);
		// The literal 'Z' in the pattern is only correct because the formatter is set to GMT here.
		sdf.setTimeZone(GMT_TIME_ZONE);
		// Appends the formatted text to the buffer; this overload needs a FieldPosition, whose
		// result is not used.
		sdf.format(d, rfc3339, new FieldPosition(0));
		return rfc3339.toString();
	}

}
