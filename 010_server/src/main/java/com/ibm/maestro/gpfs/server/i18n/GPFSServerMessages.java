/*
 * Message keys for the server's error responses, resolved against the bundle named in
 * TR_RESOURCE_BUNDLE through getExMessage.
 */
package com.ibm.maestro.gpfs.server.i18n;

import com.ibm.maestro.common.http.HttpNLS;

public class GPFSServerMessages extends HttpNLS{
	
	public static final String TR_RESOURCE_BUNDLE = "com.ibm.maestro.gpfs.server.i18n.gpfsServerExMessages";
	
	public static final String CONFIG_TYPE_NOT_VALID	= "CONFIG_TYPE_NOT_VALID";	
	public static final String PASSIVE_MIRROR_SELECT_ERR = "PASSIVE_MIRROR_SELECT_ERR";
	public static final String PASSIVE_TIE_SELECT_ERR	= "PASSIVE_TIE_SELECT_ERR";
	public static final String TIE_NO_MIRROR_ERR		= "TIE_NO_MIRROR_ERR";
	public static final String NO_VOLUMES_ERR			= "NO_VOLUMES_ERR";
	public static final String VOL_NOT_FOUND_ERR		= "VOL_NOT_FOUND_ERR";
	public static final String VOL_ALREADY_ATTACHED_ERR	= "VOL_ALREADY_ATTACHED_ERR";
	
	
	/**
	 * Delegates to the inherited bind with this class's loader, so the bundle is looked up where
	 * this class was loaded; args are passed along with the key.
	 */
	public static String getExMessage (String key, Object... args) {
		return bind(TR_RESOURCE_BUNDLE, GPFSServerMessages.class.getClassLoader(), key, args);
	}
}
