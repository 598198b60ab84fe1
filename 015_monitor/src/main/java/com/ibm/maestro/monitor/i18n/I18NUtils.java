package com.ibm.maestro.monitor.i18n;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.ws.ffdc.FFDCFilter;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class providing convenience methods for globalized message localization and
 * logging.
 */
public class I18NUtils {
    private static final String COPYRIGHT = "(C) COPYRIGHT International Business Machines Corp., 2010, 2011. All Rights Reserved. Licensed Materials - Property of IBM. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";


    public I18NUtils() {
    }

    
    private static final String CLASS_NAME = I18NUtils.class.getCanonicalName();
    /**
     * Binding the logger to the message bundle lets log pass a key as the message.
     * java.util.logging resolves it against this bundle when the record is formatted, so log never
     * looks the text up itself.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            I18NMessages.TR_RESOURCE_BUNDLE);
    static final long serialVersionUID = 133568401828153829L;

    /**
     * Formats a globalized message with the provided arguments and then logs the formatted
     * message.
     * 
     * @param level
     *            Log level.
     * @param sourceClass
     *            Name of the class that originated the logging request.
     * @param sourceMethod
     *            Name of the method that originated the logging request.
     * @param i18nMsgId
     *            Globalized message Id.
     * @param arguments
     *            Arguments to the globalized message Id.
     */
    public static void log(Level level, String sourceClass, String sourceMethod,
            String i18nMsgId, Object... arguments) {
        try {
            if (logger.isLoggable(level)) {
                logger.logp(level, sourceClass, sourceMethod, i18nMsgId, arguments);
            }
        } catch (MissingResourceException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.i18n.I18NUtils",
                    "58", null, new Object[] { level, sourceClass, sourceMethod,
                        i18nMsgId, arguments });

            // Log error indicating missing messages
            logger.logp(Level.SEVERE, CLASS_NAME, "log", I18NMessages.CWZMO0029E,
                    i18nMsgId);
            // Fallback after a failed lookup. The key is treated as a pattern, so for a key
            // without braces, such as CWZMO0003E, the logged text is just the key and the
            // arguments are dropped.
            logger.logp(level, sourceClass, sourceMethod,
                    formatError(i18nMsgId, arguments));
        }
    }

    /**
     * Returns a formatted globalized message for the default Locale using the specified
     * globalized message key.
     * 
     * @param i18nMsgId
     *            Globalized message Id.
     * @return Formatted message.
     */
    public static String format(String i18nMsgId) {
        // The cast binds the call to the Locale overload, and a null locale then selects the
        // default-locale bundle.
        return format((Locale) null, i18nMsgId);
    }

    /**
     * Returns a formatted globalized message for the specified calling Locale using the
     * specified globalized message key.
     * 
     * @param locale
     *            Calling client Locale.
     * @param i18nMsgId
     *            Globalized message Id.
     * @return Formatted message.
     */
    public static String format(Locale locale, String i18nMsgId) {
        String msg = null;
        try {
              // The text is returned as stored, without MessageFormat, so {0} and doubled quotes
              // stay literal. A missing bundle or key lands in the catch; a null key does not.
              msg = getResourceBundle(locale).getString(i18nMsgId);

        } catch (MissingResourceException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.i18n.I18NUtils",
                    "86", null, new Object[] { locale, i18nMsgId });

            // Log error indicating missing messages
            logger.logp(Level.SEVERE, CLASS_NAME, "format", I18NMessages.CWZMO0029E,
                    i18nMsgId);
            // On a missing key the caller gets the key itself rather than null.
            msg = i18nMsgId;
        }

        return msg;
    }

    /**
     * Returns a formatted globalized message for the default Locale using the provided
     * globalized message key and message arguments.
     * 
     * @param i18nMsgId
     *            Globalized message Id.
     * @param arguments
     *            Arguments to the globalized message Id.
     * @return Formatted message.
     */
    public static String format(String i18nMsgId, Object... arguments) {
        // Without the cast, a null first argument would also fit format(String, Object...), so the
        // cast is what picks the Locale overload.
        return format((Locale) null, i18nMsgId, arguments);
    }

    /**
     * Returns a formatted globalized message for the specified calling Locale using the
     * provided globalized message key and message arguments.
     * 
     * @param locale
     *            Calling client Locale.
     * @param i18nMsgId
     *            Globalized message Id.
     * @param arguments
     *            Arguments to the globalized message Id.
     * @return Formatted message.
     */
    public static String format(Locale locale, String i18nMsgId,
            Object... arguments) {
        String msg = null;

        try {
            // This text goes through MessageFormat, so a literal apostrophe must be written as ''
            // in the properties file.
            msg = formatMsg(getResourceBundle(locale).getString(i18nMsgId),
                    arguments);
        } catch (MissingResourceException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.i18n.I18NUtils",
                    "117", null, new Object[] { locale, i18nMsgId, arguments });

            // Log error indicating missing messages
            logger.logp(Level.SEVERE, CLASS_NAME, "format", I18NMessages.CWZMO0029E,
                    i18nMsgId);
            msg = formatError(i18nMsgId, arguments);
        }

        return msg;
    }

    /**
     * Returns a formatted message.
     * 
     * 
     * @param msg
     *            Message to be formatted.
     * @param arguments
     *            Arguments to the message.
     * @return Formatted message.
     */
    public static String formatMsg(String msg, Object... arguments) {
        String str = null;

        try {
            // An unmatched brace or a non-numeric index such as {x} throws
            // IllegalArgumentException. A null msg is not caught.
            str = MessageFormat.format(msg, arguments);
        } catch (IllegalArgumentException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.i18n.I18NUtils",
                    "136", null, new Object[] { msg, arguments });

            // Log error indicating invalid message format
            logger.logp(Level.SEVERE, CLASS_NAME, "formatMsg", I18NMessages.CWZMO0999E);
            // The same pattern fails again inside formatError, so this path yields the listing
            // form built there.
            str = formatError(msg, arguments);
        }

        return str;
    }

    /**
     * Returns a formatted error message for a specified globalized message key and
     * arguments.
     * 
     * @param msg
     *            Globalized message key.
     * @param arguments
     *            Globalized message arguments.
     * @return Error message.
     */
    private static String formatError(String msg, Object... arguments) {
        String str = null;

        try {
            // A pattern that parses is formatted normally, so a plain key comes back unchanged and
            // without its arguments.
            str = MessageFormat.format(msg, arguments);
        } catch (IllegalArgumentException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.i18n.I18NUtils",
                    "149", null, new Object[] { msg, arguments });

            // Listing form: msg "bad {x" with arguments "a" and 5 gives "    bad {x", then "
            // 0 = a" and "        1 = 5". Each argument line is preceded by the platform line
            // separator.
            StringBuilder strBld = new StringBuilder("    ");
            strBld.append(msg);

            int i = 0;
            for (Object arg : arguments) {
                strBld.append(System.getProperty("line.separator"));
                strBld.append("        ");
                strBld.append(i++);
                strBld.append(" = ");
                strBld.append(arg);
            }
            str = strBld.toString();
        }

        return str;
    }

	/**
	 * Locates and returns a ResourceBundle associated with the specified Locale. If no
	 * Locale is specified, the bundle for the default Locale is used.
	 * 
	 * @param requestedLocale
	 *            the locale under which to find a message bundle
	 * @return  a ResourceBundle of the closest match found by the ResourceBundle look-up,
	 *   or the default MessageBundle if no locale was requested.
	 */
	protected static ResourceBundle getResourceBundle(Locale requestedLocale) 
	{
       	ResourceBundle bundle = null;
        	
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "requestedLocale = " + requestedLocale);	
        
        //If the requested locale is specified, look up the ResourceBundle for that locale.
        if (requestedLocale != null) 
        {
        	// getBundle falls back through parent locales and then the default locale, so the
        	// match may be inexact. It throws rather than returning null. The checks below only
        	// trace the match: fr_CA with only a French file takes the language branch.
        	bundle = ResourceBundle.getBundle(I18NMessages.TR_RESOURCE_BUNDLE, requestedLocale);
        	 
        	if (bundle.getLocale().equals(requestedLocale)) 
        	{
        		if (logger.isLoggable(Level.FINEST))
        			logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "returning exact match");
        	}
        	else if (bundle.getLocale().getLanguage().equals(requestedLocale.getLanguage())) 
        	{
        		if (logger.isLoggable(Level.FINEST))
        			logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "returning match based on client matching locale (but not language)" );
        	}
        }

        // Reached only when no locale was given.
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(I18NMessages.TR_RESOURCE_BUNDLE);
            if (logger.isLoggable(Level.FINEST))
                logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "returning default locale");    	
        }
        return bundle;
    }

    
    @SuppressWarnings("unchecked")
	public static JSONObject formatFFDCJSON ( Level level, String sourceClass, String sourceMethod, Locale locale, String i18nMsgId) {

        JSONObject obj = new JSONObject();

        // Now build FFDC json object
        String msg = null;
        String id = null;


        // The log call is localized by the logger for the default locale, while the stored message
        // uses the requested locale, so the two may differ in language. No arguments are applied
        // here.
        I18NUtils.log(level, sourceClass, sourceMethod, i18nMsgId);
        msg = I18NUtils.format(locale, i18nMsgId);
        id = i18nMsgId;

        obj.put("message_id", id);
        obj.put("message", msg);
        obj.put("class", sourceClass);
        obj.put("method", sourceMethod);

        JSONObject ffdc = new JSONObject();
        ffdc.put("FFDC", obj);

        return ffdc;

    }

    // Logs the message held in an FFDC report.
    public static void logFFDCMsg ( Level level, String className, String methodName, JSONObject ffdcMetric) {

    	// Nothing is logged when the level is filtered out, when the report or either name is
    	// null, or when the report lacks a non-empty "message".
    	if (!logger.isLoggable(level) ||
    		( ffdcMetric == null || level == null || className == null || methodName == null))
    	{
    		return;
    	}
    	else
    	{
    		// A value under "FFDC" that is not a JSONObject throws ClassCastException here.
    		JSONObject content = (JSONObject)ffdcMetric.get("FFDC");

    		if (content != null) {

    			String msg = (String) content.get("message");
    			if (msg != null && !msg.isEmpty())
    				logger.logp(level, className, methodName, msg);
    		}
    	}

    }

    

    @SuppressWarnings("unchecked")
	public static JSONObject formatFFDCJSON ( Level level, String sourceClass, String sourceMethod, Locale locale, String i18nMsgId, Exception e) {

        JSONObject obj = new JSONObject();

        // Now build FFDC json object
        String msg = null;
        String id = null;

        I18NUtils.log(level, sourceClass, sourceMethod, i18nMsgId);
        msg = I18NUtils.format(locale, i18nMsgId);
        id = i18nMsgId;

        // With a wrapped cause, only the cause's message is stored, and it may be null. Otherwise
        // e.toString() records the class and message of e itself.
        Throwable rootCause = e.getCause();
        if (rootCause != null)
        	obj.put("cause", e.getCause().getMessage());
        else
        	obj.put("cause", e.toString());

        obj.put("message_id", id);
        obj.put("message", msg);
        obj.put("class", sourceClass);
        obj.put("method", sourceMethod);

        JSONObject ffdc = new JSONObject();
        ffdc.put("FFDC", obj);

        return ffdc;

    }

    
    @SuppressWarnings("unchecked")
	public static JSONObject formatFFDCJSON ( Level level, String sourceClass, String sourceMethod, Locale locale, String i18nMsgId, Object... parms) {

        JSONObject obj = new JSONObject();

        // Now build FFDC json object

        I18NUtils.log(level, sourceClass, sourceMethod, i18nMsgId, parms);
        String msg = I18NUtils.format(locale, i18nMsgId, parms);
        String id = i18nMsgId;

        obj.put("message_id", id);
        obj.put("message", msg);
        obj.put("class", sourceClass);
        obj.put("method", sourceMethod);

        JSONObject ffdc = new JSONObject();
        ffdc.put("FFDC", obj);

        return ffdc;

    }

    

    
    /**
     * globalize JSON object: scan json object in entirety, resolve and transform globalized name(s) with client label(s).
     * This will call the *default* message bundle.
     * 
     * 
     * <pre>
     * Source (json):
     * 
     * "info" : [
     * {
     * "label" : "RS.REP.MON.HSO.ePrev",
     * "ratePerSecond" : 0
     * }
     * ],
     * 
     * </pre>
     * 
     * @param json
     *            source Json object
     */

    public static void globalizeJSON(JSONArtifact json) {
        JSONArray jarray;
        JSONObject jobject;

        if (json == null)
        {
            return;
        }

        // Only string values under "label" are translated. Other members, and strings sitting
        // directly in arrays, are left unchanged.
        String[] keys = {"label"};

        // Types are matched by simple class name, ignoring case, so a subclass with another simple
        // name is neither translated nor descended into.
        if ("JSONObject".equalsIgnoreCase(json.getClass().getSimpleName()))
        {
            jobject = (JSONObject)json;

            Iterator<?> iter = jobject.keySet().iterator();

            while (iter.hasNext())
            {
                String key = (String)iter.next();

                if (jobject.get(key) == null)
                    continue;

                if ("JSONObject".equalsIgnoreCase(jobject.get(key).getClass().getSimpleName()) ||
                    "JSONArray".equalsIgnoreCase(jobject.get(key).getClass().getSimpleName()))
                {
                    globalizeJSON((JSONArtifact)jobject.get(key));
                }
                else if ("String".equalsIgnoreCase(jobject.get(key).getClass().getSimpleName()))
                {
                   for (String rkey : keys)
                   {
                       if ( rkey.equals(key) )
                       {
                    	   //Leave strings that are just whitespace alone...
                           if(!((String)jobject.get(key)).trim().isEmpty())
                           {
                        	   // Uses the default locale. A label that is not a bundle key comes
                        	   // back unchanged, but it still logs CWZMO0029E and raises FFDC.
                        	   String gStr = I18NUtils.format((String)jobject.get(key));

                        	   // put only replaces the value of a key already present, so no key
                        	   // is added while the key set is being iterated.
                        	   if ( gStr != null )
                        		   jobject.put(key, gStr);
                           }
                       }
                   }
                }
            }
        }

        if ("JSONArray".equalsIgnoreCase(json.getClass().getSimpleName()))
        {
            jarray = (JSONArray)json;

            for (int i =0; i < jarray.size(); i++)
            {
                if (jarray.get(i) == null)
                    continue;

                if ("JSONObject".equalsIgnoreCase(jarray.get(i).getClass().getSimpleName()) ||
                    "JSONArray".equalsIgnoreCase(jarray.get(i).getClass().getSimpleName()))
                {
                    globalizeJSON((JSONArtifact)jarray.get(i));
                }
            }
        }
    }

}
