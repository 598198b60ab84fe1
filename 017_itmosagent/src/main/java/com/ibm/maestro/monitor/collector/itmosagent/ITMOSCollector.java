package com.ibm.maestro.monitor.collector.itmosagent;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.ICollectorService;
import com.ibm.maestro.monitor.collector.itmosagent.i18n.I18NMessages;
import com.ibm.maestro.monitor.collector.itmosagent.i18n.I18NUtils;
import com.ibm.maestro.monitor.collector.itmosagent.parser.UtilParser;
import com.ibm.maestro.monitor.collector.itmosagent.request.DataFetcher;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("restriction")
public class ITMOSCollector implements ICollectorService {
    
    private static final String COPYRIGHT = "(C) COPYRIGHT International Business Machines Corp., 2010, 2011. All Rights Reserved. Licensed Materials - Property of IBM. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    // ##########################################################################
    // ##                                                                      ##
    // ## Class members                                                        ##
    // ##                                                                      ##
    // ##########################################################################
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter") 
    public ITMOSCollector()
    {
        /**
         * Nothing to do here
         */
    }
    
    /** Name of the current class */
    private static final String CLASS_NAME = ITMOSCollector.class.getCanonicalName();

    /** The logger for this class */
    private static final Logger logger = 
                Logger.getLogger(ITMOSCollector.CLASS_NAME, I18NMessages.TR_RESOURCE_BUNDLE);

    /**
     * The configuration parameters that create the monitor
     */
    private JSONObject config;
    
    /**
     * The static metadata for this monitor
     */
    private JSONObject metadata;

    /** The unique id of this instance of the OS Monitor */
    private String uniqueId = null;

    /** The helper to fetch data for this request */
    private DataFetcher fetcher = null; 
    
    /**
     * Lowercase platform name from the config, set by create and passed to DataFetcher.readData.
     */
    private String osAgent;
    
    /** The serialization id */
    static final long serialVersionUID = 5987296088880828113L;

    /**
     * Initialize the various artifacts required by this OSCollector.
     *
     * @param config   The config parameters that define this os collector.
     * 
     * @return  the unique id assigned to this collector
     * 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String create(JSONObject config) 
    {
        this.config = config;
        // The "platform" value must be a String. Any other type fails this cast with
        // ClassCastException before the blank check runs.
        this.osAgent = (String)config.get("platform");
        
        // A missing or blank platform stops create before anything is loaded. Create returns null
        // to signal failure here and on every failure path below, and uniqueId then stays null.
        if (this.osAgent == null || this.osAgent.trim().isEmpty()) {
            logger.logp(Level.SEVERE, CLASS_NAME, "create", I18NMessages.CWZMO2023E, this.osAgent);
            return null;
        }
        // The name is lowercased only after the blank check, so UtilParser.init and
        // DataFetcher.readData always receive the lowercase name.
        this.osAgent = this.osAgent.toLowerCase();
        // The parser must initialise for this platform before metadata is loaded. If it does not,
        // no metadata is loaded at all.
        if (!UtilParser.init(this.osAgent)) {
            logger.logp(Level.SEVERE, CLASS_NAME, "create", I18NMessages.CWZMO2024E, "UtilParser");
            return null;
        }
        String metafile = "ITMOS_metadata.json";
        logger.logp(Level.INFO, CLASS_NAME, "create", I18NMessages.CWZMO2001I);
        // load the metadata definition, first as a classpath stream and
        // then, if that fails, as a file
        this.metadata = loadJSONResourceStream(metafile);
        // The file fallback runs both when the name is not on the classpath and when the classpath
        // copy fails to parse. It reads resource/ITMOS_metadata.json relative to the working
        // directory.
        if (this.metadata == null) {
            this.metadata = loadJSONResourceFile(metafile);
        }
        if (this.metadata == null) {
            logger.logp(Level.SEVERE, CLASS_NAME, "create", I18NMessages.CWZMO2002E, metafile);
            return null;
        }

        // generate the unique id for this monitor and return it to the caller
        this.uniqueId = String.valueOf(hashCode());
        // The id is the decimal form of this object's hashCode. It is set only after every load
        // step has succeeded.
        logger.logp(Level.INFO, CLASS_NAME, "create", I18NMessages.CWZMO2003I, this.uniqueId);
        
        return this.uniqueId;
    }
    
    /**
     * This method will deactivate and delete the data gathering components 
     * for this collector. In addition, the collector does any other necessary 
     * cleanup for itself.
     * 
     * @param uniqueId  the id returned in a previous call to "create"
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void delete(String uniqueId)
    {
        // State is cleared whatever id is passed; the id is only logged. Afterwards getMetadata
        // and getMetrics both return null, and getMetrics also logs a warning.
        logger.logp(Level.INFO, CLASS_NAME, "delete", I18NMessages.CWZMO2004I, uniqueId);
        this.config = null;
        this.metadata = null;
        this.uniqueId = null;
        this.fetcher = null;
    }

    /**
     * Returns the static metadata for this collector. This is the metadata
     * that describes the data this collector returns. See the 
     * {@link #getMetrics(String)} method to see the metrics that
     * are returned, which should match with the static metadata.
     * 
     * @param uniqueId  the id returned in a previous call to "create"
     * 
     * @return the metadata which describes, among other things, the monitors
     * available for reporting via the platform.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject getMetadata(String uniqueId)
    {
        // The same id check as getMetrics, but here it only logs a warning. The stored metadata is
        // returned either way, and it is null after delete or after a failed create.
        if (uniqueId == null || uniqueId.trim().isEmpty() || this.uniqueId == null) {
            logger.logp(Level.WARNING, CLASS_NAME, "getMetadata", I18NMessages.CWZMO2020W, "uniqueId");
        } else if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "getMetadata", "Returning metadata for unique identifier of {0}", uniqueId);
        }
        
        // return the OS metadata to the caller
        return this.metadata;
    }
    
    /**
     * Returns the metrics gathered for this collector. This is the method
     * which will do the work of gathering the data for the given
     * metrics identifiers. 
     * <BR>
     * The metadata for the metrics returned by this method will match
     * the metadata that we provided in the static metadata for this collector.
     * See the {@link #getMetadata(String)} method for
     * details on getting the static metadata.
     * 
     * @param uniqueId  the id returned in a previous call to "create"
     * 
     * @return the current values of the metrics gathered within
     * the context of this collector, or the static metadata if the id is invalid.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject getMetrics(String uniqueId)
    {
        // The id passed in is only checked for being non-blank and is never compared with the id
        // create returned. An invalid id, or a collector whose create failed or that was deleted,
        // returns the static metadata instead of metrics. Both are JSONObjects, so the return type
        // alone does not tell them apart.
        if (uniqueId == null || uniqueId.trim().isEmpty() || this.uniqueId == null) {
            // unexpected error
            logger.logp(Level.WARNING, CLASS_NAME, "getMetrics", I18NMessages.CWZMO2021W, "uniqueId");
            return this.metadata;
        } else if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "getMetrics", "Returning metrics for unique identifier of {0}", uniqueId);
        }
        // The fetcher is built on the first valid getMetrics call and then reused. Delete drops
        // it, so the next call after a new create builds a fresh one.
        if (fetcher == null)
            fetcher = new DataFetcher();
        return fetcher.readData(osAgent);
    }

    /**
     * Loads a JSON object from a resource contained in this JAR.
     * 
     * @param resourceName  the name of the resource with the file in it
     * @return  the JSON contained within the resource file. Null a problem 
     * occurred loading the resource
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    @SuppressWarnings("resource")
    protected static JSONObject loadJSONResourceStream(String resourceName) {
        InputStream stream = null;
        JSONObject artifact = null;

        // open the resource as a stream from the classpath
        stream = ITMOSCollector.class.getClassLoader().getResourceAsStream(resourceName);
        // A null return tells create to try the file fallback.
        if (stream == null) {
            return null;
        }
        
        // parse the stream into a JSON object
        try {
            // A parse failure is logged and leaves artifact null, so null is the only failure
            // signal callers see.
            artifact = (JSONObject)JSON.parse(stream);
        } catch (NullPointerException e) {
            com.ibm.ws.ffdc.FFDCFilter.processException(e, ITMOSCollector.class.getCanonicalName(), "141", 
                    (Object)null, new Object[] {resourceName});
            logger.logp(Level.SEVERE, CLASS_NAME, "loadJSONResourceStream", I18NUtils.format("CWZMO2005E", stream), e);
        } catch (IOException e) {
            com.ibm.ws.ffdc.FFDCFilter.processException(e, ITMOSCollector.class.getCanonicalName(), "144", 
                    (Object)null, new Object[] {resourceName});
            logger.logp(Level.SEVERE, CLASS_NAME, "loadJSONResourceStream", I18NUtils.format("CWZMO2005E", stream), e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                logger.logp(Level.FINE, CLASS_NAME, "loadJSONResourceStream", "Unable to close resource {0}", resourceName);
            }
        }

        return artifact;
    }

    /**
     * Loads a JSON object from a file in the "resource" directory.
     * 
     * @param resourceName  the name of the file in the resource directory
     * @return  the JSON contained within the resource file. Null a problem 
     * occurred loading the resource
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected static JSONObject loadJSONResourceFile(String resourceName) {
        FileReader reader = null;
        JSONObject artifact = null;
        // For example "resource/ITMOS_metadata.json" on Unix, resolved against the process working
        // directory rather than the classpath.
        String resourcePath = new StringBuilder("resource").append(File.separatorChar).append(resourceName).toString();
        File file = new File(resourcePath);
 
        // read and parse the JSON file
        try {
            reader = new FileReader(file);
            artifact = (JSONObject) JSON.parse(reader);
        } catch(FileNotFoundException e) {
            com.ibm.ws.ffdc.FFDCFilter.processException(e, ITMOSCollector.class.getCanonicalName(), "160", 
                    (Object)null, new Object[] {resourceName});
            logger.logp(Level.SEVERE, CLASS_NAME, "loadJSONResourceFile", I18NUtils.format("CWZMO2005E", resourcePath), e);
        } catch (NullPointerException e) {
            com.ibm.ws.ffdc.FFDCFilter.processException(e, ITMOSCollector.class.getCanonicalName(), "163", 
                    (Object)null, new Object[] {resourceName});
            logger.logp(Level.SEVERE, CLASS_NAME, "loadJSONResourceFile", I18NUtils.format("CWZMO2005E", resourcePath), e);
        } catch (IOException e) {
            com.ibm.ws.ffdc.FFDCFilter.processException(e, ITMOSCollector.class.getCanonicalName(), "166", 
                    (Object)null, new Object[] {resourceName});
            logger.logp(Level.SEVERE, CLASS_NAME, "loadJSONResourceFile", I18NUtils.format("CWZMO2005E", resourcePath), e);
        } finally {
            // The close always runs. A close failure is only recorded through FFDC and does not
            // change the parsed result.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    com.ibm.ws.ffdc.FFDCFilter.processException(e, ITMOSCollector.class.getCanonicalName(), "173", 
                            (Object)null, new Object[] {resourceName});
                }
                reader = null;
            }
        }
        
        return artifact;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static void main(String[] args) throws Exception {
    	// Runs the full lifecycle in order: create, getMetadata, getMetrics, delete. The config
    	// comes from resource/ITMOS_config.json.
    	String cfgFile = "ITMOS_config.json";
    	System.out.println("ITMOSCollector starting");
    	JSONObject config = loadJSONResourceFile(cfgFile);
    	ITMOSCollector collector = new ITMOSCollector();
    	String id = collector.create(config);
    	System.out.println("ITMOS UniqueId = " + id);
    	JSONObject meta = collector.getMetadata(id);
    	System.out.println("ITMOS Metadata = " + meta.toString());
    	JSONObject metrics = collector.getMetrics(id);
    	System.out.println("ITMOS Metrics = " + metrics.toString());
    	collector.delete(id);
    	System.out.println("ITMOSCollector exiting");
    }
}
