/*
 * Resolves message keys against the TR_RESOURCE_BUNDLE resource bundle, fills in arguments with
 * MessageFormat, and logs through a java.util.logging Logger bound to that bundle. The log and
 * format methods catch lookup and pattern failures, report them to FFDCFilter, log CWZMO2100E or
 * CWZMO2199E, and fall back to the key or pattern, with arguments listed by formatError when
 * MessageFormat rejects it. The formatFFDCJSON overloads log a message, format it for a locale and
 * wrap its id, text, class and method (plus cause) under an "FFDC" key. The overloads that take a
 * data object then fold that entry into it through mergeFFDCJSON.
 */
package com.ibm.maestro.monitor.collector.script.i18n;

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
 * Message utility methods
 */
public class I18NUtils {
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public I18NUtils() {
	}

	private static final String COPYRIGHT =
			"(C) COPYRIGHT Example Corp. All Rights Reserved. " +
					"Licensed Materials - Property of Example Corp.";

	private static final String CLASS_NAME = I18NUtils.class.getCanonicalName();
	
	/**
	 * Binding the logger to the bundle lets logp take a message key and its parameters, so the key
	 * is localized through the same bundle that format reads.
	 */
	private static final Logger logger = Logger.getLogger(CLASS_NAME, I18NMessages.TR_RESOURCE_BUNDLE);

	static final long serialVersionUID = -9206236834237319068L;

	/**
	 * This method will check the levels and if they are loggable, will log the message using the Logger class.  If the message
	 * is not found, it will log the message key for lookup later
	 * @param level
	 * @param sourceClass
	 * @param sourceMethod
	 * @param i18nMsgId
	 * @param msgArgs
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static void log(Level level, String sourceClass, String sourceMethod, String i18nMsgId, Object... msgArgs) {
		try{
			// The guard skips the bundle lookup entirely when the level is disabled.
			if(logger.isLoggable(level)){
				logger.logp(level, sourceClass, sourceMethod, i18nMsgId, msgArgs);
			}
		}catch(MissingResourceException mre){
			FFDCFilter.processException(mre, I18NUtils.class.getCanonicalName(), "55", null, new Object[] {level, sourceClass, sourceMethod, i18nMsgId, msgArgs} );
			
			// Message not found
			logger.logp(Level.SEVERE, CLASS_NAME, "log", I18NMessages.CWZMO2100E, i18nMsgId);
			
			// The following will nicely format the message key and objects to format
			logger.logp(level, sourceClass, sourceMethod, formatError(i18nMsgId, msgArgs) );
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String format(String i18nMsgId){
		// A null locale makes getResourceBundle load the bundle for the default locale.
		return format(null, i18nMsgId);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String format(Locale locale, String i18nMsgId){
		String msg = null;
		try{
			msg = getResourceBundle(locale).getString(i18nMsgId);
		}catch(MissingResourceException mre){
			FFDCFilter.processException(mre, I18NUtils.class.getCanonicalName(), "83", null, new Object[] {locale, i18nMsgId} );
			logger.logp(Level.SEVERE, CLASS_NAME, "format", I18NMessages.CWZMO2100E, i18nMsgId);
			// A key the bundle lacks comes back as the key itself, so callers always get a
			// non-null string for a non-null key.
			msg = i18nMsgId;
		}
		return msg;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String format(String i18nMsgId, Object... msgArgs){
		return format(null, i18nMsgId, msgArgs);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String format(Locale locale, String i18nMsgId, Object... msgArgs){
		String msg = null;
		try{
			// Pattern errors are handled inside formatMsg, so this catch only sees a missing key
			// or bundle.
			msg = formatMsg(getResourceBundle(locale).getString(i18nMsgId), msgArgs);
		}catch(MissingResourceException mre){
			FFDCFilter.processException(mre, I18NUtils.class.getCanonicalName(), "114", null, new Object[] {locale, i18nMsgId, msgArgs} );
			logger.logp(Level.SEVERE, CLASS_NAME, "format", I18NMessages.CWZMO2100E, i18nMsgId);
			// formatError treats the key as a pattern; a key with no braces comes back unchanged.
			msg = formatError(i18nMsgId, msgArgs);
		}
		return msg;
	}

	/**
	 * This method will format the msg with the args in the object array.  It will accept a null array.
	 * @param msg
	 * @param args
	 * @return
	 */

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String formatMsg(String msg, Object... args) {
		String str = null;
		try {		
			str = MessageFormat.format(msg, args);
		} catch (IllegalArgumentException iae) {
			FFDCFilter.processException(iae, I18NUtils.class.getCanonicalName(), "133", null, new Object[] {msg, args} );
			logger.logp(Level.SEVERE, CLASS_NAME, "formatMsg", I18NMessages.CWZMO2199E);
			// formatError retries the same MessageFormat call, which fails again for this pattern
			// and so ends in its argument listing.
			str = formatError(msg, args); 
		}
		return str;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private static String formatError(String msg, Object... args){
		String str = null; 
		try{
			str = MessageFormat.format(msg, args);
		}catch(IllegalArgumentException iae){

			FFDCFilter.processException(iae, I18NUtils.class.getCanonicalName(), "146", null, new Object[] {msg, args} );
			// For msg "Bad {x" and args ("a", "b") the result is four spaces plus "Bad {x", then
			// on separate lines "        0 = a" and "        1 = b".
			StringBuilder strBld = new StringBuilder("    ");
			strBld.append(msg);
			int i = 0;
			// A null argument array is treated as empty, leaving just the indented message.
			for(Object arg: (args != null ? args : new Object[0])){
				strBld.append(System.getProperty("line.separator"));
				strBld.append("        ").append(i++).append(" = ").append(arg);
			}
			str = strBld.toString();
		}
		return str;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected static ResourceBundle getResourceBundle(Locale requestedLocale) {
		ResourceBundle bundle = null;

		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "requestedLocale = "+requestedLocale);
		}
		if (requestedLocale != null) {
			bundle = ResourceBundle.getBundle(I18NMessages.TR_RESOURCE_BUNDLE, requestedLocale);
			if (bundle.getLocale().equals(requestedLocale)) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "returning exact match");
				}
			} else if ((bundle.getLocale().getLanguage().equals(requestedLocale.getLanguage())) && logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "returning match based on client matching locale (but not language)");
			}
		}
		// Only reached for a null requestedLocale, since getBundle either returns a bundle or
		// throws MissingResourceException.
		if (bundle == null) {
			bundle = ResourceBundle.getBundle(I18NMessages.TR_RESOURCE_BUNDLE);
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, "getResourceBundle", "returning default locale");
			}
		}

		return bundle;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static JSONObject formatFFDCJSON(Level level, String sourceClass, String sourceMethod, Locale locale, String i18nMsgId){
		// The result has the shape {"FFDC": {"message_id", "message", "class", "method"}}.
		JSONObject obj = new JSONObject();

		// Logged with no arguments, so any placeholders in the message are left unfilled.
		log(level, sourceClass, sourceMethod, i18nMsgId);
		String msg = format(locale, i18nMsgId);
		obj.put("message_id", i18nMsgId);
		obj.put("message", msg);
		obj.put("class", sourceClass);
		obj.put("method", sourceMethod);

		JSONObject ffdc = new JSONObject();
		ffdc.put("FFDC", obj);

		return ffdc;
	}


	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static JSONObject formatFFDCJSON(JSONObject data, Level level, String sourceClass, String sourceMethod, Locale locale, String i18nMsgId){

		JSONObject ffdc = I18NUtils.formatFFDCJSON(level, sourceClass, sourceMethod, locale, i18nMsgId);


		return mergeFFDCJSON(data, ffdc);

	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static JSONObject formatFFDCJSON(Level level, String sourceClass, String sourceMethod, Locale locale, String i18nMsgId, Exception e){
		JSONObject obj = new JSONObject();

		// The exception is passed as the single message argument, so a {0} in the message receives
		// it.
		log(level, sourceClass, sourceMethod, i18nMsgId, e);
		String msg = format(locale, i18nMsgId);
		obj.put("message_id", i18nMsgId);
		obj.put("message", msg);
		// e must not be null. The cause entry holds the wrapped cause's message, which may itself
		// be null, or else e.toString(), the exception's class name and message.
		Throwable rootCause = e.getCause();
		if(rootCause != null){
			obj.put("cause", e.getCause().getMessage());
		}else{
			obj.put("cause", e.toString());
		}
		obj.put("class", sourceClass);
		obj.put("method", sourceMethod);

		JSONObject ffdc = new JSONObject();
		ffdc.put("FFDC", obj);

		return ffdc;
	}


	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static JSONObject formatFFDCJSON(JSONObject data, Level level, String sourceClass, String sourceMethod, Locale locale, String i18nMsgId, Exception e){

		JSONObject ffdc = I18NUtils.formatFFDCJSON(level, sourceClass, sourceMethod, locale, i18nMsgId, e);

		return mergeFFDCJSON(data, ffdc);

	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static JSONObject formatFFDCJSON(Level level, String sourceClass, String sourceMethod, Locale locale, String i18nMsgId, Object... msgArgs){
		JSONObject obj = new JSONObject();

		log(level, sourceClass, sourceMethod, i18nMsgId, msgArgs);
		// Unlike the overloads without arguments, the stored message has msgArgs filled in,
		// falling back to formatError's text if the key is missing.
		String msg = format(locale, i18nMsgId, msgArgs);
		obj.put("message_id", i18nMsgId);
		obj.put("message", msg);
		obj.put("class", sourceClass);
		obj.put("method", sourceMethod);

		JSONObject ffdc = new JSONObject();
		ffdc.put("FFDC", obj);

		return ffdc;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static JSONObject formatFFDCJSON(JSONObject data, Level level, String sourceClass, String sourceMethod, Locale locale, String i18nMsgId, Object... msgArgs){

		JSONObject ffdc = I18NUtils.formatFFDCJSON(level, sourceClass, sourceMethod, locale, i18nMsgId, msgArgs);

		return mergeFFDCJSON(data, ffdc);
	}

	@SuppressWarnings("unchecked")
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static JSONObject mergeFFDCJSON(JSONObject data, JSONObject ffdc) {
		// An ffdc that is null or lacks "FFDC" leaves data as it was, even if null; a null data is
		// replaced by ffdc itself; a data that already has "FFDC" keeps its own entry and the new
		// one is dropped; otherwise data gains the entry in place.
		if(ffdc != null && ffdc.containsKey("FFDC")){
			if(data == null){
				data = ffdc;
			}else{
				if(!data.containsKey("FFDC")){
					data.put("FFDC", ffdc.get("FFDC"));	
				}
			}
		}
		return data;
	}


}
