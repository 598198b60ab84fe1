/*
 * Trust framework whose token and keys come from a properties file named in configuration, with
 * the timeout taken from the user idle timeout.
 */
package com.ibm.maestro.util;

import java.util.Properties;

import zero.core.context.GlobalContext;

public class InletTrustFramework extends AbstractTrustFramework {
	
	InletTrustFramework() {
		super(loadPropertiesFile());
	}

	/**
	 * The file name falls back to keysNtokens.properties, and relative names resolve under
	 * config/.
	 */
	private static Properties loadPropertiesFile () {
		String keyImportFile = (String) GlobalContext.zget(CONFIF_KEY_FILE,
		"keysNtokens.properties");

		return PropertiesFileLoader.loadPropertiesFile(keyImportFile);
	}

	@Override
	public long getTimeout() {
		return USER_TOKEN_TIMEOUT;
	}
}
