/*
 * Feeds AbstractTrustFramework the keys and token from a properties file named in the global
 * context under CONFIF_KEY_FILE, defaulting to keysNtokens.properties. The file is read inside the
 * constructor's super call, so no instance state exists yet; the user token timeout is fixed.
 */
package com.ibm.maestro.util;

import java.util.Properties;

import zero.core.context.GlobalContext;

class SystemConsoleTrustframework extends AbstractTrustFramework {

	public static String IPAS_TOKEN="IPAS_TOKEN";
	public static String IPAS_PRIVATE_KEY="IPAS_PRIVATE_KEY";
	public static String IPAS_PUBLIC_KEY="IPAS_PUBLIC_KEY";
	
	SystemConsoleTrustframework() {
		super(SystemConsoleTrustframework.loadPropertiesFile());
	}

	/**
	 * Loads the key file and maps IPAS_* entries to the trust framework names when present.
	 */
	private static Properties loadPropertiesFile() {
		String keyImportFile = (String)GlobalContext.zget(CONFIF_KEY_FILE, "keysNtokens.properties");
		Properties loadedProperties=PropertiesFileLoader.loadPropertiesFile(keyImportFile);
		// Only the private key's presence is checked. A missing IPAS_PUBLIC_KEY or IPAS_TOKEN
		// yields null, and Properties.put rejects null with NullPointerException. Files without
		// IPAS_PRIVATE_KEY pass through unrenamed.
		if(loadedProperties.containsKey(IPAS_PRIVATE_KEY)){
			Properties properties=new Properties();
			properties.put(IT_PRIVATE_KEY,loadedProperties.get(IPAS_PRIVATE_KEY));
			properties.put(IT_PUBLIC_KEY,loadedProperties.get(IPAS_PUBLIC_KEY));
			properties.put(IT_TOKEN,loadedProperties.get(IPAS_TOKEN));
			return properties;
		}
		return loadedProperties;
	}

	@Override
	public long getTimeout() {
		return USER_TOKEN_TIMEOUT;
	}
}
