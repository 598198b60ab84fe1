/*
 * Formats and parses timestamps in a fixed ISO 8601 pattern with millisecond precision, always
 * read and written in GMT so the literal trailing 'Z' is accurate; each call builds its own
 * formatter, so callers share no formatter state.
 */
package com.ibm.maestro.common.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public class DateUtils {
  /**
   * @return The ISO8601 DateTime.
   */
  public static String formatIso8601Date(Date date) {
    return getISO8601DateFormatter().format(date);
  }

  public static Date parseIso8601Date(String dateString) throws ParseException {
    return getISO8601DateFormatter().parse(dateString);
  }

  public static DateFormat getISO8601DateFormatter() {
    DateFormat ISO8601DateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    ISO8601DateFormatter.setTimeZone(new SimpleTimeZone(0, "GMT"));
    return ISO8601DateFormatter;
  }

  public static String getLocalTimeFromISO8601Date(String value) {
    try {
      // Date.toString renders the instant in the JVM default time zone, and unparsable input is
      // handed back unchanged rather than failing.
      return parseIso8601Date(value).toString();
    } catch (ParseException e) {
      return value;
    }
  }
}
