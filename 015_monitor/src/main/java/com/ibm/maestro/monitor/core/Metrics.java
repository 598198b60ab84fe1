/*
 * Serves the monitoring REST API as JAX-RS GET handlers that answer with JSON read from the
 * IMetricService held by the MonitorAgent singleton. Every handler except getStatus first calls
 * checkRedirect. Only the master agent answers directly; a non-master sends callers to the master
 * with a 301 or tells them to retry with a 503. Server and role handlers read the request locale
 * and pass the name and a metric category, "all" when the route has none, to a private Impl method
 * that calls the service. A missing service or an empty result gives a 503 with a Retry-After (501
 * for historical queries), a null name or category gives 400, and a thrown exception gives a 500
 * after an FFDC record. Every response is built with RESTResources.NO_CACHE.
 */
package com.ibm.maestro.monitor.core;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.IMetricService;
import com.ibm.ws.ffdc.FFDCFilter;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Mounted at the resource root. The class has no instance fields, so each handler works only from
 * its arguments and the MonitorAgent singleton.
 */
@Path("/")
public class Metrics {

    /**
     * Used as the logger name and as the class argument of every formatFFDCJSON call, so log
     * records and error entities name the same source.
     */
    private static final String CLASS_NAME = Metrics.class.getCanonicalName();

    /**
     * Messages are logged as keys such as CWZMO0042I, which java.util.logging resolves through the
     * named resource bundle.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

    /**
     * Sent as the Retry-After header on every 503, which HTTP reads as a delay in seconds.
     * checkRedirect also logs it as the insert of CWZMO0043W.
     */
    private static final String RETRY_TIME = "30";

    static final long serialVersionUID = 8205047388516805454L;

    /**
     * Creates a new instance of Metrics.
     */
    public Metrics() {
        // JAX-RS creates the resource through this public no-argument constructor.
        super();
    }

    /**
     * Reports the service status without calling checkRedirect, so any agent answers it, master or
     * not. A missing MonitorAgent gives 500 with CWZMO0099E and a missing metric service gives 503
     * with CWZMO0030E. A null or empty status object gives 503 with CWZMO0031E, and any other
     * object is returned with 200.
     */
    @GET
    @Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getStatus(@Context UriInfo uriInfo, @Context HttpHeaders headers) {
        // Passed to formatFFDCJSON so an error entity names the handler that built it. Each
        // handler and Impl sets its own.
        final String METHOD_NAME = "getStatus";
        // Stays null unless headers were injected and carry a language. A null value is passed on
        // unchanged to every formatFFDCJSON call.
        Locale lang = null;
        // Every branch below assigns rb before the final build, and the catch assigns it too, so
        // the build never runs on null.
        ResponseBuilder rb = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        /* check if we're ready to handle requests */
        if (MonitorAgent.instance() == null) {
            // A null MonitorAgent is reported as a server error, not as a retryable condition, so
            // no Retry-After is set.
            rb = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(
                    MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0099E"));
        } else {
            try {
                // The agent can exist while its metric service is still null; that case is treated
                // as temporary (503 with Retry-After) rather than as an error.
                IMetricService metrics = MonitorAgent.instance().getMetricService();
                if (metrics == null) {
                    rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                            RETRY_TIME);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0030E"));
                } else {
                    JSONObject retJSON = metrics.getStatus();
                    // Null and empty are handled alike. The null test must come first so size() is
                    // never called on null, and size() <= 0 catches an object with no keys.
                    if (retJSON == null || retJSON.size() <= 0) {
                        rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                                RETRY_TIME);
                        rb
                                .entity(MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang,
                                        "CWZMO0031E"));
                    } else {
                        rb = Response.ok(retJSON);
                    }
                }
            } catch (Exception e) {
                // Records the exception as an FFDC incident, with the injected request objects
                // attached as data for the report.
                FFDCFilter.processException(e, "com.ibm.maestro.monitor.core.Metrics", "89", this,
                        new Object[] { uriInfo, headers });
                // The caught exception goes to formatFFDCJSON as an extra argument after the key
                // CWZMO0014E.
                rb = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(
                        MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0014E", e));
            }
        }
        // RESTResources.NO_CACHE is set on every outcome, including errors and redirects, before
        // the builder becomes a Response.
        return rb.cacheControl(RESTResources.NO_CACHE).build();
    }

    /**
     * Returns the deployment object from the metric service, but only on the master agent; on
     * other agents the builder from checkRedirect is returned as is. A null or empty object gives
     * 503 with CWZMO0032W at WARNING, where getStatus passes SEVERE for its empty case.
     */
    @GET
    @Path("/deployments/{deploymentId}")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getDeployment(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deploymentId") String deploymentId) {
        final String METHOD_NAME = "getDeployment";
        Locale lang = null;
        ResponseBuilder rb = null;
        /* Determine the locale from the HTTP request headers */
        if (headers != null) {
            lang = headers.getLanguage();
        }
        // A non-null builder here is already a complete answer (500, 301 or 503), and the service
        // is not consulted. Null means this agent is the master and may answer.
        rb = checkRedirect(uriInfo, lang);
        if (rb == null) {
            try {
                // No null check on instance() is needed here, because checkRedirect returns null
                // only after finding instance() non-null.
                IMetricService metrics = MonitorAgent.instance().getMetricService();
                if (metrics == null) {
                    rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                            RETRY_TIME);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0030E"));
                } else {
                    JSONObject retJSON = metrics.getDeployment();
                    if (retJSON == null || retJSON.size() <= 0) {
                        rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                                RETRY_TIME);
                        rb
                                .entity(MetricUtil.formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang,
                                        "CWZMO0032W"));
                    } else {
                        // Only a non-empty object reaches the 200 answer.
                        rb = Response.ok(retJSON);
                    }
                }
            } catch (Exception e) {
                FFDCFilter.processException(e, "com.ibm.maestro.monitor.core.Metrics", "133", this, new Object[] {
                        uriInfo, headers, deploymentId });
                rb = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(
                        MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0014E", e));
            }
        }
        return rb.cacheControl(RESTResources.NO_CACHE).build();
    }

    /**
     * Returns the JSON array of servers from the master agent. A null or empty array gives 503
     * with CWZMO0033W. An exception gives 500 with CWZMO0014E, the same as in the other handlers.
     */
    @GET
    @Path("/deployments/{deploymentId}/servers")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getServers(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deploymentId") String deploymentId) {
        final String METHOD_NAME = "getServers";
        Locale lang = null;
        ResponseBuilder rb = null;
        /* Determine the locale from the HTTP request headers */
        if (headers != null) {
            lang = headers.getLanguage();
        }
        rb = checkRedirect(uriInfo, lang);
        // Without braces, the try statement with its catch is the only guarded statement. Any
        // statement added after the catch would also run when checkRedirect has returned a
        // builder.
        if (rb == null)
            try {
                IMetricService metrics = MonitorAgent.instance().getMetricService();
                if (metrics == null) {
                    rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                            RETRY_TIME);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0030E"));
                } else {
                    // This is a JSONArray, so size() counts entries and an empty list [] counts as
                    // no data.
                    JSONArray retJSON = metrics.getServers();
                    if (retJSON == null || retJSON.size() <= 0) {
                        rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                                RETRY_TIME);
                        // The message insert is the agent's own deployment id from MonitorAgent,
                        // not the deploymentId path value.
                        rb.entity(MetricUtil.formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang,
                                "CWZMO0033W", MonitorAgent.instance().getDeploymentId()));
                    } else {
                        rb = Response.ok(retJSON);
                    }
                }
            } catch (Exception e) {
                FFDCFilter.processException(e, "com.ibm.maestro.monitor.core.Metrics", "181", this, new Object[] {
                        uriInfo, headers, deploymentId });
                rb = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(
                        MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0014E", e));
            }
        return rb.cacheControl(RESTResources.NO_CACHE).build();
    }

    /**
     * Serves metadata for one server across all categories by calling getServerMetadataImpl with
     * the category "all".
     */
    @GET
    @Path("/deployments/{deploymentId}/servers/{serverName}/metadata")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getServerMetadata(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deployment_id") String deploymentId, @PathParam("serverName") String serverName) {
        Locale lang = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        return getServerMetadataImpl(uriInfo, lang, serverName, "all");
    }

    /**
     * Same as the route above, but the category is the last path segment, passed through
     * unchanged.
     */
    @GET
    @Path("/deployments/{deploymentId}/servers/{serverName}/metadata/{metricCategory}")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getServerMetadata(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deployment_id") String deploymentId, @PathParam("serverName") String serverName,
            @PathParam("metricCategory") String metricCategory) {
        Locale lang = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        // Locale, server name and category are the only values handed on; the Impl does the
        // redirect check and the service call.
        return getServerMetadataImpl(uriInfo, lang, serverName, metricCategory);
    }

    /**
     * Shared body of both metadata routes. After checkRedirect lets the call through, a missing
     * service gives 503. A null server name or category gives 400. Otherwise the service's object
     * is returned with 200, or a 503 with CWZMO0035W when the object is null or empty. The 400 and
     * the empty-result 503 carry the same key and inserts, so a client can tell them apart only by
     * the status code.
     */
    private Response getServerMetadataImpl(UriInfo uriInfo, Locale lang, String serverName, String metricCategory) {
        final String METHOD_NAME = "getServerMetadataImpl";
        ResponseBuilder rb = null;
        rb = checkRedirect(uriInfo, lang);
        if (rb == null) {
            try {
                IMetricService metrics = MonitorAgent.instance().getMetricService();
                if (metrics == null) {
                    rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                            RETRY_TIME);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0030E"));
                } else if (serverName != null && metricCategory != null) {
                    // serverName and metricCategory go to the service as given. The value "all"
                    // from the shorter route is not changed here.
                    JSONObject retJSON = metrics.getServerMetadata(serverName, metricCategory);
                    if (retJSON == null || retJSON.size() <= 0) {
                        rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                                RETRY_TIME);
                        rb.entity(MetricUtil.formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang,
                                "CWZMO0035W", MonitorAgent.instance().getDeploymentId(), serverName, metricCategory));
                    } else {
                        rb = Response.ok(retJSON);
                    }
                } else {
                    // Reached only when serverName or metricCategory is null. The null values
                    // become inserts of the same CWZMO0035W message.
                    rb = Response.status(HttpServletResponse.SC_BAD_REQUEST);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang, "CWZMO0035W",
                            MonitorAgent.instance().getDeploymentId(), serverName, metricCategory));
                }
            } catch (Exception e) {
                // The Impl methods receive only the locale, not the headers, so the FFDC data
                // holds lang where the public handlers put headers.
                FFDCFilter.processException(e, "com.ibm.maestro.monitor.core.Metrics", "255", this, new Object[] {
                        uriInfo, lang, serverName, metricCategory });
                rb = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(
                        MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0014E", e));
            }
        }
        return rb.cacheControl(RESTResources.NO_CACHE).build();
    }

    /**
     * Current metrics for one server across all categories, through getServerRealtimeImpl with the
     * category "all".
     */
    @GET
    @Path("/deployments/{deploymentId}/servers/{serverName}/metrics")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getServerRealtime(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deployment_id") String deploymentId, @PathParam("serverName") String serverName) {
        Locale lang = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        return getServerRealtimeImpl(uriInfo, lang, serverName, "all");
    }

    /**
     * Form of the realtime route that takes an explicit category from the path.
     */
    @GET
    @Path("/deployments/{deploymentId}/servers/{serverName}/metrics/{metricCategory}")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getServerRealtime(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deployment_id") String deploymentId, @PathParam("serverName") String serverName,
            @PathParam("metricCategory") String metricCategory) {
        Locale lang = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        return getServerRealtimeImpl(uriInfo, lang, serverName, metricCategory);
    }

    /**
     * Same flow as getServerMetadataImpl, but it calls getServerRealtime on the service and
     * reports the empty result and the null-argument case under CWZMO0036W. The outcomes are 503
     * for a missing service or an empty result, 400 for a null name or category, and 500 on an
     * exception.
     */
    private Response getServerRealtimeImpl(UriInfo uriInfo, Locale lang, String serverName, String metricCategory) {
        final String METHOD_NAME = "getServerRealtimeImpl";
        ResponseBuilder rb = null;
        rb = checkRedirect(uriInfo, lang);
        if (rb == null) {
            try {
                IMetricService metrics = MonitorAgent.instance().getMetricService();
                if (metrics == null) {
                    rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                            RETRY_TIME);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0030E"));
                } else if (serverName != null && metricCategory != null) {
                    JSONObject retJSON = metrics.getServerRealtime(serverName, metricCategory);
                    if (retJSON == null || retJSON.size() <= 0) {
                        rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                                RETRY_TIME);
                        rb.entity(MetricUtil.formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang,
                                "CWZMO0036W", MonitorAgent.instance().getDeploymentId(), serverName, metricCategory));
                    } else {
                        rb = Response.ok(retJSON);
                    }
                } else {
                    // Only a null serverName or metricCategory leads here. The status is 400 with
                    // no Retry-After, since retrying the same request cannot succeed.
                    rb = Response.status(HttpServletResponse.SC_BAD_REQUEST);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang, "CWZMO0036W",
                            MonitorAgent.instance().getDeploymentId(), serverName, metricCategory));
                }
            } catch (Exception e) {
                FFDCFilter.processException(e, "com.ibm.maestro.monitor.core.Metrics", "329", this, new Object[] {
                        uriInfo, lang, serverName, metricCategory });
                rb = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(
                        MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0014E", e));
            }
        }
        return rb.cacheControl(RESTResources.NO_CACHE).build();
    }

    /**
     * Historical route without a time window. It delegates with timeScale "cache" and start and
     * end "0", the values the longer route flags in its FINE notice. This route calls the Impl
     * directly, so it never logs that notice.
     */
    @GET
    @Path("/deployments/{deploymentId}/servers/{serverName}/historical/{metricCategory}")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getServerHistorical(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deployment_id") String deploymentId, @PathParam("serverName") String serverName,
            @PathParam("metricCategory") String metricCategory) {
        Locale lang = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        // The string zeros pass through Long.parseLong in the Impl and reach the service as 0L and
        // 0L.
        return getServerHistoricalImpl(uriInfo, lang, serverName, metricCategory, "cache", "0", "0");
    }
    
    /**
     * Cached metrics for one server across all categories, through getServerCacheImpl with the
     * category "all".
     */
    @GET
    @Path("/deployments/{deploymentId}/servers/{serverName}/cache")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getServerCache(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deployment_id") String deploymentId, @PathParam("serverName") String serverName) {
        Locale lang = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        return getServerCacheImpl(uriInfo, lang, serverName, "all");
    }

    /**
     * Form of the cache route that takes an explicit category from the path.
     */
    @GET
    @Path("/deployments/{deploymentId}/servers/{serverName}/cache/{metricCategory}")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getServerCache(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deployment_id") String deploymentId, @PathParam("serverName") String serverName,
            @PathParam("metricCategory") String metricCategory) {
        Locale lang = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        return getServerCacheImpl(uriInfo, lang, serverName, metricCategory);
    }
    
    /**
     * Same flow as the realtime Impl, but it calls getServerCache and reports with CWZMO0037W, the
     * key the historical Impl also uses. Where the historical Impl passes timeScale, startTime and
     * endTime as the last inserts, this method passes "cache", 0 and 0. Unlike the historical
     * Impl, an empty result here gives 503 with Retry-After, not 501.
     */
    private Response getServerCacheImpl(UriInfo uriInfo, Locale lang, String serverName, String metricCategory) {
        final String METHOD_NAME = "getServerCacheImpl";
        ResponseBuilder rb = null;
        rb = checkRedirect(uriInfo, lang);
        if (rb == null) {
            try {
                IMetricService metrics = MonitorAgent.instance().getMetricService();
                if (metrics == null) {
                    rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                            RETRY_TIME);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0030E"));
                } else if (serverName != null && metricCategory != null) {
                    JSONObject retJSON = metrics.getServerCache(serverName, metricCategory);
                    if (retJSON == null || retJSON.size() <= 0) {
                        rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                                RETRY_TIME);
                        rb.entity(MetricUtil.formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang,
                            "CWZMO0037W", MonitorAgent.instance().getDeploymentId(), serverName, metricCategory,
                                          "cache", 0, 0));
                    } else {
                        rb = Response.ok(retJSON);
                    }
                } else {
                    // A null name or category gives 400 with the same inserts as the empty-result
                    // warning above.
                    rb = Response.status(HttpServletResponse.SC_BAD_REQUEST);
                    rb.entity(MetricUtil.formatFFDCJSON(
                        Level.WARNING,
                        CLASS_NAME,
                        METHOD_NAME,
                        lang,
                        "CWZMO0037W",
                        MonitorAgent.instance().getDeploymentId(),
                        serverName,
                        metricCategory,
                        "cache", 0, 0));
                }
            } catch (Exception e) {
                FFDCFilter.processException(e, "com.ibm.maestro.monitor.core.Metrics", "453", this, new Object[] {
                        uriInfo, lang, serverName, metricCategory });
                rb = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(
                        MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0014E", e));
            }
        }
        return rb.cacheControl(RESTResources.NO_CACHE).build();
    }

    /**
     * Historical metrics for one server over a time window. timeScale is passed through as text.
     * startTime and endTime are parsed as longs in the Impl, so a value that is not a number ends
     * in that method's 500 branch rather than in a 400.
     */
    @GET
    @Path("/deployments/{deploymentId}/servers/{serverName}/historical/{metricCategory}/time/{timeScale}/{startTime}/{endTime}")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getServerHistorical(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deployment_id") String deploymentId, @PathParam("serverName") String serverName,
            @PathParam("metricCategory") String metricCategory, @PathParam("timeScale") String timeScale,
            @PathParam("startTime") String startTime, @PathParam("endTime") String endTime) {
        Locale lang = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        // isLoggable is tested first so the notice string is built only when FINE is enabled. The
        // value "cache" is still accepted and passed on.
        if ("cache".equals(timeScale) && logger.isLoggable(Level.FINE)) {
            // The notice is a plain message string with an explicit method signature, not one of
            // the CWZMO bundle keys.
            logger.logp(
                Level.FINE,
                Metrics.class.getCanonicalName(),
                "getServerHistorical(UriInfo,HttpHeaders,String,String,String,String,String,String)",
                "timeScale="
                    + '"'
                    + timeScale
                    + '"'
                    + "; use of this value for timeScale is deprecated: call getServerCache() instead.");
        }
        // timeScale, startTime and endTime are handed over as raw strings; the Impl parses and
        // checks them.
        return getServerHistoricalImpl(uriInfo, lang, serverName, metricCategory, timeScale, startTime, endTime);
    }

    /**
     * Checks the names for null before calling the service, so a null serverName or metricCategory
     * gives 400 without the times being parsed. A null or empty result gives 501 with no
     * Retry-After, unlike the 503 of the other Impls. For example, "cache", "0", "0" reaches the
     * service as ("cache", 0L, 0L), while a startTime of "abc" throws NumberFormatException and
     * yields 500 with CWZMO0014E.
     */
    @SuppressWarnings("unchecked")
    private Response getServerHistoricalImpl(UriInfo uriInfo, Locale lang, String serverName, String metricCategory,
            String timeScale, String startTime, String endTime) {
        final String METHOD_NAME = "getServerHistoricalImpl";
        ResponseBuilder rb = null;
        rb = checkRedirect(uriInfo, lang);
        if (rb == null) {
            try {
                IMetricService metrics = MonitorAgent.instance().getMetricService();
                if (metrics == null) {
                    rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                            RETRY_TIME);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0030E"));
                } else if (serverName != null && metricCategory != null) {
                    // Long.parseLong accepts only an optional sign followed by decimal digits.
                    // "1.5", "", or a value beyond the range of long throws NumberFormatException
                    // here, before the service is called.
                    JSONObject retJSON = metrics.getServerHistorical(serverName, metricCategory, timeScale, Long
                            .parseLong(startTime), Long.parseLong(endTime));

                    if (retJSON == null || retJSON.size() <= 0) {
                        // No Retry-After here: an empty historical answer is reported as not
                        // implemented rather than as temporary.
                        rb = Response.status(HttpServletResponse.SC_NOT_IMPLEMENTED);
                        rb.entity(MetricUtil.formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang,
                                "CWZMO0037W", MonitorAgent.instance().getDeploymentId(), serverName, metricCategory,
                                timeScale, startTime, endTime));
                    } else {
                        rb = Response.ok(retJSON);
                    }
                } else {
                    // The times are not parsed on this path, so a malformed time together with a
                    // null name gives 400, not 500.
                    rb = Response.status(HttpServletResponse.SC_BAD_REQUEST);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang, "CWZMO0037W",
                            MonitorAgent.instance().getDeploymentId(), serverName, metricCategory, timeScale,
                            startTime, endTime));
                }
            } catch (Exception e) {
                FFDCFilter.processException(e, "com.ibm.maestro.monitor.core.Metrics", "563", this, new Object[] {
                        uriInfo, lang, serverName, metricCategory, timeScale, startTime, endTime });
                rb = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(
                        MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0014E", e));
            }
        }
        return rb.cacheControl(RESTResources.NO_CACHE).build();
    }

    /**
     * Lists the roles from the master agent. An empty roles answer is an error only when the
     * service also has no servers. With at least one server the caller gets 200 and an empty
     * array; otherwise it gets 503 with CWZMO0038W. As in getServers, the unbraced if after
     * checkRedirect guards only the try statement.
     */
    @GET
    @Path("/deployments/{deploymentId}/roles")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getRoles(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deploymentId") String deploymentId) {
        final String METHOD_NAME = "getRoles";
        Locale lang = null;
        ResponseBuilder rb = null;
        /* Determine the locale from the HTTP request headers */
        if (headers != null) {
            lang = headers.getLanguage();
        }
        rb = checkRedirect(uriInfo, lang);
        if (rb == null)
            try {
                IMetricService metrics = MonitorAgent.instance().getMetricService();
                if (metrics == null) {
                    rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                            RETRY_TIME);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0030E"));
                } else {
                    JSONArray retJSON = metrics.getRoles();
                    if (retJSON == null || retJSON.size() <= 0) {
                        // The server list is fetched only on the empty-roles path, to decide
                        // between the 200 and the 503 answer.
                        JSONArray servJSON = metrics.getServers();
                        if (servJSON != null && servJSON.size() >= 1) {
                            // A null roles array is replaced by a new empty one, so the 200
                            // carries an empty JSON array rather than no entity.
                            if (retJSON == null) {
                                retJSON = new JSONArray();
                            }
                            rb = Response.ok(retJSON);
                        } else {
                            // No roles and no servers: reported as temporary, with Retry-After and
                            // the agent's deployment id as the message insert.
                            rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header(
                                    "Retry-After", RETRY_TIME);
                            rb.entity(MetricUtil
                                    .formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang, "CWZMO0038W",
                                            MonitorAgent.instance().getDeploymentId()));
                        }
                    } else {
                        rb = Response.ok(retJSON);
                    }
                }
            } catch (Exception e) {
                FFDCFilter.processException(e, "com.ibm.maestro.monitor.core.Metrics", "629", this, new Object[] {
                        uriInfo, headers, deploymentId });
                rb = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(
                        MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0014E", e));
            }
        return rb.cacheControl(RESTResources.NO_CACHE).build();
    }

    /**
     * Metadata for one role across all categories, through getRoleMetadataImpl with the category
     * "all".
     */
    @GET
    @Path("/deployments/{deploymentId}/roles/{roleName}/metadata")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getRoleMetadata(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deployment_id") String deploymentId, @PathParam("roleName") String roleName) {
        Locale lang = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        return getRoleMetadataImpl(uriInfo, lang, roleName, "all");
    }

    /**
     * Form of the role metadata route that takes an explicit category from the path.
     */
    @GET
    @Path("/deployments/{deploymentId}/roles/{roleName}/metadata/{metricCategory}")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getRoleMetadata(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deployment_id") String deploymentId, @PathParam("roleName") String roleName,
            @PathParam("metricCategory") String metricCategory) {
        Locale lang = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        return getRoleMetadataImpl(uriInfo, lang, roleName, metricCategory);
    }

    /**
     * Role version of getServerMetadataImpl. It calls getRoleMetadata and reports with CWZMO0039W:
     * 503 for a missing service or an empty result, 400 for a null role name or category, and 500
     * on an exception.
     */
    private Response getRoleMetadataImpl(UriInfo uriInfo, Locale lang, String roleName, String metricCategory) {
        final String METHOD_NAME = "getRoleMetadataImpl";
        ResponseBuilder rb = null;
        rb = checkRedirect(uriInfo, lang);
        if (rb == null) {
            try {
                IMetricService metrics = MonitorAgent.instance().getMetricService();
                if (metrics == null) {
                    rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                            RETRY_TIME);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0030E"));
                } else if (roleName != null && metricCategory != null) {
                    JSONObject retJSON = metrics.getRoleMetadata(roleName, metricCategory);
                    if (retJSON == null || retJSON.size() <= 0) {
                        rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                                RETRY_TIME);
                        rb.entity(MetricUtil.formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang,
                                "CWZMO0039W", MonitorAgent.instance().getDeploymentId(), roleName, metricCategory));
                    } else {
                        rb = Response.ok(retJSON);
                    }
                } else {
                    rb = Response.status(HttpServletResponse.SC_BAD_REQUEST);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang, "CWZMO0039W",
                            MonitorAgent.instance().getDeploymentId(), roleName, metricCategory));
                }
            } catch (Exception e) {
                FFDCFilter.processException(e, "com.ibm.maestro.monitor.core.Metrics", "703", this, new Object[] {
                        uriInfo, lang, roleName, metricCategory });
                rb = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(
                        MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0014E", e));
            }
        }
        return rb.cacheControl(RESTResources.NO_CACHE).build();
    }

    /**
     * Current metrics for one role across all categories, through getRoleRealtimeImpl with the
     * category "all".
     */
    @GET
    @Path("/deployments/{deploymentId}/roles/{roleName}/metrics")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getRoleRealtime(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deployment_id") String deploymentId, @PathParam("roleName") String roleName) {
        Locale lang = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        return getRoleRealtimeImpl(uriInfo, lang, roleName, "all");
    }

    /**
     * Form of the role realtime route that takes an explicit category from the path.
     */
    @GET
    @Path("/deployments/{deploymentId}/roles/{roleName}/metrics/{metricCategory}")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getRoleRealtime(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deployment_id") String deploymentId, @PathParam("roleName") String roleName,
            @PathParam("metricCategory") String metricCategory) {
        Locale lang = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        return getRoleRealtimeImpl(uriInfo, lang, roleName, metricCategory);
    }

    /**
     * Role version of getServerRealtimeImpl. It uses getRoleRealtime, and CWZMO0040W serves for
     * both the empty-result 503 and the null-argument 400.
     */
    private Response getRoleRealtimeImpl(UriInfo uriInfo, Locale lang, String roleName, String metricCategory) {
        final String METHOD_NAME = "getRoleRealtimeImpl";
        ResponseBuilder rb = null;
        rb = checkRedirect(uriInfo, lang);
        if (rb == null) {
            try {
                IMetricService metrics = MonitorAgent.instance().getMetricService();
                if (metrics == null) {
                    rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                            RETRY_TIME);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0030E"));
                } else if (roleName != null && metricCategory != null) {
                    JSONObject retJSON = metrics.getRoleRealtime(roleName, metricCategory);
                    if (retJSON == null || retJSON.size() <= 0) {
                        rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                                RETRY_TIME);
                        rb.entity(MetricUtil.formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang,
                                "CWZMO0040W", MonitorAgent.instance().getDeploymentId(), roleName, metricCategory));
                    } else {
                        rb = Response.ok(retJSON);
                    }
                } else {
                    rb = Response.status(HttpServletResponse.SC_BAD_REQUEST);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang, "CWZMO0040W",
                            MonitorAgent.instance().getDeploymentId(), roleName, metricCategory));
                }
            } catch (Exception e) {
                FFDCFilter.processException(e, "com.ibm.maestro.monitor.core.Metrics", "777", this, new Object[] {
                        uriInfo, lang, roleName, metricCategory });
                rb = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(
                        MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0014E", e));
            }
        }
        return rb.cacheControl(RESTResources.NO_CACHE).build();
    }

    /**
     * Role historical route without a window. It delegates with timeScale "cache" and start and
     * end "0", and skips the FINE notice that the longer route logs for that value.
     */
    @GET
    @Path("/deployments/{deploymentId}/roles/{roleName}/historical/{metricCategory}")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getRoleHistorical(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deployment_id") String deploymentId, @PathParam("roleName") String roleName,
            @PathParam("metricCategory") String metricCategory) {
        Locale lang = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        return getRoleHistoricalImpl(uriInfo, lang, roleName, metricCategory, "cache", "0", "0");
    }

    /**
     * Cached metrics for one role across all categories, through getRoleCacheImpl with the
     * category "all".
     */
    @GET
    @Path("/deployments/{deploymentId}/roles/{roleName}/cache")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getRoleCache(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deployment_id") String deploymentId, @PathParam("roleName") String roleName) {
        Locale lang = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        return getRoleCacheImpl(uriInfo, lang, roleName, "all");
    }

    /**
     * Form of the role cache route that takes an explicit category from the path.
     */
    @GET
    @Path("/deployments/{deploymentId}/roles/{roleName}/cache/{metricCategory}")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getRoleCache(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deployment_id") String deploymentId, @PathParam("roleName") String roleName,
            @PathParam("metricCategory") String metricCategory) {
        Locale lang = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        return getRoleCacheImpl(uriInfo, lang, roleName, metricCategory);
    }

    /**
     * Role version of getServerCacheImpl, with key CWZMO0041W. Its last inserts are "cache", 0L
     * and 0L, which are longs where the server version passes ints.
     */
    private Response getRoleCacheImpl(UriInfo uriInfo, Locale lang, String roleName, String metricCategory) {
        final String METHOD_NAME = "getRoleCacheImpl";
        ResponseBuilder rb = null;
        rb = checkRedirect(uriInfo, lang);
        if (rb == null) {
            try {
                IMetricService metrics = MonitorAgent.instance().getMetricService();
                if (metrics == null) {
                    rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                            RETRY_TIME);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0030E"));
                } else if (roleName != null && metricCategory != null) {
                    JSONObject retJSON = metrics.getRoleCache(roleName, metricCategory);
                    if (retJSON == null || retJSON.size() <= 0) {
                        rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                                RETRY_TIME);
                        rb.entity(MetricUtil.formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang,
                            "CWZMO0041W", MonitorAgent.instance().getDeploymentId(), roleName, metricCategory,
                            "cache", 0L, 0L));
                    } else {
                        rb = Response.ok(retJSON);
                    }
                } else {
                    rb = Response.status(HttpServletResponse.SC_BAD_REQUEST);
                    rb.entity(MetricUtil.formatFFDCJSON(
                        Level.WARNING,
                        CLASS_NAME,
                        METHOD_NAME,
                        lang,
                        "CWZMO0041W",
                        MonitorAgent.instance().getDeploymentId(),
                        roleName,
                        metricCategory,
                        "cache", 0L, 0L));
                }
            } catch (Exception e) {
                FFDCFilter.processException(e, "com.ibm.maestro.monitor.core.Metrics", "904", this, new Object[] {
                        uriInfo, lang, roleName, metricCategory });
                rb = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(
                        MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0014E", e));
            }
        }
        return rb.cacheControl(RESTResources.NO_CACHE).build();
    }

    /**
     * Role version of the windowed historical route. "cache" is still accepted, but it is logged
     * at FINE as a value to replace with getRoleCache.
     */
    @GET
    @Path("/deployments/{deploymentId}/roles/{roleName}/historical/{metricCategory}/time/{timeScale}/{startTime}/{endTime}")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response getRoleHistorical(@Context UriInfo uriInfo, @Context HttpHeaders headers,
            @PathParam("deployment_id") String deploymentId, @PathParam("roleName") String roleName,
            @PathParam("metricCategory") String metricCategory, @PathParam("timeScale") String timeScale,
            @PathParam("startTime") String startTime, @PathParam("endTime") String endTime) {
        Locale lang = null;
        /* Determine the locale from the HTTP request headers */

        if (headers != null) {
            lang = headers.getLanguage();
        }
        // Same FINE-guarded notice as on the server route; the value is not rejected.
        if ("cache".equals(timeScale) && logger.isLoggable(Level.FINE)) {
            logger.logp(
                Level.FINE,
                Metrics.class.getCanonicalName(),
                "getRoleHistorical(UriInfo,HttpHeaders,String,String,String,String,String,String)",
                "timeScale=" + '"'
                    + timeScale + '"'
                    + "; use of this value for timeScale is deprecated: call getRoleCache() instead.");
        }
        return getRoleHistoricalImpl(uriInfo, lang, roleName, metricCategory, timeScale, startTime, endTime);
    }

    /**
     * Unlike getServerHistoricalImpl, the times are parsed and the service is called before any
     * null check, so a null roleName or metricCategory reaches getRoleHistorical. The null check
     * only picks the status when the result is null or empty: 501 if both names are present, 400
     * otherwise, both under CWZMO0041W. A time that is not a number still ends in 500 through the
     * catch.
     */
    @SuppressWarnings("unchecked")
    private Response getRoleHistoricalImpl(UriInfo uriInfo, Locale lang, String roleName, String metricCategory,
            String timeScale, String startTime, String endTime) {
        final String METHOD_NAME = "getRoleHistoricalImpl";
        ResponseBuilder rb = null;
        rb = checkRedirect(uriInfo, lang);
        if (rb == null) {
            try {
                IMetricService metrics = MonitorAgent.instance().getMetricService();
                if (metrics == null) {
                    rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After",
                            RETRY_TIME);
                    rb.entity(MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0030E"));
                } else {
                    // The times are parsed in the argument list from left to right, so a bad
                    // startTime stops the call before endTime is parsed or the service is reached.
                    JSONObject retJSON = metrics.getRoleHistorical(roleName, metricCategory, timeScale, Long
                            .parseLong(startTime), Long.parseLong(endTime));
                    if (retJSON == null || retJSON.size() <= 0) {
                        // This null test runs only after the service has returned null or an empty
                        // object.
                        if (roleName != null && metricCategory != null) {
                            rb = Response.status(HttpServletResponse.SC_NOT_IMPLEMENTED);
                            rb.entity(MetricUtil.formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang,
                                    "CWZMO0041W", MonitorAgent.instance().getDeploymentId(), roleName, metricCategory,
                                    timeScale, startTime, endTime));
                        } else {
                            // Reached only with a null roleName or metricCategory, and only after
                            // the service call returned nothing usable.
                            rb = Response.status(HttpServletResponse.SC_BAD_REQUEST);
                            rb.entity(MetricUtil.formatFFDCJSON(Level.WARNING, CLASS_NAME, METHOD_NAME, lang,
                                    "CWZMO0041W", MonitorAgent.instance().getDeploymentId(), roleName, metricCategory,
                                    timeScale, startTime, endTime));
                        }
                    } else {
                        // A non-empty result is returned with 200 even when a name was null.
                        rb = Response.ok(retJSON);
                    }
                }
            } catch (Exception e) {
                FFDCFilter.processException(e, "com.ibm.maestro.monitor.core.Metrics", "1010", this, new Object[] {
                        uriInfo, lang, roleName, metricCategory, timeScale, startTime, endTime });
                rb = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(
                        MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0014E", e));
            }
        }
        return rb.cacheControl(RESTResources.NO_CACHE).build();
    }

    /**
     * Decides whether this agent may answer. Null means yes, because the agent is the master; any
     * other value is a complete builder for the caller to return. With no agent it gives 500 with
     * CWZMO0099E. A non-master with a known master IP and a request URI gives a 301 to the same
     * URI on the master host. A master name of "unittest" with no URI gives a 301 to that name.
     * Any other case gives 503 with Retry-After.
     */
    private ResponseBuilder checkRedirect(UriInfo uriInfo, Locale lang) {
        final String METHOD_NAME = "checkRedirect";
        ResponseBuilder rb = null;
        // Checked first because every later branch dereferences instance().
        if (MonitorAgent.instance() == null) {
            rb = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(
                    MetricUtil.formatFFDCJSON(Level.SEVERE, CLASS_NAME, METHOD_NAME, lang, "CWZMO0099E"));
        } else if (!MonitorAgent.instance().isMasterAgent()) {
            // masterIP may be null; the two fallback branches below cover that case.
            String masterIP = MonitorAgent.instance().getMasterIP();
            String masterName = null;
            // Both values are needed: the IP replaces the host, and the request's own URI supplies
            // the scheme, port, path and query.
            if (masterIP != null && uriInfo != null) {
                UriBuilder uBuilder = uriInfo.getRequestUriBuilder();
                // UriBuilder.host replaces only the host. For example, a request for
                // /deployments/d1/servers on port 9080 becomes the same path, port and query on
                // masterIP.
                URI modURI = uBuilder.host(masterIP).build();
                // The header value is the URI object itself. The calling handler still adds
                // NO_CACHE before building.
                rb = Response.status(HttpServletResponse.SC_MOVED_PERMANENTLY).header("Location", modURI);
                logger.logp(Level.INFO, CLASS_NAME, METHOD_NAME, "CWZMO0042I", modURI);
            } else if ((masterName = MonitorAgent.instance().getMasterName()) != null
                    && "unittest".equalsIgnoreCase(masterName) && uriInfo == null) {
                // UnitTest only
                logger.logp(Level.INFO, CLASS_NAME, METHOD_NAME, "CWZMO0042I", masterName);
                // The Location here is the bare master name, not a URI, because there is no
                // request URI to rewrite.
                rb = Response.status(HttpServletResponse.SC_MOVED_PERMANENTLY).header("Location", masterName);
            } else {
                // Also reached with the "unittest" name when a URI was given but no master IP,
                // because that branch requires uriInfo to be null.
                rb = Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).header("Retry-After", RETRY_TIME);
                // Logged at WARNING on each request that a non-master cannot redirect, with the
                // retry delay as the insert.
                logger.logp(Level.WARNING, CLASS_NAME, METHOD_NAME, "CWZMO0043W", RETRY_TIME);
            }
        }
        // Null only when MonitorAgent exists and reports itself as the master agent.
        return rb;
    }
}
