package com.ibm.maestro.agent.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.role.MasterActor;
import com.ibm.maestro.agent.role.state.TerminatedState;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.deployment.Deployment.DeploymentConstants;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * This resource encapsulates the management functionality for the deployment.
 * These operations are only available on the master instance.  GET and POST
 * requests from any other instance will result in the appropriate redirect.
 * <p>
 * GET, POST /deployment ...
 */
@Path("/deployment")
public class Deployment {
    static final long serialVersionUID = 589045260074055060L;
	//use a static reference to the cache control constant, avoid creation of a new instance
	private static final CacheControl NO_CACHE = RESTResources.NO_CACHE;

	//use a static logger instance
	private static final String CLASS_NAME = Deployment.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.agent.i18n.agentmessages");

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Deployment() {}

	/**
	 * Get the deployment URL.
	 * @return <code>200</code> the deployment URL.
	 *         <code>503</code> server is initializing
	 */
    @GET
    @Produces("text/plain")
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Response get() {
		// Don't perform assertions on agent startup
		if (AgentImpl.instance() == null) {
			// Every endpoint returns 503 until the agent instance exists, because everything after
			// this reads state through AgentImpl.instance().
			return RESTResources.create503Response();
		}

        // Returns whatever "deploymentURL" holds in the config properties, as plain text.
        Object name = AgentImpl.instance().getConfigProperties().get("deploymentURL");
        return Response.ok(name).cacheControl(NO_CACHE).build();
    }

	/**
	 * Perform a command on a deployment.  The supported commands are
	 * stop and maintenance
	 * <dl>
	 * <dt><code>POST</code></dt>
	 * <dd><code>deployment/command {"operation": "stop", "timeout":<int>}</code>
	 *     Stops all systems in a deployment.  The optional <code>timeout</code>
	 *     property indicates the time to wait before stopping.
	 * </dl>
	 * @param uriInfo the URI info
	 * @param cmd the command to be run
	 * @return <code>200</code> operation accepted.
	 *         <code>301</code> redirect to the <code>deployment/command</code> resource on the master
	 *         <code>503</code> the master is unavailable
	 *         <code>400</code> the operation was not one of the allowed operations
	 *         <code>500</code> server error processing the request
	 */
    @POST
    @Path("/command")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Response command(@Context UriInfo uriInfo, JSONObject cmd) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "command", new Object[] { uriInfo, cmd } );
		}
		
		// Don't perform assertions on agent startup
		if (AgentImpl.instance() == null) {
			return RESTResources.create503Response();
		}

		//check for master before performing anything
    	RosterEntry me = Deployment.master();
    	ResponseBuilder rb;
    	if (me != null) {

	    	//get the operation
	    	String operation = (String) cmd.get("operation");
	    	if ("stop".equals(operation)) {

		    	//get the timeout value from the request.
		    	Object value = cmd.get("timeout");
		    	// Timeout defaults to 0 when absent. A Number is truncated by longValue, so 2.9
		    	// becomes 2. A string must parse as a long, so "30" becomes 30. Anything else
		    	// gives 400.
		    	long timeout = 0;
		    	// rb stays null unless parsing the timeout failed, which is how the next check
		    	// decides whether to stop.
		    	rb = null;
		    	if (value != null) {
		    		if (value instanceof Number) {
		    			timeout = ((Number)value).longValue();
		    		}
		    		else {
		    			try {
		    				timeout = Long.parseLong(value.toString());
		    			}
		    			catch (NumberFormatException nfe) {
							FFDCFilter.processException(nfe, CLASS_NAME, "87", this, new Object[] {uriInfo, cmd} );
		    				rb = Response.status(HttpURLConnection.HTTP_BAD_REQUEST).entity(RESTResources.toJSON("Illegal timeout value, " + value));
		    			}
		    		}
		    	}
		    	
		    	if (rb == null) {
		    		// issue the operation to master actor
		    		String type = (String)cmd.get("type");
		    		if (type == null) {
		    			// When no "type" is given, the stop terminates.
		    			type = TerminatedState.Type.TERMINATE.name();
		    		}
		    		boolean run = AgentImpl.instance().getMasterActor().stop(timeout, type);
		    		// A false result from stop is reported as 409, with the message that stopping
		    		// is already in progress.
		    		if (run) {
		    			rb = Response.ok(RESTResources.toJSON("All vm instances for will be stopped"));
		    		}
		    		else {
		    			rb = Response.status(HttpURLConnection.HTTP_CONFLICT).entity(RESTResources.toJSON("Deployment is already stopping."));
		    		}
		    	}
		    }
		    else if (DeploymentConstants.MAINTENANCE_MODE.toString().equals(operation) && !(cmd.get("mode") instanceof Boolean)) {
		    	rb = Response.status(HttpURLConnection.HTTP_BAD_REQUEST).entity(RESTResources.toJSON("Illegal mode value, " + cmd.get("mode")));
		    }
		    else if (DeploymentConstants.MAINTENANCE_MODE.toString().equals(operation)) {
		    	// "mode" must be a Boolean. A missing value or another type is answered with
		    	// 400 by the branch above.
		    	boolean mode = (Boolean)cmd.get("mode");
		    	MasterActor ma = AgentImpl.instance().getMasterActor();
		    	try {
					ma.setMaintenanceMode(mode);
			    	rb = Response.ok(RESTResources.toJSON(
			    			String.format(
			    					"%s set to %s", 
			    					DeploymentConstants.MAINTENANCE_MODE.toString(), 
			    					Boolean.toString(mode))));
				} catch (HttpException httpex) {
					FFDCFilter.processException(httpex, CLASS_NAME, "119", this, new Object[] {uriInfo, cmd} );
					// An HttpException keeps its own status code. Any other failure becomes 500.
					rb = Response.status(httpex.getStatusCode()).entity(RESTResources.toJSON(httpex));
				} catch (Exception ex) {
					FFDCFilter.processException(ex, CLASS_NAME, "122", this, new Object[] {uriInfo, cmd} );
					rb = Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR).entity(RESTResources.toJSON(ex));
				}
		    }
	    	else {
	    		rb = Response.status(HttpURLConnection.HTTP_BAD_REQUEST).entity(RESTResources.toJSON("Invalid operation"));
	    	}
    	} else {
    		// Not the master: 301 to the master, or 503 with Retry-After if the roster has none.
    		rb = Deployment.redirect(uriInfo);
    	}

    	if (logger.isLoggable(Level.FINER)) {
    		logger.exiting(CLASS_NAME, "command");
    	}

    	return rb.cacheControl(NO_CACHE).build();    	
    }
    
	/**
	 * Get deployment status, including all instances currently running
	 * @param uriInfo
	 * @return
	 * <code>200</code> deployment status
	 * <code>301</code> redirect to the <code>deployment/status</code> resource on the master
	 * <code>503</code> the master is unavailable
	 */
    @GET
    @Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Response status(@Context UriInfo uriInfo) {
		// Don't perform assertions on agent startup
		if (AgentImpl.instance() == null) {
			return RESTResources.create503Response();
		}

		ResponseBuilder rb;
		try {
			//create summary object
			JSONObject status = new JSONObject();
			
			//update with roster info
			List<RosterEntry> roster = Deployment.getDeploymentRoster();
			// Entries with a node are grouped under that node name. For example, two entries on
			// node "n1" give {"n1": [e1, e2]}. Entries without a node are keyed by their own name,
			// so a later entry with the same name replaces an earlier one.
			for(RosterEntry entry : roster) {
				String node = entry.getNode();
				if(node != null) {
					JSONArray nodeEntries = (JSONArray) status.get(node);
					if(nodeEntries == null) {
						nodeEntries = new JSONArray();
						status.put(node, nodeEntries);
					}
					nodeEntries.add(entry.asJSONObject());
				} else {
					status.put(entry.getName(), entry.asJSONObject());
				}
			}
			
			// The status body is built on every instance. It is attached even to the redirect or
			// 503 response.
			if (Deployment.master() != null) {
				rb = Response.ok(status);
			}
			else {
				rb = Deployment.redirect(uriInfo);
			}
			rb.entity(status);
		}
		catch (Exception ex) {
			FFDCFilter.processException(ex, CLASS_NAME, "172", this, new Object[] {uriInfo} );
			rb = Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR).entity(RESTResources.toJSON(ex));
		}
		
		return rb.cacheControl(NO_CACHE).build();
	}

	/**
	 * Check the local roster for the master node.  If found then return its 
	 * RosterEntry instance.
	 * @return the master node roster entry or null if no master attribute is found.
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static RosterEntry master() {
    	// Reads the local roster, not the watched deployment roster that redirect uses, so the two
    	// can disagree.
    	return AgentImpl.instance().getLocalRoster().getEntry("master");
    }

	/**
	 * Returns a redirect response to the requested resource on the
	 * master.  If no RosterEntry can be found for the master then a 503 response is
	 * created that asks to wait 30 seconds before trying again.
	 * @param uriInfo the URI info
	 * @return the redirect response
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static ResponseBuilder redirect(UriInfo uriInfo) {
    	List<RosterEntry> roster = Deployment.getDeploymentRoster() ;
		for (RosterEntry entry : roster) {
			// Only the host is replaced. Scheme, port, path and query of the request are kept, so
			// the master gets the same request.
			if (entry.getName().equals("master")) {
				//redirect to the private IP which is used between the agents in the cloud
				String privateIp = (String) entry.getData("private-ip");
				URI location = uriInfo.getRequestUriBuilder().host(privateIp).build();
				return Response.status(HttpURLConnection.HTTP_MOVED_PERM).header(HttpHeaders.LOCATION, location);
			}
		}

		//don't assume but explicitly state the maximum time to pause before retry
		return Response.status(HttpURLConnection.HTTP_UNAVAILABLE).header("Retry-After", "30");
	}

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private static List<RosterEntry> getDeploymentRoster() {
    	return AgentImpl.instance().getNodeActor().getRosterWatcher().getRoster();
	}
	
    /**
     * list the VM templates
     * @return the VM names array
     */
    @GET
    @Path("/templates")
    @Produces(MediaType.APPLICATION_JSON)
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Response getVMTemplates() {
		// Don't perform assertions on agent startup
		if (AgentImpl.instance() == null) {
			return RESTResources.create503Response();
		}

        @SuppressWarnings("unchecked")
		JSONArray templates = AgentImpl.instance().getTopology().getVMTemplates();
        // get all the template names
        JSONArray names = new JSONArray();
        // Each template must be a JSONObject. Names keep the topology's order, and a template
        // without "name" adds null.
        for (JSONObject obj : (Iterable<JSONObject>)templates) {
        	names.add(obj.get("name"));
        }
        return Response.ok(names).cacheControl(NO_CACHE).build();
    }

	/**
	 * Instruct the cloud service to launch the requested VM
	 * 
	 * @param uriInfo the URI info
	 * @param vmName the name of the VM
	 * @return <code>201</code> the VM is launched and the "Location" header 
	 *                          contains a URI to the corresponding node
	 *                          
	 *         <code>503</code> the server has not started up
	 */
    @POST
    @Path("/templates/{vmName}")
    @Produces(MediaType.APPLICATION_JSON)
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Response launchVM(@Context UriInfo uriInfo, @PathParam("vmName") String vmName) {
		// Don't perform assertions on agent startup
		if (AgentImpl.instance() == null) {
			return RESTResources.create503Response();
		}

		//check for master before performing anything
		RosterEntry me = Deployment.master();
		ResponseBuilder builder;
		if (me != null) {
			try {
				String nodeName = AgentImpl.instance().getMasterActor().launchVM(vmName);
				// Example: a request to ".../deployment/templates/vm1" with node "n1" becomes
				// ".../deployment/templates/vm1/../../node/n1". After normalize this is
				// ".../deployment/node/n1".
				URI location = uriInfo.getRequestUriBuilder().segment("..","..","node", nodeName).build();
				builder = Response.created(location.normalize()).cacheControl(NO_CACHE);
			}
			catch (HttpException httpex){
				FFDCFilter.processException(httpex, CLASS_NAME, "230", this, new Object[] {uriInfo, vmName} );
				builder = Response.status(httpex.getStatusCode()).entity(RESTResources.toJSON(httpex));
			}
		} else {
			builder = Deployment.redirect(uriInfo);
		}
		return builder.cacheControl(NO_CACHE).build();
    }

	/**
	 * Delete the VM
	 * 
	 * @param uriInfo the URI info
	 * @param nodeName the name of the VM to delete
	 * @return <code>200</code> the VM is deleted 
	 *         <code>301</code> redirect to the <code>deployment/nodes/{nodeName}</code> 
	 *         resource on the master
	 *         <code>503</code> the master is unavailable
	 *         
	 */
    @DELETE
    @Path("/nodes/{nodeName}")
    @Produces(MediaType.APPLICATION_JSON)
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Response deleteVM(@Context UriInfo uriInfo, @PathParam("nodeName") String nodeName) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "deleteVM", new Object[] { uriInfo, nodeName } );
		}

		// Don't perform assertions on agent startup
		if (AgentImpl.instance() == null) {
			return RESTResources.create503Response();
		}

		//check for master before performing anything
		RosterEntry me = Deployment.master();
		ResponseBuilder rb;
		if (me != null) {
			try {
				// Only HttpException is turned into a response here. Other exceptions from
				// destroyVM leave this method.
				AgentImpl.instance().getMasterActor().destroyVM(nodeName);
				rb = Response.ok().cacheControl(NO_CACHE);
			}
			catch (HttpException httpex){
				FFDCFilter.processException(httpex, CLASS_NAME, "255", this, new Object[] {uriInfo, nodeName} );
				rb = Response.status(httpex.getStatusCode()).entity(RESTResources.toJSON(httpex));
			}
		} else {
			rb = Deployment.redirect(uriInfo);
		}
		
		if (logger.isLoggable(Level.FINER)) {
    		logger.exiting(CLASS_NAME, "deleteVM");
    	}

		return rb.cacheControl(NO_CACHE).build();
    }
}
