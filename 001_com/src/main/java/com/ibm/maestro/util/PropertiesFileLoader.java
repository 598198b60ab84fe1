/*
 * Reads a properties file and returns its entries, resolving relative paths under the virtual
 * config directory. Any failure is logged as SEVERE and never thrown, so callers get an empty or
 * partly filled Properties and must treat missing keys as a load failure.
 */
package com.ibm.maestro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.core.utils.FileUtils;
import zero.core.utils.VDirectory;

public class PropertiesFileLoader {

	
	private final static String CLASS_NAME = PropertiesFileLoader.class
			.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME,
											"com.ibm.maestro.util.i18n.messages.security_messages");
	
	public static Properties loadPropertiesFile(String keyImportFile) {
		// Relative paths are resolved under the virtual config directory
		File keyFile = new File(keyImportFile);
		if (!FileUtils.isAbsolute(keyFile)) {
			keyFile = VDirectory.getVFile("config/"+keyImportFile);
		}
		// Process keys, tokens
		Properties props = new Properties();
		InputStream is = null;
		try {
			// A null file from the virtual lookup is turned into FileNotFoundException so it goes
			// through the same SEVERE logging as any other failure.
			if (keyFile==null) {
				throw new FileNotFoundException("config/"+keyImportFile);
			}
			is  = new FileInputStream(keyFile);
			props.load(is);
		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE,
					CLASS_NAME,
					"loadPropertiesFile",
					"KEY_IMPORT_FILE_LOADING_ERROR",
					new Object[] { keyImportFile },
					e);
		} finally {
			// Errors on close are ignored, because the entries are already loaded.
			if (is!=null) {
				try {
					is.close();
				} catch (Exception e) {
					// Ignore
				}
			}
		}
		return props;
	}
}
