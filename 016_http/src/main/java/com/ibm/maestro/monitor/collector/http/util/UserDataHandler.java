/*
 * Reads a handler configuration naming a jar directory, a class and a method, and collects the jar
 * files that sit directly in that directory. It then hands their paths to a UserJarHandler, which
 * builds the class loader used for every later call. Each process call passes a response string to
 * the configured method through that handler and returns the result as a JSONObject. The
 * constructor must finish before process is used, and all process calls share the one jar handler.
 * Any reflective failure is reported through FFDCFilter and the logger, and process then returns
 * null.
 */
package com.ibm.maestro.monitor.collector.http.util;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.collector.http.i18n.I18NUtils;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserDataHandler {

	private static final String COPYRIGHT = "(C) COPYRIGHT Example Corporation, "
			+ "2010, 2011. " + "All Rights Reserved. "
			+ "Licensed Materials - Property of Example Corporation. "
			+ "US Government Users Restricted Rights - "
			+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
			+ "Contract with Example Corporation.";

	private static final String CLASS_NAME = UserDataHandler.class
			.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME,
			"com.ibm.maestro.monitor.collector.http.i18n.CWZMOMessages");

	private UserJarHandler jarHandler;
	private String handlerJarDir;
	private String handlerClass;
	private String handlerMethod;

	static final long serialVersionUID = -8355305690260205022L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public UserDataHandler(JSONObject handlerConfig)
			throws MalformedURLException, FileNotFoundException {
		// The three settings are read as Strings, so a missing key gives null and a non-String
		// value throws ClassCastException; a null jardir then fails at trim.
		this.handlerJarDir = (String) handlerConfig.get("jardir");
		this.handlerClass = (String) handlerConfig.get("class");
		this.handlerMethod = (String) handlerConfig.get("method");
		this.handlerJarDir = this.handlerJarDir.trim();
		// Lets the configuration always use '/' even where the platform separator differs, e.g.
		// "C:/h/jars" becomes "C:\h\jars" when the separator is '\'.
		if (File.separatorChar != '/')
			this.handlerJarDir = this.handlerJarDir.replace('/',
					File.separatorChar);

		File dir = new File(this.handlerJarDir);
		// A missing path and a path that is not a directory both give FileNotFoundException
		// carrying the path, so the handler is never built over a bad directory.
		if (!dir.exists())
			throw new FileNotFoundException(this.handlerJarDir);
		if (!dir.isDirectory())
			throw new FileNotFoundException(this.handlerJarDir);

		// Collect every jar file directly inside the configured directory
		File[] files = dir.listFiles();
		List<String> jars = new ArrayList<String>();
		// Subdirectories are not searched, and the ".jar" match is case-sensitive; an empty
		// directory yields an empty jar list.
		for (File file : files)
			if (file.isFile() && file.getName().endsWith(".jar"))
				jars.add(file.getAbsolutePath());
		String[] jarsStr = new String[jars.size()];
		jars.toArray(jarsStr);
		// A MalformedURLException from building the jar URLs leaves the constructor, so no handler
		// is returned.
		this.jarHandler = new UserJarHandler();
		this.jarHandler.loadJar(jarsStr);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONObject process(String response) {

		JSONObject jsonResponse = null;
		try {
			jsonResponse = (JSONObject) this.jarHandler.callMehod(
					this.handlerClass, this.handlerMethod, response);
		} catch (SecurityException e) {
			// Every catch follows the same pattern: it records the exception with FFDC, passing
			// the response as data, then logs message CWZMO2324E at INFO with the exception text.
			// jsonResponse stays null in each case.
			FFDCFilter.processException(e,
					"com.ibm.maestro.monitor.collector.http.util.UserDataHandler",
					"94", this, new Object[] { response });
			logger.logp(Level.INFO, CLASS_NAME, "process",
					I18NUtils.format("CWZMO2324E", e.toString()));
		} catch (IllegalArgumentException e) {
			FFDCFilter.processException(e,
					"com.ibm.maestro.monitor.collector.http.util.UserDataHandler",
					"97", this, new Object[] { response });
			logger.logp(Level.INFO, CLASS_NAME, "process",
					I18NUtils.format("CWZMO2324E", e.toString()));
		} catch (ClassNotFoundException e) {
			FFDCFilter.processException(e,
					"com.ibm.maestro.monitor.collector.http.util.UserDataHandler",
					"100", this, new Object[] { response });
			logger.logp(Level.INFO, CLASS_NAME, "process",
					I18NUtils.format("CWZMO2324E", e.toString()));
		} catch (NoSuchMethodException e) {
			FFDCFilter.processException(e,
					"com.ibm.maestro.monitor.collector.http.util.UserDataHandler",
					"103", this, new Object[] { response });
			logger.logp(Level.INFO, CLASS_NAME, "process",
					I18NUtils.format("CWZMO2324E", e.toString()));
		} catch (IllegalAccessException e) {
			FFDCFilter.processException(e,
					"com.ibm.maestro.monitor.collector.http.util.UserDataHandler",
					"106", this, new Object[] { response });
			logger.logp(Level.INFO, CLASS_NAME, "process",
					I18NUtils.format("CWZMO2324E", e.toString()));
		} catch (InvocationTargetException e) {
			// This catches any exception thrown by the user method itself, wrapped by reflection.
			FFDCFilter.processException(e,
					"com.ibm.maestro.monitor.collector.http.util.UserDataHandler",
					"109", this, new Object[] { response });
			logger.logp(Level.INFO, CLASS_NAME, "process",
					I18NUtils.format("CWZMO2324E", e.toString()));
		} catch (InstantiationException e) {
			FFDCFilter.processException(e,
					"com.ibm.maestro.monitor.collector.http.util.UserDataHandler",
					"112", this, new Object[] { response });
			logger.logp(Level.INFO, CLASS_NAME, "process",
					I18NUtils.format("CWZMO2324E", e.toString()));
		}
		// The result is null after any caught failure, or whatever the user method returned, which
		// may itself be null.
		return jsonResponse;
	}

}
