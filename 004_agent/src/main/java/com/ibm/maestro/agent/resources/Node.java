/*
 * Serves the agent's /node REST endpoints: the node name, stop, destroy and trace commands, a
 * status map of the local roster, and a debug dump from the node actor. Each handler first checks
 * that the agent singleton exists and answers 503 through RESTResources when it does not.
 * Otherwise it builds its reply with the shared no-cache header. The work itself is done by
 * AgentImpl, its NodeActor and its local Roster, so this class keeps no state of its own.
 */
package com.ibm.maestro.agent.resources;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.role.NodeActor;
import com.ibm.maestro.agent.roster.Roster;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/node")
public class Node {

	/**
	 * Shared with the other resources, so replies built with it carry Cache-Control no-cache and
	 * private.
	 */
	private final static javax.ws.rs.core.CacheControl NO_CACHE = com.ibm.maestro.agent.resources.RESTResources.NO_CACHE;
	
	private static final String CLASS_NAME = Node.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.agent.i18n.agentmessages");

    static final long serialVersionUID = 1687048170418336899L;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Node() {
    }

	@GET
    @Produces(MediaType.APPLICATION_JSON)
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Response get() {
		
		if (AgentImpl.instance() == null) {
			return RESTResources.create503Response();
		}
		
		// Only the "name" value of the node info becomes the JSON body, not the whole node info
		// object.
		Response.ResponseBuilder rb = Response.ok(AgentImpl.instance().getNodeInfo().get("name"));
		return rb.cacheControl(NO_CACHE).build();
	}

	@POST
	@Path("/command")
    @Consumes(value = { MediaType.APPLICATION_JSON })
	@Produces(MediaType.APPLICATION_JSON)
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Response command(JSONObject command) {
		
		Logger tracer = logger;
	    if (tracer.isLoggable(Level.FINE)) {
	    	tracer.entering(CLASS_NAME, "command", command);
	    }
	    
		if (AgentImpl.instance() == null) {
			return RESTResources.create503Response();
		}
	    
		Response.ResponseBuilder rb = null;
		// The "operation" value picks the branch below, and a non-string value fails this cast.
		String operation = (String)command.get("operation");

		if (RESTResources.STOP.equals(operation) || RESTResources.DESTROY.equals(operation)) {
			boolean isDestroy = false;
			if (RESTResources.DESTROY.equals(operation)) {
				isDestroy = true;
			}
			
			// A missing timeout stays 0. A JSON number is used as it is, and any other value is
			// parsed from its string form, so 30 and "30" both give 30, while "soon" gives a 400
			// carrying the parse error.
			long timeout = 0;
			Object timeoutParameter = command.get("timeout");
			if (timeoutParameter != null) {
				if (timeoutParameter instanceof Number) {
					timeout = ((Number) timeoutParameter).longValue();
				} else { //check if it's a string.
					try {
						timeout = Long.parseLong(timeoutParameter.toString());
					} catch (NumberFormatException e) {
						FFDCFilter.processException(e, "com.ibm.maestro.agent.resources.Node", "82", this,
								new Object[] { command });
						rb = Response.status(400).entity(RESTResources.toJSON(e));
					}
				}
			}
			// rb is still null only when the timeout was accepted, because a parse failure has
			// already set the 400 and must skip the actor call.
			if (rb == null) {
				boolean action = false;
				NodeActor nodeActor = AgentImpl.instance().getNodeActor();
				if (nodeActor != null) {
					if (isDestroy)
						action = nodeActor.destroy(timeout);
					else
						action = nodeActor.stop(timeout);
				}
				// A false result from the actor, or having no node actor at all, leaves action
				// false and answers 409.
				if (action == true) {
					rb = Response.ok(RESTResources.toJSON("The node will be stopped or destroyed"));
				} else {
					rb = Response.status(409).entity(RESTResources.toJSON("The node is already stopping or destroying."));
				}
			}
		} else if ("setTrace".equals(operation)) {
			String traceString = (String)command.get("traceString");
			// A missing or empty traceString is rejected with 400, and any other value is passed
			// to setAgentTrace as given.
			if (traceString == null || "".equals(traceString)) {
				rb = Response.status(400).entity(RESTResources.toJSON("Invalid operation. traceString required."));
			} else {
				AgentImpl.instance().setAgentTrace(traceString);
				rb = Response.ok(RESTResources.toJSON("Setting trace level."));
			}
		} else {
			rb = Response.status(400).entity(RESTResources.toJSON("Invalid operation"));
		}

	    // Exit is traced only on paths that got past the 503 check, which returns before this
	    // point.
	    if (tracer.isLoggable(Level.FINE)) {
	        tracer.exiting(CLASS_NAME, "command");
	    }
	    return rb.cacheControl(NO_CACHE).build();
	}

	@GET
	@Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Response status() {
		
		if (AgentImpl.instance() == null) {
			return RESTResources.create503Response();
		}
		
		Response.ResponseBuilder rb = null;
		try {
			JSONObject status = new JSONObject();
			Roster roster = AgentImpl.instance().getLocalRoster();
			// Builds one JSON field per roster entry, keyed by entry name, with that entry's
			// "status" data as the value.
			for (final RosterEntry entry : roster.entries()) {
				status.put(entry.getName(), entry.getData("status"));
			}
			rb = Response.ok(status);
		} catch (Exception e) {
			FFDCFilter.processException(e, "com.ibm.maestro.agent.resources.Node", "140", this, new Object[0]);
			rb = Response.status(500).entity(RESTResources.toJSON(e));
		}
		return rb.cacheControl(NO_CACHE).build();
	}	

	@GET
	@Path("/debug")
    @Produces(MediaType.APPLICATION_JSON)
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Response debug() {
		
		if (AgentImpl.instance() == null) {
			return RESTResources.create503Response();
		}
		
		Response.ResponseBuilder rb = null;
		try {
			// Any exception from fetching the node actor or from its debug call is caught below
			// and answered with 500.
			JSONArtifact status = AgentImpl.instance().getNodeActor().debug();
			rb = Response.ok(status);
		} catch (Exception e) {
			FFDCFilter.processException(e, "com.ibm.maestro.agent.resources.Node", "159", this, new Object[0]);
			rb = Response.status(500).entity(RESTResources.toJSON(e));
		}
		return rb.cacheControl(NO_CACHE).build();
	}	
}
