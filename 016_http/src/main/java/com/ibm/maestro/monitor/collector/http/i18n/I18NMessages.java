/*
 * Holds the fixed strings that the HTTP collector's logging and exceptions share: the trace group
 * name, the base name of the message resource bundle, and the message identifiers used as keys
 * into that bundle. I18NUtils creates its logger with TR_RESOURCE_BUNDLE and resolves these
 * identifiers through it. The class has no state or behaviour, and its fields are read directly.
 */
package com.ibm.maestro.monitor.collector.http.i18n;

public class I18NMessages {

	 /**
     * The copyright notice.
     */
    public static final String COPYRIGHT = "(C) COPYRIGHT "
            + "Northwind Systems Ltd., 2010, 2011" + ". "
            + "All Rights Reserved. "
            + "Licensed Materials - Property of Northwind. "
            + "US Government Users Restricted Rights - Use, duplication or disclosure restricted "
            + "by GSA ADP Schedule Contract with Northwind Systems Ltd.";

    /**
     * Trace group name.
     */
    public static final String TR_GROUP =  "MonitorCollectorHttp";

    /** Resource bundle that corresponds to this package */
    public static final String TR_RESOURCE_BUNDLE = "com.ibm.maestro.monitor.collector.http.i18n.CWZMOMessages";

    /**
     * I18NUtils uses CWZMO2300E to log a SEVERE record naming any identifier that its bundle
     * lookup cannot find; format then returns the identifier text itself, or the identifier
     * formatted with its arguments, in place of the message.
     */
    public static final String CWZMO2300E =  "CWZMO2300E";
    public static final String CWZMO2301W =  "CWZMO2301W";
    public static final String CWZMO2302E =  "CWZMO2302E";
    public static final String CWZMO2303E =  "CWZMO2303E";
    public static final String CWZMO2304E =  "CWZMO2304E";

    public static final String CWZMO2307E =  "CWZMO2307E";
    public static final String CWZMO2308E =  "CWZMO2308E";
    public static final String CWZMO2309W =  "CWZMO2309W";
    public static final String CWZMO2310W =  "CWZMO2310W";
    public static final String CWZMO2311E =  "CWZMO2311E";
    public static final String CWZMO2312W =  "CWZMO2312W";
    public static final String CWZMO2313W =  "CWZMO2313W";
    public static final String CWZMO2322W =  "CWZMO2322W";
    public static final String CWZMO2314E =  "CWZMO2314E";
    public static final String CWZMO2315E =  "CWZMO2315E";
    public static final String CWZMO2316I =  "CWZMO2316I";
    public static final String CWZMO2318I =  "CWZMO2318I";
    public static final String CWZMO2317E =  "CWZMO2317E";
    public static final String CWZMO2319W =  "CWZMO2319W";
    public static final String CWZMO2320W =  "CWZMO2320W";
    public static final String CWZMO2321E =  "CWZMO2321E";
    public static final String CWZMO2323E =  "CWZMO2323E";
    public static final String CWZMO2324E =  "CWZMO2324E";
    public static final String CWZMO2325E =  "CWZMO2325E";

    /**
     * formatMsg logs this identifier, with no parameters, when MessageFormat throws
     * IllegalArgumentException on a template, and then falls back to formatError's plain
     * rendering.
     */
    public static final String CWZMO2399E =  "CWZMO2299E";

    public static final String CWZMO2331E =  "CWZMO2331E";

    /**
     * The exception classes pass these three constants straight to their superclass constructors
     * as the message text, so no bundle lookup happens for them.
     */
    public static final String CWZMO2341E =  "CWZMO2341E";
    public static final String CWZMO2342E =  "CWZMO2342E";
    public static final String CWZMO2343E =  "CWZMO2343E";

	/**
	 * Constructor.
	 */
	public I18NMessages() {
		//  Nothing to do
	}

    static final long serialVersionUID = 3103707794986378968L;
}
