package com.ibm.maestro.monitor.collector.itmosagent.i18n;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

/**  
 * Message ids used by the ITMOS agent collector, resolved through the
 * CWZMOMessages resource bundle.
 */  
public class I18NMessages {
    public static final String COPYRIGHT = "(C) COPYRIGHT International Business Machines Corp., 2010, 2011. All Rights Reserved. Licensed Materials - Property of IBM. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    public static final String TR_GROUP = "MonitorCollectorITMOSAgent";
    /**
     * Base name shared by the loggers and by I18NUtils.getResourceBundle. It must match the base
     * name of the deployed properties files, or every lookup throws MissingResourceException.
     */
    public static final String TR_RESOURCE_BUNDLE = "com.ibm.maestro.monitor.collector.itmosagent.i18n.CWZMOMessages";
    // id for all errors that occur attempting to internationalize a string
    public static final String CWZMO2000E = "CWZMO2000E";
    // id for the about to attempt to connect to the platform
    public static final String CWZMO2001I = "CWZMO2001I";
    // id for the exception due to unable to load the required JSON file
    public static final String CWZMO2002E = "CWZMO2002E";
    // id for the info message stating the unique id assigned to the collector
    public static final String CWZMO2003I = "CWZMO2003I";
    // id for the info message stating the unique id of the collector being deleted
    public static final String CWZMO2004I = "CWZMO2004I";
    // id for the exception message to record problem loading specified JSON file
    public static final String CWZMO2005E = "CWZMO2005E";
    public static final String CWZMO2006E = "CWZMO2006E";
    public static final String CWZMO2007E = "CWZMO2007E";
    public static final String CWZMO2008E = "CWZMO2008E";
    public static final String CWZMO2009E = "CWZMO2009E";
    public static final String CWZMO2010E = "CWZMO2010E";
    public static final String CWZMO2011E = "CWZMO2011E";
    public static final String CWZMO2012E = "CWZMO2012E";
    public static final String CWZMO2013E = "CWZMO2013E";
    public static final String CWZMO2014E = "CWZMO2014E";
    public static final String CWZMO2015E = "CWZMO2015E";
    public static final String CWZMO2016E = "CWZMO2016E";
    public static final String CWZMO2017E = "CWZMO2017E";
    public static final String CWZMO2018E = "CWZMO2018E";
    public static final String CWZMO2019E = "CWZMO2019E";
    // id for a warning regarding an invalid parameter value
    public static final String CWZMO2020W = "CWZMO2020W";
    // id for a warning regarding an invalid parameter value
    public static final String CWZMO2021W = "CWZMO2021W";
    public static final String CWZMO2022E = "CWZMO2022E";
    // id for a error saying the specialized agent for the collector is not supported
    public static final String CWZMO2023E = "CWZMO2023E";
    // id for a error saying a required component could not be initialized
    public static final String CWZMO2024E = "CWZMO2024E";
    public static final String CWZMO2025E = "CWZMO2025E";
    public static final String CWZMO2026E = "CWZMO2026E";
    // id for the error messages for format error in NLS properties files
    public static final String CWZMO2099E = "CWZMO2099E";

    /**
     * The serialization id
     */
    static final long serialVersionUID = 8243907282341864805L;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter") 
    public I18NMessages()
    {
        /**
         * Nothing to do here
         */
    } 
}
