/*
 * Maps a metric name, compared ignoring case, to a new instance of the CPU, network, disk or
 * memory parser. Any other name is logged with CWZMO2007E and rejected with an ItmException.
 */
package com.ibm.maestro.monitor.collector.itmosagent.parser;

import com.ibm.maestro.monitor.collector.itmosagent.i18n.I18NUtils;
import com.ibm.maestro.monitor.collector.itmosagent.request.ItmException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ResponseParserFactory {

    public ResponseParserFactory() {}

    private static final String CLASS_NAME = ResponseParserFactory.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.collector.itmosagent.i18n.CWZMOMessages");

    /**
     * Returns a fresh parser on every call; object must not be null, since equalsIgnoreCase is
     * invoked on it.
     */
    public static IResponseParser getResponseParser(String object) throws ItmException {
		
        if(object.equalsIgnoreCase("CPU"))
		   return new CpuParser();
		else if(object.equalsIgnoreCase("NETWORK"))
		   return new NetworkParser();
		else if(object.equalsIgnoreCase("DISK"))
		   return new DiskParser();
		else if(object.equalsIgnoreCase("MEMORY"))
		   return new MemoryParser();
		else{
			logger.logp(Level.SEVERE, CLASS_NAME , "getResponseParser","CWZMO2007E", object);
			throw new ItmException(I18NUtils.format("CWZMO2007E", object));
		}
	}
}
