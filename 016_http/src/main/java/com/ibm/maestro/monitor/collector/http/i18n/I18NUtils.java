package com.ibm.maestro.monitor.collector.http.i18n;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.ffdc.FFDCFilter;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * In each public method, a missing key or a malformed template does not reach the caller as an
 * exception. It is recorded through FFDC and a SEVERE record, and text built from the key itself
 * is returned or logged in its place.
 */
public class I18NUtils {

	  /**
     * The copyright notice.
     */
    private static final String COPYRIGHT = "(C) COPYRIGHT "
            + "Northwind Systems Ltd., 2010, 2011" + ". "
            + "All Rights Reserved. "
            + "Licensed Materials - Property of Northwind. "
            + "US Government Users Restricted Rights - Use, duplication or disclosure restricted "
            + "by GSA ADP Schedule Contract with Northwind Systems Ltd.";

    /** Default constructor. */
    public I18NUtils() {
        // do nothing
    }

    /**
     * The class name.
     */
    private final static String CLASS_NAME = I18NUtils.class.getCanonicalName();

    /**
     * The logger.
     */
    private final static Logger logger = Logger.getLogger(CLASS_NAME, I18NMessages.TR_RESOURCE_BUNDLE);

    static final long serialVersionUID = 6559321218565591301L;

    /**
     * Logs the log record.
     *
     * @param level the log level.
     * @param sourceClass the class making this logger call.
     * @param sourceMethod the method making this logger call.
     * @param i18nMsgId the message identifier for the message in the resource bundle corresponding to this package.
     * @param params the parameters referenced by the arguments.
     */
    public static void log(final Level level, final String sourceClass,
            final String sourceMethod, final String i18nMsgId,
            final Object... params) {

    	// Only MissingResourceException is handled. The fallback records the missing key, then
    	// logs the request again as plain text so the original details still reach the log.
    	try {
            if (logger.isLoggable(level)) {
                logger.logp(level, sourceClass, sourceMethod, i18nMsgId, params);
            }
        }
        catch (final MissingResourceException e) {
            /*
             * FFDC
             */
            FFDCFilter.processException(e,
                    "com.ibm.maestro.monitor.collector.http.i18n.I18NUtils",
                    "66", null, new Object[] { level, sourceClass, sourceMethod, i18nMsgId,
                    params });

            /*
             * Log the missing resource.
             */
            logger.logp(Level.SEVERE, CLASS_NAME, "log", I18NMessages.CWZMO2300E, i18nMsgId);

            /*
             * Log the requested message.
             */
            logger.logp(level, sourceClass, sourceMethod,
                    formatError(i18nMsgId, params));
        }
    }

	/**
	 * @param i18nMsgId the message identifier for the message in the
	 *                  resource bundle corresponding to this package.
	 * @return the formatted message string (doesn't log it).
	 */
	public static String format(final String i18nMsgId) {
	     // A null locale makes getResourceBundle use the default-locale bundle.
	     return format(null, i18nMsgId);
    }

	/**
	 * @param locale the requested locale, may be null.
	 * @param i18nMsgId the message identifier for the message in the
	 *                  resource bundle corresponding to this package.
	 * @return the formatted message string (doesn't log it).
	 */
	public static String format(final Locale locale, final String i18nMsgId) {
		String msg = null;

		// getResourceBundle throws MissingResourceException when the bundle itself cannot be
		// found, and that case lands in this catch too.
		try {
			/*
			 * Get the message, which may throw a MissingResourceException.
			 */
			msg = getResourceBundle(locale).getString(i18nMsgId);
		}
		catch (final MissingResourceException e) {
	        /*
	         * FFDC
	         */
		    FFDCFilter.processException(e,
		            "com.ibm.maestro.monitor.collector.http.i18n.I18NUtils",
		            "94", null, new Object[] { locale, i18nMsgId });

            /*
			 * Log the missing resource.
			 */
            logger.logp(Level.SEVERE, CLASS_NAME, "format", I18NMessages.CWZMO2300E, i18nMsgId);

            /*
             * Return the message identifier as the message. The record logged
             * above will include information about the missing resource.
             */
            msg = i18nMsgId;
		}

		return msg;
	}

    /**
     * @param i18nMsgId the message identifier for the message in the
     *                  resource bundle corresponding to this package.
     * @param params the parameters referenced by the arguments.
     * @return the formatted message string (doesn't log it).
     */
	public static String format(final String i18nMsgId, final Object... params) {
        return format(null, i18nMsgId, params);
    }

    /**
     * @param locale the requested locale, may be null.
     * @param i18nMsgId the message identifier for the message in the
     *                  resource bundle corresponding to this package.
     * @param params the parameters referenced by the arguments.
     * @return the formatted message string (doesn't log it).
     */
    public static String format(final Locale locale, final String i18nMsgId, final Object... params) {
        String msg = null;

        // On a missing key the key is formatted with the params. A key with no braces formats to
        // itself and the params are dropped, so "K" with "a" gives just "K".
        try {
            /*
             * Get the message, which may throw a MissingResourceException.
             */
            msg = formatMsg(getResourceBundle(locale).getString(i18nMsgId), params);
        }
        catch (final MissingResourceException e) {
            /*
             * FFDC
             */
            FFDCFilter.processException(e,
                    "com.ibm.maestro.monitor.collector.http.i18n.I18NUtils",
                    "125", null, new Object[] { locale, i18nMsgId, params });

            /*
             * Log the missing resource.
             */
            logger.logp(Level.SEVERE, CLASS_NAME, "format", I18NMessages.CWZMO2300E, i18nMsgId);

            /*
             * Return the message identifier formatted with its arguments. The
             * record logged above will include information about the missing resource.
             */
            msg = formatError(i18nMsgId, params);
        }

        return msg;
    }

	/**
     * @param msgTemplate the message template.
     * @param params the parameters referenced by the template.
	 * @return The message.
	 */
	public static String formatMsg(final String msgTemplate, final Object... params) {
	    String formattedMsg = null;

	    // Single quotes are escape marks for MessageFormat: "don't {0}" renders as "dont {0}" with
	    // no substitution. An unmatched brace such as "x {0" throws IllegalArgumentException,
	    // which is caught below.
	    try {
	        /*
	         * Format the message template.
	         */
	        formattedMsg = MessageFormat.format(msgTemplate, params);
        }
	    catch (final IllegalArgumentException e) {
            /*
             * FFDC
             */
            FFDCFilter.processException(e,
                    "com.ibm.maestro.monitor.collector.http.i18n.I18NUtils",
                    "144", null, new Object[] { msgTemplate, params });

            /*
             * Log the formatting problem.
             */
            logger.logp(Level.SEVERE, CLASS_NAME, "formatMsg", I18NMessages.CWZMO2399E);

            /*
             * Return a fallback rendering of the template and its arguments.
             */
            formattedMsg = formatError(msgTemplate, params);
	    }

	    return formattedMsg;
	}

    /**
	 * @param msgTemplate the message template.
	 * @param params the parameters referenced by the template.
	 * @return The message.
	 */
	private static String formatError(final String msgTemplate, final Object... params) {
		String formattedMsg = null;

		try {
			// The input is either a bare key or a template that has just failed in formatMsg. The
			// second kind fails again here and drops to the plain listing.
			formattedMsg = MessageFormat.format(msgTemplate, params);
		}
		catch (final IllegalArgumentException e) {
			/*
			 * FFDC
			 */
			FFDCFilter.processException(e,
					"com.ibm.maestro.monitor.collector.http.i18n.I18NUtils",
					"157", null, new Object[] { msgTemplate, params });

			/*
			 * Formatting failed, so build a plain representation of the
			 * template and its arguments that might be helpful for debugging.
			 */
			final StringBuilder strBld = new StringBuilder("    ");
			strBld.append(msgTemplate);

			int argIndex = 0;

			// params must be non-null here. Null elements are appended as "null".
			for (final Object obj : params) {
				strBld.append(System.getProperty("line.separator"));
				strBld.append("        ");
				strBld.append(argIndex++);
				strBld.append(" = ");
				strBld.append(obj);
			}

			formattedMsg = strBld.toString();
		}

		return formattedMsg;
	}

	/**
	 * @param requestedLocale The requested locale for the response. Can be null.
	 * @return The locale specific resource bundle.
	 */
	protected static ResourceBundle getResourceBundle(final Locale requestedLocale) {
        // bundle stays null only when requestedLocale is null, because getBundle throws rather
        // than returning null.
        ResourceBundle bundle = null;

        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "requestedLocale = " + requestedLocale);
        }

        if (requestedLocale != null) {
            /*
             * ResourceBundle.getBundle() uses a simple algorithm for looking for locale
             * specific resources.
             *
             * 1. If there are resources for both language and country,
             *    they are returned.
             * 2. If not, then resources for just the language are
             *    returned.
             * 3. If not, then the default resources are returned.
             */
            bundle = ResourceBundle.getBundle(I18NMessages.TR_RESOURCE_BUNDLE, requestedLocale);

            // These checks only choose which trace line is written. A bundle matching neither the
            // locale nor its language, such as the base bundle for an unsupported language, is
            // still returned.
            if (bundle.getLocale().equals(requestedLocale)) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "returning exact match");
                }
            }
            /*
             * If the resource bundle found only matches the language of the
             * requested locale, return it as well.
             */
            else if (bundle.getLocale().getLanguage().equals(requestedLocale.getLanguage())) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle",
                            "returning match based on client matching locale (but not language)");
                }
            }
        }

        if (bundle == null) {
            // Looks the bundle up for Locale.getDefault().
            bundle = ResourceBundle.getBundle(I18NMessages.TR_RESOURCE_BUNDLE);

            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "returning default locale");
            }
        }

        return bundle;
    }

	/**
	 * Logs the message and builds an FFDC JSON object describing it.
	 *
	 * @param level the log level.
	 * @param sourceClass the class making the call.
	 * @param sourceMethod the method making the call.
	 * @param locale the requested locale, may be null.
	 * @param i18nMsgId the message identifier.
	 * @return the FFDC JSON object.
	 */
	public static JSONObject formatFFDCJSON ( final Level level,
			 final String sourceClass, final String sourceMethod, final Locale locale,
			 final String i18nMsgId)
	{
		 // The message is logged through the logger's own bundle, then formatted again in the
		 // requested locale, so the log and the "message" field can differ in language. The result
		 // is {"FFDC": {message_id, message, class, method}}.
		 JSONObject obj = new JSONObject();

		 // Message
		 I18NUtils.log(level, sourceClass, sourceMethod, i18nMsgId);
		 String msg = I18NUtils.format(locale, i18nMsgId);
		 obj.put("message_id", i18nMsgId);
		 obj.put("message", msg);

		 // Log extra information
		 obj.put("class", sourceClass);
		 obj.put("method", sourceMethod);


		 JSONObject ffdc = new JSONObject();
		 ffdc.put("FFDC", obj);
		 return ffdc;

	}

	/**
	 * Logs the message and builds an FFDC JSON object describing it and its cause.
	 *
	 * @param level the log level.
	 * @param sourceClass the class making the call.
	 * @param sourceMethod the method making the call.
	 * @param locale the requested locale, may be null.
	 * @param i18nMsgId the message identifier.
	 * @param e the exception that caused the failure.
	 * @return the FFDC JSON object.
	 */
	public static JSONObject formatFFDCJSON ( final Level level,
			 final String sourceClass, final String sourceMethod, final Locale locale,
			 final String i18nMsgId, Exception e)
	{
		 // Java prefers this fixed-arity overload over the varargs one whenever the sixth argument
		 // is an Exception. To pass an exception as a message parameter instead, wrap it in an
		 // Object[].
		 JSONObject obj = new JSONObject();

		 // Message
		 I18NUtils.log(level, sourceClass, sourceMethod, i18nMsgId);
		 String msg = I18NUtils.format(locale, i18nMsgId);
		 obj.put("message_id", i18nMsgId);
		 obj.put("message", msg);

		 // e must be non-null. Only the immediate cause is consulted, and its message may be null.
		 // Without a cause, e.toString() supplies the class name and message.
		 Throwable rootCause = e.getCause();
		 if (rootCause != null)
			 obj.put("cause", e.getCause().getMessage());
		 else
			 obj.put("cause", e.toString());



		 // Log extra information
		 obj.put("class", sourceClass);
		 obj.put("method", sourceMethod);

		 JSONObject ffdc = new JSONObject();
		 ffdc.put("FFDC", obj);
		 return ffdc;

	}

	/**
	 * Logs the message and builds an FFDC JSON object describing it.
	 *
	 * @param level the log level.
	 * @param sourceClass the class making the call.
	 * @param sourceMethod the method making the call.
	 * @param locale the requested locale, may be null.
	 * @param i18nMsgId the message identifier.
	 * @param params the parameters referenced by the message.
	 * @return the FFDC JSON object.
	 */
	public static JSONObject formatFFDCJSON ( final Level level,
			 final String sourceClass, final String sourceMethod, final Locale locale,
			 final String i18nMsgId, final Object... params)
	{
		 // params feed both the log record and the formatted "message", but are not stored as
		 // fields of their own.
		 JSONObject obj = new JSONObject();

		 // Message
		 I18NUtils.log(level, sourceClass, sourceMethod, i18nMsgId, params);
		 String msg = I18NUtils.format(locale, i18nMsgId, params);
		 obj.put("message_id", i18nMsgId);
		 obj.put("message", msg);

		 // Log extra information
		 obj.put("class", sourceClass);
		 obj.put("method", sourceMethod);


		 JSONObject ffdc = new JSONObject();
		 ffdc.put("FFDC", obj);
		 return ffdc;

	}

}
