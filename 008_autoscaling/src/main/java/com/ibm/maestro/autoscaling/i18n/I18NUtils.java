package com.ibm.maestro.autoscaling.i18n;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This low-level utility interface provides access to the CWZMOMessages
 * message bundle. The following conventions must be followed
 * to avoid NPEs: all i18nMsgId and parms must be non-null, quotes must
 * be escaped (i.e., use '' instead of '), and curly braces must be balanced.
 */
public class I18NUtils
{
    static final long serialVersionUID = -2820086395730995220L;
    private static final String CLASS_NAME = I18NUtils.class.getCanonicalName();

    //**************************************************************************/
    // Static Fields
    //**************************************************************************/

    // defines the base name of the resource bundle associated with this
    // application's message text.
    private final static String apiId = "com.ibm.maestro.autoscaling.i18n.CWZMOMessages";

    // defines the standard java logger for use with tracing and FFDC
    private static final Logger logger = Logger.getLogger(  CLASS_NAME, apiId );

    //**************************************************************************/
    // Static Methods
    //**************************************************************************/

    /**
     * Logs the specified message using the java.util.logging subsystem with
     * any specified parameters used as substitution variables within the
     * message.
     * <P>
     * @param level - the desired logging level (warning, info, etc.)
     * @param sourceClass - the original class name where logging is requested
     * @param sourceMethod - the original method name where logging is requested
     * @param i18nMsgId - the message ID of the text to look up (null not allowed)
     * @param args - message substitution parameters (null not allowed)
     */
    public static void log(  final Level level,
                             final String  sourceClass,
                             final String  sourceMethod,
                             final String  i18nMsgId,
                             final Object... args )
    {
        // use if check to improve performance of running in a production
        // environment without the java logging enabled.
        try
        {
            // The guard skips building the log record when the level is disabled.
            if (logger.isLoggable(level))
                logger.logp(level, sourceClass, sourceMethod, i18nMsgId, args);
        }
        catch (final MissingResourceException MRE)
        {
            FFDCFilter.processException(MRE, "com.ibm.maestro.autoscaling.i18n.I18NUtils", "56", null, new Object[] {level, sourceClass, sourceMethod, i18nMsgId, args} );  // FFDC
            // The missing ID is passed as the parameter of the SEVERE entry, so the report names
            // the key that failed.
            logger.logp(Level.SEVERE, CLASS_NAME, "log", "CWZMO1000E", i18nMsgId);
            // still try to log the original request; no further exception
            // protection is provided after this point.
            logger.logp(level, sourceClass, sourceMethod, formatError(i18nMsgId, args));
        }
    }

    /**
     * Looks up the text of the specified message ID using the system
     * default locale.
     * <P>
     * @param i18nMsgId - the message ID of the text to look up (null not allowed)
     * <P>
     * @return the message text (or msgId in case of an error)
     */
    public static String format( final String i18nMsgId )
    {
        // A null locale makes getResourceBundle use the default-locale bundle.
        return format(null, i18nMsgId);
    }

    /**
     * Looks up the text of the specified message ID using the requested
     * locale. When no locale is given the resource bundle of the system
     * default locale is used.
     * <P>
     * @param locale - the requested locale to be used (or null for default)
     * @param i18nMsgId - the message ID of the text to look up (null not allowed)
     * <P>
     * @return the message text (or msgId in case of an error)
     */
    public static String format( final Locale locale,
                                 final String i18nMsgId )
    {
        String msg = null;
        try
        {
            // look up the requested message using the directed locale
            msg = getResourceBundle(locale).getString(i18nMsgId);
        }
        catch (final MissingResourceException MRE)
        {
            FFDCFilter.processException(MRE, "com.ibm.maestro.autoscaling.i18n.I18NUtils", "84", null, new Object[] {locale, i18nMsgId} );  // FFDC
            logger.logp(Level.SEVERE, CLASS_NAME, "format", "CWZMO1000E", i18nMsgId);
            // A missing key yields the ID itself, so callers still get printable text. A null ID
            // makes getString throw NullPointerException, which is not caught here.
            msg = i18nMsgId;
        }
        return(msg);
    }

    /**
     * Formats the specified message ID using the system default locale.
     * The associated parameters will be used to replace any substitution
     * variables within the message.
     * <P>
     * @param i18nMsgId - the message ID of the text to look up (null not allowed)
     * @param args - message substitution parameters (null not allowed)
     * <P>
     * @return the formatted message (or msgId in case of an error)
     */
    public static String format( final String i18nMsgId,
                                 final Object... args )
    {
        return format(null, i18nMsgId, args);
    }

    /**
     * Formats the specified message ID using the requested locale (or the
     * system default locale when none is given). The associated parameters
     * will be used to replace any substitution variables within the message.
     * <P>
     * @param locale - the requested locale to be used (or null for default)
     * @param i18nMsgId - the message ID of the text to look up (null not allowed)
     * @param args - message substitution parameters (null not allowed)
     * <P>
     * @return the formatted message (or msgId in case of an error)
     */
    public static String format( final Locale locale,
                                 final String i18nMsgId,
                                 final Object... args )
    {
        String msg = null;

        // formatMsg already catches pattern errors, so the catch below sees only a missing key or
        // a missing bundle.
        try
        {
            // combine the message with any substitution parameter
            msg = formatMsg(getResourceBundle(locale).getString(i18nMsgId), args);
        }
        catch (final MissingResourceException MRE)
        {
            FFDCFilter.processException(MRE, "com.ibm.maestro.autoscaling.i18n.I18NUtils", "115", null, new Object[] {locale, i18nMsgId, args} );  // FFDC
            logger.logp(Level.SEVERE, CLASS_NAME, "format", "CWZMO1000E", i18nMsgId);
            // The message ID itself is used as the pattern. An ID without braces or quotes comes
            // back unchanged and its args are dropped: formatError("ABC", "x") returns "ABC".
            msg = formatError(i18nMsgId, args);
        }
        return(msg);
    }

    /**
     * Uses the java.text.MessageFormat routine to combine the specified text
     * and its substitution parameters to formulate the message string.
     * If the text cannot be formatted (for example because of unbalanced
     * curly braces), an error is logged and the text is returned together
     * with its parameters, each on its own line.
     * <P>
     * @param text - the text to be combined with the parms
     * @param args - the message substitution parms
     * <P>
     * @return the MessageFormat() combined text and parms
     */
    public static String formatMsg( final String text,
                                    final Object... args )
    {
        String str = null;

        try
        {
            // A single quote starts a quoted section that hides later placeholders, which is why
            // bundle text must use ''. Unbalanced braces throw IllegalArgumentException.
            // Placeholders without a matching argument stay literal: "Server {0} at {1}" with the
            // single argument "a" gives "Server a at {1}".
            str = MessageFormat.format(text, args);
        }
        catch (final IllegalArgumentException IAE)
        {
            FFDCFilter.processException(IAE, "com.ibm.maestro.autoscaling.i18n.I18NUtils", "134", null, new Object[] {text, args} );  // FFDC
            logger.logp(Level.SEVERE, CLASS_NAME, "formatMsg", "CWZMO1999E");
            // The same text that just failed is used as the pattern again, so formatError normally
            // falls into its own catch and returns the line-per-parameter dump.
            str = formatError(text, args);
        }
        return str;
    }

    /**
     * Attempts to format the error message in the presence of internal errors
     * such as a corrupted resource bundle or substitution parameters that do
     * not match the entry in the associated resource bundle.
     * <P>
     * @param msgId - the message ID of the text to look up (null not allowed)
     * @param args - message substitution parameters (null not allowed)
     * <P>
     * @return the formatted message
     */
    private static String formatError( final String msgId,
                                       final Object... args )
    {
        String str = null;

        try
        {
            str = MessageFormat.format(msgId, args);
        }
        catch (final IllegalArgumentException IAE)
        {
            FFDCFilter.processException(IAE, "com.ibm.maestro.autoscaling.i18n.I18NUtils", "147", null, new Object[] {msgId, args} );  // FFDC

            // the message ID cannot be formatted so just return the message ID
            // with its strings substitutions on the next line.
            final StringBuilder strBld = new StringBuilder();
            // With msgId "Bad {x" and args ("a", 7), the result is "    Bad {x", then "        0 =
            // a", then "        1 = 7", joined by the platform line separator. A null element
            // prints as "null", and a null args array fails in the loop below.
            strBld.append("    ").append(msgId);

            // loop through the remaining parms and place each item on its own line
            int argIndex = 0;
            for (final Object arg : args)
            {
                // add each parm on its own line
                strBld.append(System.getProperty("line.separator"))
                      .append("        ")
                      .append(argIndex++)
                      .append(" = ")
                      .append(arg);
            }

            // return the ill-formed message along with all of its parms
            str = strBld.toString();
        }
        return str;
    }

    /**
     * Provides access to the API's resource bundle.
     * <P>
     * @see ResourceBundle
     * <P>
     * @param requestedLocale - the selected locale for the resource bundle
     *                          <P>
     *                          The lookup algorithm is as follows:
     *                              # non-null means specific locale
     *                              # null value maps to the System default
     * <P>
     * @return the resource bundle associated with the provided locale
     */
    protected static ResourceBundle getResourceBundle(final Locale requestedLocale)
    {
        // ResourceBundle.getBundle throws instead of returning null, so the default lookup below
        // runs only when no locale was given. A bundle that only partly matches the locale is
        // still returned; the checks below only trace the match.
        ResourceBundle bundle = null;

        // The guard keeps the string concatenation from running unless FINEST is enabled.
        if (logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "requestedLocale = " + requestedLocale);

        // check if a requested locale was specified because this element needs
        // to be treated in a special manner.
        if (null != requestedLocale)
        {
            // look up the resource bundle using the directed locale
            bundle = ResourceBundle.getBundle(apiId, requestedLocale);

            // trace how well the returned bundle matches the requested locale
            if (bundle.getLocale().equals(requestedLocale))
            {
                // tracing for this match
                if (logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "returning exact match");
            }
            else if (bundle.getLocale().getLanguage().equals(requestedLocale.getLanguage()))
            {
                // tracing for match based on client matching locale
                if (logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "returning match based on client matching locale (but not language)");
            }
        }

        // if no locale was requested, then the bundle is looked up
        // using the default locale.
        if (null == bundle)
        {
            // look up the resource bundle using the default locale
            bundle = ResourceBundle.getBundle(apiId);

            // tracing for the default lookup
            if (logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "returning default locale");
        }
        // Can throw MissingResourceException when the bundle cannot be found; every caller in this
        // class catches it.
        return(bundle);
    }

    //**************************************************************************/
    // FFDC/ Error Reporting Formatting Methods
    //**************************************************************************/

    /**
     * Logs the specified message and provides a formatted FFDC JSON Object
     * description of the specified error information.
     * <P>
     * @param level - the appropriate logging level for this FFDC occurance
     * @param sourceClass - the name of the originating java class
     * @param sourceMethod - the name of the originating java method
     * @param locale - the fully specified locale requested by the caller
     *                 (or null for the use the current system default)
     * @param i18nMsgId - the i18n message ID used with this FFDC occurance
     * <P>
     * @return the JSONObject defining the FFDC information
     */
    public static JSONObject formatFFDCJSON(final Level  level,
                                            final String sourceClass,
                                            final String sourceMethod,
                                            final Locale locale,
                                            final String i18nMsgId)
    {
        // The log entry is resolved through the logger's bundle, while the JSON message uses the
        // caller's locale, so the two can be in different languages. No parameters are passed, so
        // the text comes back raw: a '' stays doubled and any {0} stays literal.
        final JSONObject obj = new JSONObject();

        // log the appropriate FFDC information to the standard java logger.
        log( level, sourceClass, sourceMethod, i18nMsgId);

        // obtain the formatted message for this FFDC
        final String msg = format(locale, i18nMsgId);

        // begin the formatted error response
        obj.put("message_id" , i18nMsgId);
        obj.put("message"    , msg);
        obj.put("class"      , sourceClass);
        obj.put("method"     , sourceMethod);

        // move the collected error information into the JSON FFDC structure.
        final JSONObject ffdc = new JSONObject();
        // The result has the shape {"FFDC": {"message_id", "message", "class", "method"}}. The
        // Exception overload adds "cause".
        ffdc.put("FFDC", obj);

        // return the json version of this FFDC occurance.
        return(ffdc);
    }

    /**
     * Logs the specified message and provides a formatted FFDC JSON Object
     * description of the specified error information, including the cause
     * taken from the specified exception.
     * <P>
     * @param level - the appropriate logging level for this FFDC occurance
     * @param sourceClass - the name of the originating java class
     * @param sourceMethod - the name of the originating java method
     * @param locale - the fully specified locale requested by the caller
     *                 (or null for the use the current system default)
     * @param i18nMsgId - the i18n message ID used with this FFDC occurance
     * @param e - the original exception error
     * <P>
     * @return the JSONObject defining the FFDC information
     */
    public static JSONObject formatFFDCJSON(final Level            level,
                                            final String           sourceClass,
                                            final String           sourceMethod,
                                            final Locale           locale,
                                            final String           i18nMsgId,
                                            final Exception        e)
    {
        final JSONObject obj = new JSONObject();

        // log the appropriate FFDC information to the standard java logger.
        log( level, sourceClass, sourceMethod, i18nMsgId);

        // obtain the formatted message for this FFDC
        final String msg = format(locale, i18nMsgId);

        // begin the formatted error response
        obj.put("message_id" , i18nMsgId);
        obj.put("message"    , msg);

        // if the cause exist, then use this in the report
        final Throwable rootCause = e.getCause();
        // With a cause, its message is reported and may be null. Otherwise e.toString() is used,
        // which includes the exception class name. A null e throws NullPointerException.
        if (null != rootCause)
             obj.put("cause", e.getCause().getMessage());
        else obj.put("cause", e.toString());

        obj.put("class"      , sourceClass);
        obj.put("method"     , sourceMethod);

        // move the collected error information into the JSON FFDC structure.
        final JSONObject ffdc = new JSONObject();
        ffdc.put("FFDC", obj);

        // return the JSON version of this FFDC occurance.
        return(ffdc);
    }

    /**
     * Logs the specified message with its substitution parameters and
     * provides a formatted FFDC JSON Object description of the specified
     * error information.
     * <P>
     * @param level - the appropriate logging level for this FFDC occurance
     * @param sourceClass - the name of the originating java class
     * @param sourceMethod - the name of the originating java method
     * @param locale - the fully specified locale requested by the caller
     *                 (or null for the use the current system default)
     * @param i18nMsgId - the i18n message ID used with this FFDC occurance
     * @param msgParms - the message parms for message substitution
     * <P>
     * @return the JSONObject defining the FFDC information
     */
    public static JSONObject formatFFDCJSON(final Level            level,
                                            final String           sourceClass,
                                            final String           sourceMethod,
                                            final Locale           locale,
                                            final String           i18nMsgId,
                                            final Object... msgParms)
    {
        // This overload is chosen only when the varargs form is needed. A call whose last argument
        // is an Exception binds to the Exception overload, and a call with no parameters binds to
        // the five-argument form.
        final JSONObject obj = new JSONObject();

        // log the appropriate FFDC information to the standard java logger.
        log( level, sourceClass, sourceMethod, i18nMsgId, msgParms);

        // obtain the formatted message for this FFDC
        final String msg = format(locale, i18nMsgId, msgParms);

        // begin the formatted error response
        obj.put("message_id" , i18nMsgId);
        // Unlike the other overloads, this message goes through MessageFormat, so msgParms are
        // substituted and '' collapses to a single quote.
        obj.put("message"    , msg);
        obj.put("class"      , sourceClass);
        obj.put("method"     , sourceMethod);

        // move the collected error information into the JSON FFDC structure.
        final JSONObject ffdc = new JSONObject();
        ffdc.put("FFDC", obj);

        // return the JSON version of this FFDC occurance.
        return(ffdc);
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public I18NUtils() {
    	super();
    }
}
