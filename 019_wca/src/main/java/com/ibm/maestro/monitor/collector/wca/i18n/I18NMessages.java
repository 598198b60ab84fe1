/*
 * Holds the string constants that the collector's message code shares: a trace group name, the
 * base name of the message resource bundle, and message ids, each of whose value equals its
 * constant name.
 */
package com.ibm.maestro.monitor.collector.wca.i18n;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class I18NMessages {
	public static final String COPYRIGHT = 
		    "(C) COPYRIGHT Sample Software Ltd., 2010, 2011. All Rights Reserved. " +
		    "Licensed Materials - Property of Sample Software Ltd. US Government Users Restricted Rights - Use, " +
		    "duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Software Ltd.";
	
	public static final String TR_GROUP = "MonitorCollectorWCA";  
    /**
     * I18NUtils passes this base name to ResourceBundle.getBundle. It logs CWZMO2200E with the
     * failing id whenever a lookup throws MissingResourceException.
     */
    public static final String TR_RESOURCE_BUNDLE = 
    	    "com.ibm.maestro.monitor.collector.wca.i18n.CWZMOMessages";
    
	// ***********************************************************
    // * Error Msg Key
    public static final String CWZMO2200E = "CWZMO2200E";
    public static final String CWZMO2201W = "CWZMO2201W";
    public static final String CWZMO2202E = "CWZMO2202E";
    public static final String CWZMO2203E = "CWZMO2203E";
    public static final String CWZMO2205E = "CWZMO2205E";
    public static final String CWZMO2210E = "CWZMO2210E";
    public static final String CWZMO2212E = "CWZMO2212E";
    public static final String CWZMO2214E = "CWZMO2214E";
    public static final String CWZMO2218I = "CWZMO2218I";
    public static final String CWZMO2219E = "CWZMO2219E";
    public static final String CWZMO2220W = "CWZMO2220W";
    public static final String CWZMO2221W = "CWZMO2221W";
    /**
     * I18NUtils.formatMsg logs this id, with no arguments, when MessageFormat rejects a pattern or
     * its arguments.
     */
    public static final String CWZMO2299E = "CWZMO2299E";

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public I18NMessages(){};
    //SerialVersion 
    static final long serialVersionUID = -3438770749567971773L;
}
