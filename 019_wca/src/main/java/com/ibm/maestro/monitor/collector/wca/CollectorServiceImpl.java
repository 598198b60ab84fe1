/*
 * Collects per-VM memory, CPU and storage statistics from a REST endpoint and reshapes them into
 * wrapped node-metric objects, along with a metadata document. create calls checkConfig, which
 * fills missing "iaas-config", "provider" and "deployment" entries from the agent's deployment
 * document, builds metricsURI as a "describenodes" segment under the deployment path, and loads
 * WCA_metadata.json from the class path or a local resource directory. getMetrics uses that URI
 * only when the bound AgentService reports master, then passes the response to
 * validateAndCreateMetricsJSONFromKS. The AgentService and CommonService arrive through the
 * set/unset methods, and create needs commonService bound. All state sits in instance fields
 * shared across calls, and delete clears config, metadata and uniqueId.
 */
package com.ibm.maestro.monitor.collector.wca;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.AgentService;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.monitor.ICollectorService;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.UriBuilder;

import org.apache.wink.client.ClientRuntimeException;
import org.apache.wink.client.ClientWebException;

public class CollectorServiceImpl implements ICollectorService
{

    static final long serialVersionUID = 901057363456126042L;

    private static final String CLASS_NAME = CollectorServiceImpl.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.collector.wca.i18n.CWZMOMessages");

    /**
     * config is the caller's own object, and checkConfig writes filled-in entries into it;
     * metadata is loaded on each successful create and handed back unchanged by getMetadata.
     */
    private JSONObject config, metadata = null;
    private String uniqueId = null;
    private AgentService agentService = null;
    private CommonService commonService = null;
    /**
     * Set by checkConfig and read by getMetricsFromKS and getMetricURL; reset to null when
     * building it fails.
     */
    private URI metricsURI = null;

    @Deprecated
    private String adminPW = null;

    @Deprecated
    private String WCAAPIVersion = null;

    @Deprecated
    private List<String[]> nodes = new ArrayList<String[]>();

    /**
     * Create an instance of the WCA collector
     *
     * @param config the collector configuration
     *
     * @return unique identifier
     */
    public String create(JSONObject config)
    {
        // Stored before any validation, so even a null or empty config replaces whatever an
        // earlier create left here.
        this.config = config;

        String uniqueId = null;

        // Handle invalid configs
        if ( (null == config) || config.isEmpty() )
        {
            // A null or empty config returns null after two log records, before any service or
            // deployment lookup happens.
            logger.logp(Level.WARNING, CLASS_NAME, "create", "CWZMO2201W", "config");
            logger.logp(Level.SEVERE, CLASS_NAME, "create", "CWZMO2202E", CLASS_NAME);
            return null;
        }

        // A null or empty id means one of checkConfig's steps failed, and that step has already
        // logged its own reason.
        uniqueId = checkConfig(config);
        if ( null == uniqueId || uniqueId.isEmpty() )
        {
            logger.logp(Level.SEVERE, CLASS_NAME, "create", "CWZMO2203E", CLASS_NAME);
            return null;
        }
        // This is reached only after checkConfig has loaded the metadata and set metricsURI.
        logger.logp(Level.INFO, CLASS_NAME, "create", "CWZMO2218I", uniqueId);
        return uniqueId;
    }

    /**
     * Check and complete the config JSONObject if necessary
     *
     * @param config
     *
     * @return
     */
    private String checkConfig(JSONObject config)
    {
        // Fill in missing config values from the deployment document
        JSONObject iaasConfig = (JSONObject)config.get("iaas-config");
        String deploymentSvc = (String)config.get("deployment");
        // Both entries must be present to skip the deployment lookup; if either is missing, all
        // three entries are overwritten from the deployment document, even one the caller did
        // supply.
        if ( ( null == iaasConfig ) || ( null == deploymentSvc ) )
        {
            // The two service checks run only on this branch, so a complete config can pass here
            // with no AgentService bound.
            if ( this.agentService == null )
            {
                logger.logp(Level.SEVERE, CLASS_NAME, "checkConfig", "CWZMO2214E", "agentService");
                return null;
            }
            if ( this.commonService == null )
            {
                logger.logp(Level.SEVERE, CLASS_NAME, "checkConfig", "CWZMO2214E", "commonService");
                return null;
            }
            Deployment deployment = this.getDeployment();
            if ( deployment == null )
            {
                logger.logp(Level.SEVERE, CLASS_NAME, "checkConfig", "CWZMO2214E", "Deployment");
                return null;
            }

            // The raw IaaS config object and provider are copied into config so later readers find
            // them without another deployment lookup.
            iaasConfig = deployment.getIaaSConfig().getIaaSConfig();
            config.put("iaas-config", iaasConfig);

            String provider = deployment.getIaaSProvider();
            config.put("provider", provider);

            deploymentSvc= deployment.getDeploymentService();
            if ( deploymentSvc == null )
            {
                logger.logp(Level.SEVERE, CLASS_NAME, "checkConfig", "CWZMO2214E", "DeploymentService");
                return null;
            }
            config.put("deployment", deploymentSvc);
        }

        /* Build the URI used to fetch node metrics from the KS. */
        RestClientx restClient = commonService.getRestClient();
        try
        {
            // The path is read back from config, so it is whichever value the branch above stored
            // or the caller supplied. For example, "/svc/deploy" becomes the URI
            // "/svc/deploy/describenodes".
            String deploymentService = (String)config.get("deployment");
            metricsURI = UriBuilder.fromPath(deploymentService).segment("describenodes").build();
        }
        catch ( Exception e)
        {
            // Any failure building the URI clears metricsURI, so a later metrics fetch cannot
            // reuse a URI from an earlier successful create.
            FFDCFilter.processException( e, "com.ibm.maestro.monitor.collector.wca.CollectorServiceImpl", "141", this, new Object[] { config } );
            logger.logp(Level.SEVERE, CLASS_NAME, "checkConfig", "CWZMO2219E");
            metricsURI = null;
            return null;
        }
        finally
        {
            // The client taken from commonService is closed on both the success and failure paths.
            restClient.close();
        }

        String metafile = "WCA_metadata.json";
        // The class path is tried first; only when that yields nothing is
        // "resource/WCA_metadata.json" read relative to the working directory.
        metadata = loadJSONResourceStream(metafile);
        if ( metadata == null )
        {
            metadata = (JSONObject) loadJSONResourceFile(metafile);
            if ( metadata == null )
            {
                logger.logp(Level.SEVERE, CLASS_NAME, "checkConfig", "CWZMO2212E", metafile);
                return null;
            }
        }

        // The id is this instance's hash code, so repeated creates on the same instance return the
        // same id.
        this.uniqueId = String.valueOf( this.hashCode() );

        return this.uniqueId;
    }

    /**
     * remove a previously created WCA collector identified by the uniqueId, clearing its state.
     *
     * @param uniqueId
     */
    public void delete(String uniqueId)
    {
        // The argument is ignored, and metricsURI and the bound services survive, so a later
        // getMetrics still calls the old endpoint.
        this.config = null;
        this.metadata = null;
        this.uniqueId = null;
    }

    /**
     * return the latest metadata to the caller
     *
     * @param uniqueId
     *
     * @return JSONObject of metadata
     */
    public JSONObject getMetadata(String uniqueId)
    {
        /* Naively, return what was found previously*/
        return this.metadata;
    }

    /**
     * return the latest metrics to the caller in the JSON format defined in the RAN document.
     *
     * @param uniqueId
     *
     * @return JSONObject of metrics
     */
    public JSONObject getMetrics(String uniqueId)
    {
        /* Only the master gets metrics */
        JSONObject metrics = new JSONObject();
        // An unbound AgentService or a non-master agent yields an empty object, while a failed
        // fetch yields null, so callers see three shapes: empty, null or the wrapped array.
        if ( this.agentService != null )
        {
            if ( this.agentService.isMaster() )
            {
                metrics = this.getMetricsFromKS();
            }
        }

        return metrics;
    }

    /**
     * Private method to obtain metric data from the KS and translate to JSON that the RAN API understands.
     *
     * @return
     */
    private JSONObject getMetricsFromKS()
    {
        JSONObject metrics = null;

        RestClientx restClient = commonService.getRestClient();
        try
        {
            JSONArray healthStatus = new JSONArray();
            // The empty array passed last is sent as the request entity, and the response body is
            // parsed as a JSONArray of per-VM objects.
            healthStatus = restClient.resource(metricsURI).contentType("application/json").accept("application/json").invoke("GET",JSONArray.class,healthStatus);
            metrics = this.validateAndCreateMetricsJSONFromKS(healthStatus);
        }
        catch ( ClientWebException e)
        {
            // An HTTP error response is logged as a warning with the request and the response
            // message; metrics stays null.
            FFDCFilter.processException( e, "com.ibm.maestro.monitor.collector.wca.CollectorServiceImpl", "200", this, new Object[0] );
            ClientWebException cwe = e;
            logger.logp(Level.WARNING, CLASS_NAME, "getMetricsFromKS", "CWZMO2221W", new Object[] { cwe.getRequest().toString(), cwe.getResponse().getMessage() });
        }
        catch ( ClientRuntimeException e)
        {
            FFDCFilter.processException( e, "com.ibm.maestro.monitor.collector.wca.CollectorServiceImpl", "205", this, new Object[0] );
            ClientRuntimeException cre = e;

            Throwable rootCause = getExceptionRootCause( cre );
            // A timeout anywhere in the cause chain is logged only as a warning, while any other
            // client failure is severe; both paths return null.
            if ( rootCause instanceof SocketTimeoutException )
            {
                logger.logp(Level.WARNING, CLASS_NAME, "getMetricsFromKS", "CWZMO2220W", cre);
            }
            else
            {
                logger.logp(Level.SEVERE, CLASS_NAME, "getMetricsFromKS", "CWZMO2210E", cre);
            }
        }
        catch ( Exception e )
        {
            FFDCFilter.processException( e, "com.ibm.maestro.monitor.collector.wca.CollectorServiceImpl", "215", this, new Object[0] );
            Exception e1 = e;
            logger.logp(Level.SEVERE, CLASS_NAME, "getMetricsFromKS", "CWZMO2210E", e1);
        }
        finally
        {
            restClient.close();
        }

        return metrics;
    }

    /**
     * Iterate the chained exceptions to try and find the "true" exception.
     *
     * @param Exception from the KS
     *
     * @return rootcause
     */
    private Throwable getExceptionRootCause(Exception e)
    {
        // Follows getCause until it returns null and returns the last link, or e itself when there
        // is no cause. For example, a client exception wrapping an IOException that wraps a
        // SocketTimeoutException yields the SocketTimeoutException.
        Throwable rootCause = e;

        while ( rootCause.getCause() != null )
        {
            rootCause = rootCause.getCause();
        }
        return rootCause;
    }

    /**
     * Having obtained the metric data from the KS convert it to what the RAN API understands.
     *
     * @param ksJSON
     *
     * @return
     */
    public JSONObject validateAndCreateMetricsJSONFromKS(JSONArray ksJSON)
    {
        // Do some basic error checking
        if ( null == ksJSON )
        {
            // A null array returns null, whereas an empty array yields the wrapper with an empty
            // "array" list.
            return null;
        }

        if ( logger.isLoggable(Level.FINEST) )
        {
            logger.logp(Level.FINEST, CLASS_NAME, "validateAndCreateMetricsJSONFromKS", "KS returned stats = " + ksJSON);
        }

        JSONArray nodeMetricsArray = new JSONArray();

        /* We must return a "wrapper" JSONObject */
        JSONObject retJSON = new JSONObject();
        // The result always has the shape {"type":"array","array":[...]}, with one entry per
        // element of ksJSON in the same order.
        retJSON.put("type", "array");
        retJSON.put("array", nodeMetricsArray);

        /* Iterate the vm objects in the JSONArray and create the constructs the RAN API expects. */
        for ( int i = 0; i < ksJSON.size(); i++ )
        {
            // Each element is cast to JSONObject and read by the keys "id", "private-ip",
            // "memory", "memoryPercentage", "cpuPercentage" and "storagereserved".
            JSONObject vmData = (JSONObject)ksJSON.get(i);

            JSONObject nodeMetrics = new JSONObject();
            // The node object is added before it is filled; later puts still show in the array
            // because it holds the same reference.
            nodeMetricsArray.add(nodeMetrics);

            // version
            nodeMetrics.put("version", new Long(2));
            nodeMetrics.put("collector", "WCA");
            nodeMetrics.put("server_name", vmData.get("id"));
            nodeMetrics.put("private_ip", vmData.get("private-ip"));

            JSONArray categories = new JSONArray();
            nodeMetrics.put("category", categories);

            JSONArray nodeMetricsContent = new JSONArray();
            nodeMetrics.put("content", nodeMetricsContent);

            // Percentages above 100 are capped at 100
            categories.add("MEMORY");
            JSONObject nodeMetricsContentEntry = new JSONObject();
            nodeMetricsContent.add(nodeMetricsContentEntry);
            JSONObject group = new JSONObject();
            nodeMetricsContentEntry.put("MEMORY", group);
            group.put("memory_total", vmData.get("memory"));

            Number rawValue = (Number) vmData.get("memoryPercentage");
            // For example, a memoryPercentage of 123.4 is stored as the integer 100, while 57.5 is
            // stored unchanged as the original Number.
            if ( rawValue.floatValue() > 100.00f )
            {
                group.put("memory_used_percent", 100);
            } else {
                group.put("memory_used_percent", rawValue);
            }


            categories.add("CPU");
            nodeMetricsContentEntry = new JSONObject();
            nodeMetricsContent.add(nodeMetricsContentEntry);
            group = new JSONObject();
            nodeMetricsContentEntry.put("CPU", group);
            rawValue = (Number) vmData.get("cpuPercentage");
            // CPU follows the same cap as memory: 250 becomes 100, and 99.9 passes through
            // unchanged.
            if ( rawValue.floatValue() > 100.00f )
            {
                group.put("busy_cpu", 100);
            } else {
                group.put("busy_cpu", rawValue);
            }

            categories.add("STORAGE");
            nodeMetricsContentEntry = new JSONObject();
            nodeMetricsContent.add(nodeMetricsContentEntry);
            group = new JSONObject();
            nodeMetricsContentEntry.put("STORAGE", group);
            // Storage is copied unchanged, with no cap and no numeric cast.
            group.put("storage_reserved", vmData.get("storagereserved"));
        }
        return retJSON;
    }

    /**
     * @return JSONObject describing a collector failure
     */
    public JSONObject createErrorMetrics()
    {
        // Returns a fixed object naming the collector and a fixed error text; it does not depend
        // on any instance state.
        JSONObject error = new JSONObject();
        error.put("collector", "WCA");
        error.put("error", "WCA collector does not work");
        return error;
    }

    /*
     * Get the URI used to fetch metrics from the KS
     */
    public String getMetricURL()
    {
        // Reflects the URI built by the most recent successful checkConfig.
        return metricsURI.toString();
    }

    public String getAdminPW()
    {
        return adminPW;
    }

    /*
     * Get the version of the WCA API
     */
    public String getAPIVesion()
    {
        return WCAAPIVersion;
    }


    private JSONArtifact loadJSONResourceFile(String resourceName)
    {
        FileReader reader = null;
        JSONArtifact artifact = null;
        // The relative path "resource" plus the platform separator plus the name is resolved
        // against the process working directory.
        StringBuilder sb = new StringBuilder("resource").append(File.separatorChar).append(resourceName);
        String resource = sb.toString();
        File file = new File(resource);

        try
        {
            reader = new FileReader(file);
            // Any JSON type may come back here; checkConfig casts the result to JSONObject.
            artifact = JSON.parse(reader);
        }
        catch (FileNotFoundException e)
        {
            FFDCFilter.processException( e, "com.ibm.maestro.monitor.collector.wca.CollectorServiceImpl", "338", this, new Object[] { resourceName } );
            FileNotFoundException e1 = e;
            logger.logp(Level.SEVERE, CLASS_NAME, "loadJSONResourceFile", "CWZMO2205E", e1);
        }
        catch (final NullPointerException e)
        {
            FFDCFilter.processException( e, "com.ibm.maestro.monitor.collector.wca.CollectorServiceImpl", "341", this, new Object[] { resourceName } );
            NullPointerException e1 = e;
            logger.logp(Level.SEVERE, CLASS_NAME, "loadJSONResourceFile", "CWZMO2205E", e1);
        }
        catch (IOException e)
        {
            FFDCFilter.processException(
                                         e, "com.ibm.maestro.monitor.collector.wca.CollectorServiceImpl", "344", this,
                                         new Object[] { resourceName });
            IOException e1 = e;
            logger.logp(Level.SEVERE, CLASS_NAME, "loadJSONResourceFile", "CWZMO2205E", e1);
        }
        finally
        {
            // The reader is closed whether or not parsing succeeded; a failing close is only
            // recorded through FFDC, and the parsed artifact is still returned.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    FFDCFilter
                               .processException(
                                                  e,
                                                  "com.ibm.maestro.monitor.collector.wca.CollectorServiceImpl", "351", this,
                                                  new Object[] { resourceName });
                }
                reader = null;
            }

        }

        return artifact;
    }

    /**
     * Static, so it uses this class's own class loader; an absent resource returns null without
     * logging, which lets checkConfig fall back to the file.
     */
    protected static JSONObject loadJSONResourceStream(String resourceName)
    {
        JSONObject artifact = null;
        final InputStream resource = CollectorServiceImpl.class.getClassLoader().getResourceAsStream(resourceName);

        if (resource == null)
        {
            return null;
        }

        try
        {
            // A parse failure leaves artifact null and is logged, and the stream is still closed
            // in the finally block.
            artifact = (JSONObject) JSON.parse(resource);
        }
        catch (final NullPointerException e)
        {
            FFDCFilter.processException(
                    e,
                    "com.ibm.maestro.monitor.collector.wca.CollectorServiceImpl",
                    "371",
                    null,
                    new Object[]
            { resourceName });
            NullPointerException e1 = e;
            logger.logp(Level.SEVERE, CLASS_NAME,
                    "loadJSONResourceStream", "CWZMO2205E", e1);
        }
        catch (IOException e)
        {
            FFDCFilter.processException(e,
                    "com.ibm.maestro.monitor.collector.wca.CollectorServiceImpl",
                    "374", null, new Object[] { resourceName });
            IOException e1 = e;
            logger.logp(Level.SEVERE, CLASS_NAME, "loadJSONResourceStream",
                    "CWZMO2205E", e1);
        }
        finally
        {
            try
            {
                resource.close();
            }
            catch (IOException e)
            {
                // Nothing more to do if the close fails.
            }
        }
        return artifact;
    }

    private Deployment getDeployment()
    {
        // Reads the deployment document from the agent singleton rather than from the injected
        // agentService, although checkConfig requires agentService to be bound first.
        return AgentImpl.instance().getDeploymentDocument();
    }

    /* Reference injection interface used to bind the AgentService to this collector
     */
    protected void setAgentService(final AgentService agentService)
    {
        this.agentService = agentService;
    }

    /* Reference injection interface used to unbind the AgentService from this collector
     */
    protected void unsetAgentService(final AgentService agentService)
    {
        // Clears the reference whatever instance is passed; afterwards getMetrics returns an empty
        // object and a create that needs the deployment lookup fails.
        this.agentService = null;
    }

    public AgentService getAgentService()
    {
        return this.agentService;
    }

    protected void setCommonService(final CommonService commonService)
    {
        this.commonService = commonService;
    }

    protected void unsetCommonService(final CommonService commonService)
    {
        // Clears the reference regardless of the argument; after this, create and metric fetches
        // cannot obtain a REST client.
        this.commonService = null;
    }
}
