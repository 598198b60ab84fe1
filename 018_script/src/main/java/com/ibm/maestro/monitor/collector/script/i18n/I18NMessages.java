/*
 * Holds the resource bundle name and the message keys used by the script collector's logging
 * helpers. Each key constant's value is the same as its field name, and I18NUtils passes these
 * strings to Logger.logp or ResourceBundle.getString. A key added here must also exist in the
 * bundle named by TR_RESOURCE_BUNDLE, or lookups take the missing-key path in I18NUtils.
 */
package com.ibm.maestro.monitor.collector.script.i18n;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class I18NMessages
{
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public I18NMessages() {
    }

    @SuppressWarnings("unused")
    public static final String COPYRIGHT = //
        "(C) COPYRIGHT Example Corp. All Rights Reserved. "
            + "Licensed Materials - Property of Example Corp.";

    /**
     * Not read by I18NUtils, which uses only the bundle name below.
     */
    public static final String TR_GROUP = "MonitorCollectorScript";
    /**
     * Base name passed to Logger.getLogger, so logp treats its message string as a key in this
     * bundle. It is also passed to ResourceBundle.getBundle when formatting. Renaming the bundle
     * means changing this string.
     */
    public static final String TR_RESOURCE_BUNDLE = "com.ibm.maestro.monitor.collector.script.i18n.CWZMOMessages";

	/**
	 * CWZMO2100E is logged by I18NUtils whenever a key is missing from the bundle, with the
	 * missing key as its only argument.
	 */
	public static final String CWZMO2100E = "CWZMO2100E";
	public static final String CWZMO2101W = "CWZMO2101W";
	public static final String CWZMO2102E = "CWZMO2102E";
	public static final String CWZMO2103E = "CWZMO2103E";
	public static final String CWZMO2104W = "CWZMO2104W";
	public static final String CWZMO2105W = "CWZMO2105W";
	public static final String CWZMO2106E = "CWZMO2106E";
	public static final String CWZMO2107E = "CWZMO2107E";
	public static final String CWZMO2108E = "CWZMO2108E";
	public static final String CWZMO2109E = "CWZMO2109E";
	public static final String CWZMO2110E = "CWZMO2110E";
	public static final String CWZMO2111I = "CWZMO2111I";
	public static final String CWZMO2112E = "CWZMO2112E";
	public static final String CWZMO2113E = "CWZMO2113E";
	public static final String CWZMO2114E = "CWZMO2114E";
	public static final String CWZMO2115E = "CWZMO2115E";
	public static final String CWZMO2116I = "CWZMO2116I";
	public static final String CWZMO2117E = "CWZMO2117E";
	public static final String CWZMO2118I = "CWZMO2118I";
	public static final String CWZMO2119W = "CWZMO2119W";
	public static final String CWZMO2120W = "CWZMO2120W";
	public static final String CWZMO2121E = "CWZMO2121E";
	public static final String CWZMO2122E = "CWZMO2122E";
	public static final String CWZMO2123E = "CWZMO2123E";
	public static final String CWZMO2124W = "CWZMO2124W";
	public static final String CWZMO2125W = "CWZMO2125W";
	public static final String CWZMO2126W = "CWZMO2126W";
	public static final String CWZMO2127W = "CWZMO2127W";
	public static final String CWZMO2128E = "CWZMO2128E";
	public static final String CWZMO2129W = "CWZMO2129W";
	public static final String CWZMO2130W = "CWZMO2130W";
	public static final String CWZMO2131E = "CWZMO2131E";
	/**
	 * Logged by I18NUtils.formatMsg, with no arguments, when MessageFormat rejects a pattern.
	 */
	public static final String CWZMO2199E = "CWZMO2199E";

	static final long serialVersionUID = -3527070332026092082L;

}
