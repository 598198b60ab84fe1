/*
 * Holds the message keys for auto-scaling log messages and the name of the resource bundle they
 * resolve in. Each key constant's value equals its name, so code may log either the constant or
 * the literal string, as RoleStatusListener does. Loggers created with TR_RESOURCE_BUNDLE look
 * these keys up in that bundle, and the parameters passed to the log call fill the message text
 * found there.
 */
package com.ibm.maestro.autoscaling.i18n;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

/**
 * Note that when there are changes to this file, there may be changes required to CWZMOMessages.properties
 */
public class I18NMessages {
	public static final String COPYRIGHT = "(C) COPYRIGHT Example Vendor Ltd., 2010, 2011. "
			+ "All Rights Reserved. Licensed Materials - Property of Example Vendor. "
			+ "US Government Users Restricted Rights - Use, duplication or disclosure "
			+ "restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";

	public static final String TR_GROUP = "Autoscaling";
	/**
	 * Bundle base name passed to Logger.getLogger. A key logged through such a logger needs a
	 * matching entry in this bundle for its text to appear; java.util.logging formatting otherwise
	 * prints the raw key.
	 */
	public static final String TR_RESOURCE_BUNDLE = "com.ibm.maestro.autoscaling.i18n.CWZMOMessages";

	// Pre-Defined ERROR
	public static final String CWZMO1000E = "CWZMO1000E";
	/**
	 * The trailing letter is part of the key string and must match the bundle entry exactly.
	 */
	public static final String CWZMO1001I = "CWZMO1001I";
	public static final String CWZMO1002I = "CWZMO1002I";
	public static final String CWZMO1003I = "CWZMO1003I";
	public static final String CWZMO1004I = "CWZMO1004I";
	public static final String CWZMO1005I = "CWZMO1005I";
	public static final String CWZMO1006I = "CWZMO1006I";
	public static final String CWZMO1007I = "CWZMO1007I";
	public static final String CWZMO1008I = "CWZMO1008I";
	public static final String CWZMO1009I = "CWZMO1009I";
	public static final String CWZMO1010I = "CWZMO1010I";
	public static final String CWZMO1011I = "CWZMO1011I";
	public static final String CWZMO1012I = "CWZMO1012I";
	public static final String CWZMO1013I = "CWZMO1013I";
	public static final String CWZMO1014I = "CWZMO1014I";
	public static final String CWZMO1015I = "CWZMO1015I";
	public static final String CWZMO1016I = "CWZMO1016I";
	public static final String CWZMO1017I = "CWZMO1017I";
	public static final String CWZMO1018I = "CWZMO1018I";
	public static final String CWZMO1019I = "CWZMO1019I";
	public static final String CWZMO1020I = "CWZMO1020I";
	public static final String CWZMO1021I = "CWZMO1021I";
	public static final String CWZMO1022E = "CWZMO1022E";
	public static final String CWZMO1023I = "CWZMO1023I";
	public static final String CWZMO1024I = "CWZMO1024I";
	public static final String CWZMO1025I = "CWZMO1025I";
	public static final String CWZMO1026I = "CWZMO1026I";
	public static final String CWZMO1027I = "CWZMO1027I";
	public static final String CWZMO1028I = "CWZMO1028I";
	public static final String CWZMO1029I = "CWZMO1029I";
	public static final String CWZMO1030I = "CWZMO1030I";
	public static final String CWZMO1031I = "CWZMO1031I";
	public static final String CWZMO1032I = "CWZMO1032I";
	public static final String CWZMO1033I = "CWZMO1033I";
	public static final String CWZMO1034I = "CWZMO1034I";
	public static final String CWZMO1035I = "CWZMO1035I";
	public static final String CWZMO1036I = "CWZMO1036I";
	public static final String CWZMO1037I = "CWZMO1037I";
	public static final String CWZMO1038I = "CWZMO1038I";	
	public static final String CWZMO1039I = "CWZMO1039I";	
	public static final String CWZMO1040I = "CWZMO1040I";	
	public static final String CWZMO1041E = "CWZMO1041E";	
	public static final String CWZMO1042I = "CWZMO1042I";	
	public static final String CWZMO1043I = "CWZMO1043I";
	public static final String CWZMO1044W = "CWZMO1044W";
	public static final String CWZMO1045E = "CWZMO1045E";
	public static final String CWZMO1046E = "CWZMO1046E";
	public static final String CWZMO1047E = "CWZMO1047E";
	public static final String CWZMO1048W = "CWZMO1048W";
	public static final String CWZMO1049W = "CWZMO1049W";
	public static final String CWZMO1051W = "CWZMO1051W";
	public static final String CWZMO1052W = "CWZMO1052W";
	public static final String CWZMO1053W = "CWZMO1053W";
	public static final String CWZMO1054I = "CWZMO1054I";
	public static final String CWZMO1055I = "CWZMO1055I";
	public static final String CWZMO1056I = "CWZMO1056I";
	
	
	public static final String CWZMO1100W = "CWZMO1100W";
	public static final String CWZMO1101I = "CWZMO1101I";
	public static final String CWZMO1102I = "CWZMO1102I";
	public static final String CWZMO1103I = "CWZMO1103I";
	public static final String CWZMO1104I = "CWZMO1104I";
	public static final String CWZMO1105I = "CWZMO1105I";
	public static final String CWZMO1106I = "CWZMO1106I";

	public static final String CWZMO1110I = "CWZMO1110I";
	public static final String CWZMO1111I = "CWZMO1111I";
	public static final String CWZMO1112W = "CWZMO1112W";

	/**
	 * RoleStatusListener logs this key at WARNING, with the event string as parameter, when a
	 * handler subscribes again for an event it already holds.
	 */
	public static final String CWZMO1200W = "CWZMO1200W";
	/**
	 * RoleStatusListener logs this key at WARNING, with the event string, when asked to
	 * unsubscribe a handler and event pair that is not registered.
	 */
	public static final String CWZMO1201W = "CWZMO1201W";
	public static final String CWZMO1202E = "CWZMO1202E";
	public static final String CWZMO1203E = "CWZMO1203E";
	public static final String CWZMO1204I = "CWZMO1204I";
	public static final String CWZMO1205I = "CWZMO1205I";
	public static final String CWZMO1206I = "CWZMO1206I";
	public static final String CWZMO1207I = "CWZMO1207I";
	public static final String CWZMO1208I = "CWZMO1208I";
	public static final String CWZMO1209I = "CWZMO1209I";
	public static final String CWZMO1210I = "CWZMO1210I";
	
	public static final String CWZMO1301I = "CWZMO1301I";
	public static final String CWZMO1302I = "CWZMO1302I";
	public static final String CWZMO1303I = "CWZMO1303I";
	public static final String CWZMO1304I = "CWZMO1304I";
	public static final String CWZMO1305I = "CWZMO1305I";
	public static final String CWZMO1306I = "CWZMO1306I";
	public static final String CWZMO1307I = "CWZMO1307I";	
	public static final String CWZMO1999E = "CWZMO1999E";

	static final long serialVersionUID = 4955618073967213400L;

	/**
	 * The class only holds constants; an instance carries no state.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public I18NMessages() {
	}
}
