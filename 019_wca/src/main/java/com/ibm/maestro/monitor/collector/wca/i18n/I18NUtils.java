/*
 * Turns message ids into localized text in two ways: by logging them through a java.util.logging
 * Logger bound to the message bundle, or by looking them up through getResourceBundle and filling
 * them with MessageFormat. Failures fall back instead of throwing. A missing key yields the id
 * itself, and a rejected pattern ends in formatError's plain listing. Each failure is recorded
 * through FFDCFilter and logged as CWZMO2200E or CWZMO2299E. The formatFFDCJSON overloads pair one
 * log call with one format call and wrap the result in a JSON object keyed "FFDC".
 */
package com.ibm.maestro.monitor.collector.wca.i18n;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class I18NUtils {
	private static final String COPYRIGHT = 
		    "(C) COPYRIGHT Sample Software Ltd., 2010, 2011. All Rights Reserved. " +
		    "Licensed Materials - Property of Sample Software Ltd. US Government Users Restricted Rights - Use, " +
		    "duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Software Ltd.";
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public I18NUtils() {
	}
	private static final String CLASS_NAME = I18NUtils.class.getCanonicalName();
    /**
     * This bundle name is a literal that must match I18NMessages.TR_RESOURCE_BUNDLE, or log and
     * format would resolve ids against different bundles.
     */
    private static final Logger logger =
            Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.collector.wca.i18n.CWZMOMessages");

    /**
     * Logs the id itself as the record's message, with args as parameters, and leaves the logger's
     * bundle to localize and fill it.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static void log(Level level, String sourceClass,
                           String sourceMethod, String i18nMsgId,
                           Object... args) {
        try {
            if (logger.isLoggable(level))
                logger.logp(level, sourceClass, sourceMethod, i18nMsgId, args);
        } catch (MissingResourceException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.wca.i18n.I18NUtils", "55",null,
                    new Object[]{level, sourceClass, sourceMethod,
                            i18nMsgId, args});
            // On MissingResourceException the failure is recorded and CWZMO2200E names the id. The
            // id is then logged again as raw text, run through formatError at the caller's level.
            logger.logp(Level.SEVERE, CLASS_NAME, "log", I18NMessages.CWZMO2200E,
                        i18nMsgId);
            logger.logp(level, sourceClass, sourceMethod, formatError(i18nMsgId, args));
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static String format(String i18nMsgId) {
        return format(null, i18nMsgId);
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static String format (Locale locale, String i18nMsgId) {

        String msg = null;
        try {
            ResourceBundle rb = getResourceBundle(locale);
            msg = rb.getString(i18nMsgId);
       } catch (MissingResourceException e) {
           FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.wca.i18n.I18NUtils", "83",null,
                       new Object[]{locale, i18nMsgId});
           logger.logp(Level.SEVERE, CLASS_NAME, "format", I18NMessages.CWZMO2200E,
                   i18nMsgId);
           // A missing bundle or key yields the id itself: an unknown "CWZMO9999E" comes back as
           // "CWZMO9999E".
           msg = i18nMsgId;
       }
       return msg;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static String format(String i18nMsgId, Object... args) {
        return format(null, i18nMsgId, args);
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static String format(Locale locale, String i18nMsgId,
                                Object... args) {
        String msg = null;
        try {
            ResourceBundle rb = getResourceBundle(locale);
            msg = rb.getString(i18nMsgId);
            return formatMsg(msg, args);
       } catch (MissingResourceException e) {
           FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.wca.i18n.I18NUtils", "114",null,
                       new Object[]{locale, i18nMsgId, args});
           logger.logp(Level.SEVERE, CLASS_NAME, "format", I18NMessages.CWZMO2200E,
                   i18nMsgId);
           // The id stands in as the pattern. An id without braces passes through MessageFormat
           // unchanged, so the args are dropped.
           msg = i18nMsgId;
           msg = formatError(msg, args);
       }
       return msg;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static String formatMsg(String msg, Object... args) {
        String str = null;
        try {
            str = MessageFormat.format(msg, args);
        } catch (IllegalArgumentException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.wca.i18n.I18NUtils", "133",null,
                        new Object[]{msg, args});
            logger.logp(Level.SEVERE, CLASS_NAME, "formatMsg", I18NMessages.CWZMO2299E);
            str = formatError(msg, args);
        }
        return str;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static String formatError(String msg, Object... args) {
        String str = null;
        try {
            str = MessageFormat.format(msg, args);
        } catch (IllegalArgumentException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.wca.i18n.I18NUtils", "146",null,
                        new Object[]{msg, args});
            /* Fall back to listing the message and its arguments */
            StringBuilder strBld = new StringBuilder();
            // Indents the message by four spaces and puts each argument on its own indexed line.
            // For example, "Bad {x" with args "a","b" gives "    Bad {x", "        0 = a", "
            // 1 = b", joined by the platform line separator.
            strBld.append("    ").append(msg);
            int i = 0;
            for (Object arg : args) {
                strBld.append(System.getProperty("line.separator"))
                      .append("        ").append(i++).append(" = ")
                      .append(arg);
            }
            str = strBld.toString();
        }
        return str;
    }

    /**
     * Retrieve the resource bundle for the default or requested locale .<p>
     * 
     * @param requestedLocale The client requested locale.
     * @return A resource bundle for the default or requested locale.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected static ResourceBundle getResourceBundle(Locale requestedLocale) {

        ResourceBundle bundle = null;

        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle",
                        "requestedLocale = " + requestedLocale);

        // getBundle either returns a bundle or throws MissingResourceException, which the format
        // methods catch. So bundle is still null below only when requestedLocale is null.
        if (requestedLocale != null)  {
            // If the user requested a specific locale to be rendered, find
            // the first resource bundle match.  ResourceBundle uses the
            // default JVM locale if a missing locale is specified.
            // Compare the bundle with the requested locale.

            bundle = ResourceBundle.getBundle(I18NMessages.TR_RESOURCE_BUNDLE, requestedLocale);

            // These comparisons only choose which trace line to write; the bundle returned is the
            // same either way. For example, a request for fr_CA served by a fr bundle takes the
            // second branch.
            if (bundle.getLocale().equals(requestedLocale)) {
                if (logger.isLoggable(Level.FINEST))
                    logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle",
                                "returning exact match");
            } else if (bundle.getLocale().getLanguage().equals(requestedLocale.getLanguage())) {
                if (logger.isLoggable(Level.FINEST))
                    logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle",
                                "returning match based on client matching locale (but not language)");
            }
        }

        // Fall back to the default resource bundle when no locale was requested.
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(I18NMessages.TR_RESOURCE_BUNDLE);
            if (logger.isLoggable(Level.FINEST))
                logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle",
                            "returning default locale");
         }
         return bundle;
    }
    
    static final long serialVersionUID = -5769251862595361543L;
    
    /**
     * Logs the id without arguments, then builds {"FFDC": {message_id, message, class, method}}.
     * The message is the unfilled bundle text, or the id if the lookup fails.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static JSONObject formatFFDCJSON(Level level, String sourceClass,
			String sourceMethod, Locale locale, String i18nMsgId) {
    	JSONObject obj = new JSONObject();
    	I18NUtils.log(level, sourceClass,
				sourceMethod, i18nMsgId);
    	String msg = I18NUtils.format(locale, i18nMsgId);
    	obj.put("message_id", i18nMsgId);
		obj.put("message", msg);
		obj.put("class", sourceClass);
		obj.put("method", sourceMethod);
		JSONObject ffdc = new JSONObject();
		ffdc.put("FFDC", obj);
		return ffdc;
	}
    
    /**
     * Same shape as above, plus a cause entry. Passing an Exception as the sixth argument selects
     * this overload over the varargs one.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static JSONObject formatFFDCJSON(Level level, String sourceClass,
    		String sourceMethod, Locale locale, String i18nMsgId, Exception e) {
    	JSONObject obj = new JSONObject();
    	I18NUtils.log(level, sourceClass,
				sourceMethod, i18nMsgId);
    	String msg = I18NUtils.format(locale, i18nMsgId);
    	obj.put("message_id", i18nMsgId);
		obj.put("message", msg);
		// With a nested cause, only that cause's message is kept, which may be null. Otherwise the
		// exception's own toString is used.
		Throwable rootCause = e.getCause();
		if (rootCause != null) {
			obj.put("cause", e.getCause().getMessage());
		} else {
			obj.put("cause", e.toString());
		}
		obj.put("class", sourceClass);
		obj.put("method", sourceMethod);
		JSONObject ffdc = new JSONObject();
		ffdc.put("FFDC", obj);
		return ffdc;
	}
    
    
    /**
     * Gives msgArgs to log, where the logger's bundle fills them, and to format, so the JSON
     * message holds the filled text.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static JSONObject formatFFDCJSON(Level level, String sourceClass,
			String sourceMethod, Locale locale, String i18nMsgId, Object... msgArgs) {
    	JSONObject obj = new JSONObject();
    	I18NUtils.log(level, sourceClass,
				sourceMethod, i18nMsgId, msgArgs);
    	String msg = I18NUtils.format(locale, i18nMsgId, msgArgs);
    	obj.put("message_id", i18nMsgId);
		obj.put("message", msg);
		obj.put("class", sourceClass);
		obj.put("method", sourceMethod);
		JSONObject ffdc = new JSONObject();
		ffdc.put("FFDC", obj);
		return ffdc;
	}
    
}
