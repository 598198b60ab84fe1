/*
 * Exposes the /operations REST endpoints for submitting, cancelling and deleting operations and
 * for downloading their output files. Submit and command calls are handled only on the node whose
 * local roster has a "master" entry. On other nodes, redirect looks up the master in the
 * deployment roster and answers 301 to the same request URI on the master's private IP, or 503
 * when no master is listed yet. Accepted work goes to the master actor's OperationService, and
 * downloads resolve names through Operation.getResourcePath after a single-name check.
 */
package com.ibm.maestro.agent.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.operation.Operation;
import com.ibm.maestro.agent.operation.OperationService;
import com.ibm.maestro.agent.roster.Roster;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

@Path("/operations")
public class OperationResource {
	
	private static final String CLASS_NAME = OperationResource.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.agent.i18n.agentmessages");
    /**
     * The raw value of this header is stored on each submitted operation as its user token.
     */
    private static final String AUTHORIZATION_HEADER = "X-IWD-Authorization";
    private static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";

    static final long serialVersionUID = 5293963726805330801L;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public OperationResource() {
    }

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Response submitOperation(
	        @Context UriInfo uriInfo,
	        @HeaderParam(AUTHORIZATION_HEADER)
	        String authorizationHeader,
	        @HeaderParam(HEADER_ACCEPT_LANGUAGE)
	        String locale,
			JSONObject operationJSON) 
			throws HttpException {
        // The message text is a key looked up in the logger's resource bundle.
        logger.logp(Level.INFO, CLASS_NAME, "submitOperation", "RECEIVE_UI_SUBMIT_REQ");
	
		if (AgentImpl.instance() == null) {
			return RESTResources.create503Response();
		}

		Response.ResponseBuilder rb = null;
		RosterEntry master = master();
		// A master entry in the local roster is what marks this node as the one that accepts
		// operations.
		if (master != null) {
		    // Verify the payload.
		    if (operationJSON.get("role") == null || operationJSON.get("type") == null ||
		            operationJSON.get("parameters") == null || operationJSON.get("script") == null) {
		        // All four of role, type, parameters and script are required, and a missing one
		        // gives a bare 400 with no body.
		        rb = Response.status(400);
		    } else {
		        // Built here and then replaced by the instance that createOperation returns, whose
		        // JSON becomes the 201 body.
		        Operation operation = new Operation();
		        operation.setRole((String)operationJSON.get("role"));
		        operation.setType((String)operationJSON.get("type"));
		        operation.setParameters((JSONObject)operationJSON.get("parameters"));
		        operation.setScript((String) operationJSON.get("script"));
		        // method, depends, artifacts and global are optional and stay unset when absent.
		        // When present they must be a string, JSON arrays and a Boolean, or the casts
		        // throw.
		        if (operationJSON.containsKey("method")) {
		            operation.setMethod((String) operationJSON.get("method"));
		        }
		        if (operationJSON.containsKey("depends")) {
		            operation.setDepends((JSONArray) operationJSON.get("depends"));
		        }
		        if (operationJSON.containsKey("artifacts")) {
		            operation.setArtifacts((JSONArray) operationJSON.get("artifacts"));
		        }
		        if (operationJSON.containsKey("global")) {
		            operation.setGlobal((Boolean) operationJSON.get("global"));
		        }
		        // The locale is the raw Accept-Language header string, which is null when the
		        // client sends none.
		        operation.setUserToken(authorizationHeader);
		        // Set the locale on the operation.
		        operation.setLocale(locale);

		        // Create the operation.
		        operation = AgentImpl.instance().getMasterActor().operationService.createOperation(operation);
		        
		        // Return the operation ID in the response entity.
		        rb = Response.status(201).entity(operation.toJSON());
		    }
		}
		else {
		    rb = redirect(uriInfo);
		}
		return rb.build();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private static Response.ResponseBuilder redirect(UriInfo uriInfo) {
		List<RosterEntry> roster = getDeploymentRoster();
	    for (RosterEntry entry : roster) {
	    	if (entry.getName().equals("master")) {
				String privateIp = (String) entry.getData("private-ip");
		    	UriBuilder builder = uriInfo.getRequestUriBuilder();
				URI location = builder.host(privateIp).build();
				return Response.status(301).header("Location", location);
			}
		}
		// With no master in the deployment roster yet, the 503 tells the client to retry after 30
		// seconds.
		return Response.status(503).header("Retry-After", "30");
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private static List<RosterEntry> getDeploymentRoster() {
        // Reads the deployment-wide roster through the node actor's watcher, not the local roster
        // that master() uses.
        return AgentImpl.instance().getNodeActor().getRosterWatcher().getRoster();
    }
	
	@POST
	@Path("/{role}/{operationId}")
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Response command(
			@Context UriInfo uriInfo,
			@PathParam("role")
			String role, 
			@PathParam("operationId")
			String operationId, JSONObject command) 
					throws HttpException {

		if (AgentImpl.instance() == null) {
			return RESTResources.create503Response();
		}
		
		Response.ResponseBuilder rb = null;
		RosterEntry master = master();
		if (master != null) {
			OperationService service = AgentImpl.instance().getMasterActor().operationService;
			String cmdStr = (String)command.get("command");
			// Command names match case-insensitively, so "cancel" and "CANCEL" both cancel, and
			// any other or missing command gives 400.
			if ("CANCEL".equalsIgnoreCase(cmdStr)) {
				service.cancelOperation(role, operationId);
				rb = Response.ok();
			} else if ("DELETE".equalsIgnoreCase(cmdStr)) {
				service.deleteOperation(role, operationId);
				rb = Response.ok();
			} else {
				rb = Response.status(400);
			}
		}
		else {
			rb = redirect(uriInfo);
		}

		return rb.build();
	}
	

	@GET
	@Path("/{operationId}/files/{fileName}")
	@Produces("application/octet-stream")
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Response getOperationOutputFile(
			@PathParam("operationId")
			String operationId, 
			@PathParam("fileName")
			String fileName) {
		
		if (AgentImpl.instance() == null) {
			return RESTResources.create503Response();
		}
		
		Response.ResponseBuilder rb = null;
		// Both path segments must be plain single names, so a name with a separator or a dot
		// reference never reaches getResourcePath and gets the same 404 as a missing file.
		if (!isSingleName(operationId) || !isSingleName(fileName)) {
			rb = Response.status(404).entity("target file not found");
			return rb.cacheControl(RESTResources.NO_CACHE).build();
		}
		File file = new File(Operation.getResourcePath(operationId, fileName));

		try {
			// The open stream goes into the response and Content-Length is set from the file size.
			// A file that vanishes or cannot be opened after the exists check ends in the catch as
			// a 500.
			if (file.exists()) {
				InputStream is = new FileInputStream(file);
				rb = Response.ok(is);
				rb.header("Content-Length", file.length());
			} else {
				rb = Response.status(404).entity("target file not found");
			}
		} catch (FileNotFoundException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.agent.resources.OperationResource", "174", this,
					new Object[] { operationId, fileName });
			rb = Response.status(500).entity(e.getMessage());
		}
		return rb.cacheControl(RESTResources.NO_CACHE).build();
	}
	
	@GET
	@Path("/localroster")
    @Produces(MediaType.APPLICATION_JSON)
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Response getLocalRoster() {
		
		if (AgentImpl.instance() == null) {
			return RESTResources.create503Response();
		}
		Response.ResponseBuilder rb = null;
		try {
			Roster roster = AgentImpl.instance().getLocalRoster();
			Collection<RosterEntry> entries = roster.entries();
			Iterator<RosterEntry> it = entries.iterator();
			
			// Entries are only logged at FINE, and the reply is a 200 with no body.
			JSONArray result = new JSONArray();
			while(it.hasNext()) {
				RosterEntry entry = it.next();
				logger.logp(Level.FINE, CLASS_NAME, "debug", entry.toString());
			}
			rb = Response.ok();
		} catch (Exception e) {
			FFDCFilter.processException(e, "com.ibm.maestro.agent.resources.OperationResource", "198", this,
					new Object[0]);
			rb = Response.status(500).entity(e.getMessage());
		}
		return rb.cacheControl(RESTResources.NO_CACHE).build();
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private static RosterEntry master() {
		// Asks the local roster for the entry named "master", where null means this node is not
		// the master.
		return AgentImpl.instance().getLocalRoster().getEntry("master");
	}

	private static boolean isSingleName(String name) {
		// Accepts only names that are non-null and non-empty, not "." or "..", free of '/' and the
		// platform separator, and unchanged by File.getName, so "out.log" passes while
		// "../out.log" or "a/b" fail.
		return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
				&& name.equals(new File(name).getName());
	}
}
