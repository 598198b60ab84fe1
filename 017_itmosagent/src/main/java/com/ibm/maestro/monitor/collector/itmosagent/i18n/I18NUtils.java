package com.ibm.maestro.monitor.collector.itmosagent.i18n;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("restriction")
public class I18NUtils {
    private static final String COPYRIGHT = "(C) COPYRIGHT International Business Machines Corp., 2010, 2011. All Rights Reserved. Licensed Materials - Property of IBM. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    
    // ##########################################################################
    // ##                                                                      ##
    // ## Class members                                                        ##
    // ##                                                                      ##
    // ##########################################################################
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter") 
    public I18NUtils()
    {
        /**
         * Nothing to do here
         */
    }
    
    /** Name of the current class */
    private static final String CLASS_NAME = I18NUtils.class.getCanonicalName();

    /** The logger for this class */
    private static final Logger logger = 
                Logger.getLogger(I18NUtils.CLASS_NAME, I18NMessages.TR_RESOURCE_BUNDLE);
    
    /**
     * The serialization id
     */
    static final long serialVersionUID = -7578924897616301598L;

    // ##########################################################################
    // ##                                                                      ##
    // ##  Logging methods                                                     ##
    // ##                                                                      ##
    // ##########################################################################

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter") 
    public static void log(Level level, String sourceClass, String sourceMethod, String i18nMsgId, 
    		Object ... args) {
        try {
            if (logger.isLoggable(level)) {
                // args is an Object[], so this binds to the logp overload that fills {0}, {1} and
                // so on from the array, instead of passing the array as a single parameter. The
                // level is checked first so nothing is built for disabled levels.
                logger.logp(level, sourceClass, sourceMethod, i18nMsgId, args);
            }
        } catch (MissingResourceException e) {
            // If the id cannot be resolved, CWZMO2000E is logged first, then the raw id formatted
            // with the args, so the event is still recorded.
            com.ibm.ws.ffdc.FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.itmosagent.i18n.I18NUtils", 
                    "55", (Object)null, new Object[] {level, sourceClass, sourceMethod, i18nMsgId, args});
            
            logger.logp(Level.SEVERE, CLASS_NAME, "log", I18NMessages.CWZMO2000E, i18nMsgId);
            logger.logp(level, sourceClass, sourceMethod, formatError(i18nMsgId, args));
        }
    }
    
    // ##########################################################################
    // ##                                                                      ##
    // ##  Utility methods                                                     ##
    // ##                                                                      ##
    // ##########################################################################

    /**
     * Localize a message string with no arguments.  The message string can have
     * embedded variables (ex.  {0}) but they will not be substituted with a value.
     * <p>
     * If unable to internationalize the message string, then the plain message id 
     *    will be returned
     *    
     * @param i18nMsgId i18n message identifier
     * @return String
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter") 
    public static String format(String i18nMsgId) {
        return format((Locale)null, i18nMsgId);
    }
    
    /**
     * Localize a message string with no arguments.  The message string can have
     * embedded variables (ex.  {0}) but they will not be substituted with a value.
     * <p>
     * If unable to internationalize the message string, then the plain message id 
     *    will be returned
     * 
     * @param locale requested locale for the message
     * @param i18nMsgId i18n message identifier
     * @return String
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter") 
    public static String format(Locale locale, String i18nMsgId) {
        String msg = null;
        try {
            // Both getBundle and getString throw MissingResourceException, for a missing bundle or
            // a missing key. Either way the id itself is returned.
            msg = getResourceBundle(locale).getString(i18nMsgId);
        } catch (MissingResourceException e) {
            com.ibm.ws.ffdc.FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.itmosagent.i18n.I18NUtils", 
                    "83", (Object)null, new Object[] {locale, i18nMsgId});
            logger.logp(Level.SEVERE, CLASS_NAME, "format", I18NMessages.CWZMO2000E, i18nMsgId);
            msg = i18nMsgId;       
        }
        
        return msg;
    }

    /**
     * Localize a message string with arguments.
     * <p>
     * If unable to internationalize the message string, then the message id 
     *    formatted with the arguments will be returned
     * 
     * @param i18nMsgId i18n message identifier
     * @param args message arguments
     * @return String
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter") 
    public static String format(String i18nMsgId, Object ... args) {
        return format((Locale)null, i18nMsgId, args);
    }
    
    /**
     * Localize a message string with arguments.
     * <p>
     * If unable to internationalize the message string, then the message id 
     *    formatted with the arguments will be returned
     * 
     * @param locale requested locale for the message
     * @param i18nMsgId i18n message identifier
     * @param args message arguments
     * @return String
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter") 
    public static String format(Locale locale, String i18nMsgId, Object ... args) {
        String msg = null;
        try {
            // Bundle text is a MessageFormat pattern, so a literal single quote in it must be
            // written as two quotes.
            msg = formatMsg(getResourceBundle(locale).getString(i18nMsgId), args);
        } catch (MissingResourceException e) {
            com.ibm.ws.ffdc.FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.itmosagent.i18n.I18NUtils", 
                    "114", (Object)null, new Object[] {locale, i18nMsgId, args});
            logger.logp(Level.SEVERE, CLASS_NAME, "format", I18NMessages.CWZMO2000E, i18nMsgId);
            // The id itself is used as the pattern. It has no placeholders, so the args are
            // dropped: an id of "CWZMO2005E" with any args yields "CWZMO2005E".
            msg = formatError(i18nMsgId, args);     
        }
        return msg;
    }
    
    /**
     * Format message given arguments
     * @param msg message to format
     * @param args to message
     * @return String
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter") 
    public static String formatMsg(String msg, Object ... args)
    {
        String str = null;
        
        try {
            // A malformed pattern, such as one with an unmatched brace, throws
            // IllegalArgumentException here.
            str = MessageFormat.format(msg, args);
        } catch (IllegalArgumentException e) {
            com.ibm.ws.ffdc.FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.itmosagent.i18n.I18NUtils", 
                    "133", (Object)null, new Object[] {msg, args});
            logger.logp(Level.SEVERE, CLASS_NAME, "formatMsg", I18NMessages.CWZMO2099E);
            // formatError retries the same format, which fails again, so the result is always the
            // line-per-argument listing.
            str = formatError(msg, args);
        }
        
        return str;
    }
    
    /**
     * Format the specifed message in the case of a formatting error.
     * If the message cannot be formatted, the message and each argument
     * are listed on separate lines.
     * 
     * @param msg message to format
     * @param args for formatting
     * @return String
     */
    @SuppressWarnings("resource")
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter") 
    private static String formatError(String msg, Object ... args)
    {
        String str = null;
        
        try {
            str = MessageFormat.format(msg, args);
        } catch (IllegalArgumentException e) {
            com.ibm.ws.ffdc.FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.itmosagent.i18n.I18NUtils", 
                    "146", (Object)null, new Object[] {msg, args});
            // Example: msg "Bad {x" with args "a" and "b" gives "    Bad {x", then "        0 = a"
            // and "        1 = b", each on its own line using the platform line separator.
            StringBuilder strBld = new StringBuilder("    ").append(msg);
            int count = 0;
            for (Object arg : args) {
                strBld.append(System.getProperty("line.separator")).append("        ").append(count++).append(" = ").append(arg);
            }
            str = strBld.toString();
        }
        
        return str;
    }

    /**
     * Returns the ResourceBundle for the passed in Locale.
     * <p>
     * The determination of the appropriate ResourceBundle is based on what is contained in the deployed JAR.
     * If no locale is given, the bundle for the default locale is returned.
     * 
     * @param requestedLocale
     * @return the ResourceBundle matching the request locale to the JAR
     * 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter") 
    protected static ResourceBundle getResourceBundle(Locale requestedLocale) {
        ResourceBundle  bundle  = null;

        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", new StringBuilder("requestedLocale = ").append(requestedLocale).toString());
        }

        if (requestedLocale != null) {
            // getBundle may return a bundle for a parent locale or the default locale when no
            // exact match exists. The comparisons below only choose which FINEST trace to write;
            // every branch returns this same bundle.
            bundle = ResourceBundle.getBundle(I18NMessages.TR_RESOURCE_BUNDLE, requestedLocale);

            // Easy case: ResourceBundle matches the requested Locale

            if (bundle.getLocale().equals(requestedLocale)) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "returning exact match");
                }
            } else {
                // The requested Locale may not be supported by this JAR, in which
                // case the matched Locale may only match some piece of it

                // A more difficult case: ResourceBundle language matches the requested language

                if (bundle.getLocale().getLanguage().equals(requestedLocale.getLanguage())) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "returning match based on client matching locale (but not language)");
                    }
                }
            }
        }

        // Fallback case: no locale was provided, so use the default locale

        if (bundle == null) {
            // A null locale lands here. This throws MissingResourceException when the bundle is
            // absent, and the format methods catch it.
            bundle = ResourceBundle.getBundle(I18NMessages.TR_RESOURCE_BUNDLE);
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "returning default locale");
            }
        }

        return bundle;
    }

    /**
     * provide a helper method to format an FFDC-like json object with 
     * just log id and text
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter") 
    public static JSONObject formatFFDCJSON(Level level, String sourceClass, String sourceMethod,
    		Locale locale, String i18nMsgId) {
        // generate an FFDC-like json object
        JSONObject obj = new JSONObject();
        log(level, sourceClass, sourceMethod, i18nMsgId);
        // This is the no-argument format, so any {0} placeholders in the message stay as literal
        // text.
        String msg = format(locale, i18nMsgId);
        // The result has the shape {"FFDC": {"message_id", "message", "class", "method"}}.
        obj.put("message_id", i18nMsgId);
        obj.put("message", msg);
        obj.put("class", sourceClass);
        obj.put("method", sourceMethod);
        
        JSONObject ffdc = new JSONObject();
        ffdc.put("FFDC", obj);
        return ffdc;
    }
    
    /**
     * provide a helper method to format an FFDC-like json object with 
     * just log id, text, and exception
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter") 
    public static JSONObject formatFFDCJSON(Level level, String sourceClass, String sourceMethod,
    		Locale locale, String i18nMsgId, Exception e) {
        // generate an FFDC-like json object
        JSONObject obj = new JSONObject();
        // A call whose last argument is an Exception binds to this overload rather than the
        // varargs one, because Java tries non-varargs overloads first. The exception appears only
        // in the returned JSON, not in the log record.
        log(level, sourceClass, sourceMethod, i18nMsgId);
        String msg = format(locale, i18nMsgId);
        obj.put("message_id", i18nMsgId);
        obj.put("message", msg);

        // "cause" holds the cause's message when there is a cause, and that message may be null.
        // Otherwise it holds e.toString(), e.g. "java.io.IOException: disk full".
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
     * provide a helper method to format an FFDC-like json object with 
     * just log id, text, and optional parms
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter") 
    public static JSONObject formatFFDCJSON(Level level, String sourceClass, String sourceMethod,
    		Locale locale, String i18nMsgId, Object ... args) {
        // generate an FFDC-like json object
        JSONObject obj = new JSONObject();
        // The args fill placeholders in both the log record and the returned message text.
        log(level, sourceClass, sourceMethod, i18nMsgId, args);
        String msg = format(locale, i18nMsgId, args);
        obj.put("message_id", i18nMsgId);
        obj.put("message", msg);
        obj.put("class", sourceClass);
        obj.put("method", sourceMethod);
        
        JSONObject ffdc = new JSONObject();
        ffdc.put("FFDC", obj);
        return ffdc;
    }
}
