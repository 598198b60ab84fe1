/*
 * Runs an election among nodes sharing a bulletin-board subject, where each node competes under
 * its role name (the roster data value stored under key). Each node publishes a small JSON post
 * mapping its role name to "" or "ELECTED". Every board update reaches updated, which rebuilds the
 * set of elected names, fires the elected/unelected transitions and, when this node is not
 * elected, calls electMyself. electMyself claims a seat in a REST JSON resource that holds at most
 * quorumSize role entries. Failed or blocked claims schedule a repost 30 seconds later; a board
 * update that arrives first cancels it.
 */
package com.ibm.maestro.agent.election;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.JsonResource;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Instance;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.wsspi.hamanager.HAException;
import com.ibm.wsspi.hamanager.bboard.BulletinBoard;
import com.ibm.wsspi.hamanager.bboard.BulletinBoardScope;
import com.ibm.wsspi.hamanager.bboard.SubjectInfo;
import com.ibm.wsspi.hamanager.bboard.SubjectPost;
import com.ibm.wsspi.hamanager.bboard.SubjectPostClosedException;
import com.ibm.wsspi.hamanager.bboard.SubjectSubscription;
import com.ibm.wsspi.hamanager.bboard.SubjectSubscriptionClosedException;
import com.ibm.wsspi.hamanager.bboard.SubjectSubscriptionEvents;
import com.ibm.wsspi.hamanager.bboard.SubjectValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.apache.wink.client.Resource;

/**
 * Subclasses supply roleElected and roleUnelected and may override postElection to see the merged
 * posts after each update.
 */
public abstract class Election implements SubjectSubscriptionEvents {
	private static final String ELECTED = "ELECTED";
	private final static String CLASSNAME = Election.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASSNAME, "com.ibm.maestro.agent.i18n.agentmessages");
	protected RosterEntry rosterEntry;
	private SubjectSubscription subscription;
	private SubjectPost post;
	private ElectionListener listener;
	protected String electionName;
	/**
	 * Roster data key; rosterEntry.getData(key) is this node's role name, used in posts, in the
	 * shared resource and in isElected.
	 */
	private String key;
	/**
	 * Upper bound on role entries electMyself will let the shared resource hold; also the initial
	 * capacity of the elected sets.
	 */
	private int quorumSize;
	private JsonResource electionResource;
	/**
	 * Last JSON published to the board; postElectionInfo(null) republishes it, and start posts
	 * only while it is still null.
	 */
	private JSONObject postInfo;
	private HashSet<String> electedRoles; // roles currently elected in this election.

	/**
	 * Pending repost, or null when none is pending; read and written only while holding the
	 * Election monitor.
	 */
	private ScheduledFuture <?> scheduledUpdate;
	/**
	 * Task run by scheduleUpdate after 30 seconds that republishes the current post.
	 */
	private Runnable repostElectionInfo = new Runnable() {
		private static final long serialVersionUID = -8251878494814673653L;

		@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
		@Override
		public void run() {
			// Locks the same monitor as scheduleUpdate and cancelUpdate, so a run that began after
			// cancelUpdate cleared the field finds null and posts nothing.
			synchronized (Election.this) {
				if (scheduledUpdate != null) {
					scheduledUpdate = null;
					postElectionInfo(null);
				}
			}
		}
	};
	public Election(String electionName,
			RosterEntry role,
			String key,
			int size,
			BulletinBoard bulletinBoard) throws HAException {
		this.electionName = electionName;
		this.rosterEntry = role;
		this.key = key;
		this.quorumSize = size;
		this.electedRoles = new HashSet(quorumSize);
		// The same name serves as the board subject and, resolved against the deployment URI, as
		// the shared REST resource.
		String subjectName = electionName + ".election";
		URI electionURI = AgentImpl.instance().getDeploymentDocument().getDeploymentURI().resolve(subjectName);
		electionResource = new JsonResource(electionURI);
		SubjectInfo subject = bulletinBoard.createSubject(BulletinBoardScope.getDefault(), subjectName);
		// Registering this object makes the board call updated with every post on the subject.
		subscription = bulletinBoard.subscribe(subject, this);
		post = bulletinBoard.createPost(subject);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void start() {
		// Posts an empty claim only on the first start; later calls keep the existing post.
		if (postInfo == null) {
			JSONObject newPost = new JSONObject();
			newPost.put(rosterEntry.getData(key), "");
			postElectionInfo(newPost);
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void stop() {
		if (subscription != null) {
			try {
				subscription.close();
			} catch (SubjectSubscriptionClosedException e) {
				FFDCFilter.processException(e, "com.ibm.maestro.agent.election.Election", "118", this);
			}
			subscription = null;
		}
		// Removes this node's entry from the shared resource after the subscription is closed but
		// before the post is closed, so the cleared post can still be published.
		unelect();
		if (post != null) {
			try {
				post.close();
			} catch (SubjectPostClosedException e) {
				FFDCFilter.processException(e, "com.ibm.maestro.agent.election.Election", "128", this);
			}
			post = null;
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setElectionListener(ElectionListener el) {
		listener = el;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public final void updated(SubjectSubscription ss, SubjectValue[] svs) {
		// A fresh board update replaces any pending repost.
		cancelUpdate();
		HashSet<String> newElected = new HashSet(quorumSize);
		JSONObject roleInfos = new JSONObject();
		for (SubjectValue sv : svs) {
			ByteArrayInputStream is = new ByteArrayInputStream(sv.getValues());
			try {
				JSONObject roleInfo = (JSONObject)JSON.parse(is);
				// Later posts overwrite earlier ones for the same role name in the merged map
				// passed to postElection.
				roleInfos.putAll(roleInfo);
				for (Map.Entry<String,String> entry : (Set<Map.Entry<String,String>>)roleInfo.entrySet()) {
					// A name counts as elected only if some post marks it ELECTED; a name marked
					// ELECTED in two posts is kept once and logged as a duplicate.
					if (ELECTED.equals(entry.getValue())) {
						if (!newElected.add(entry.getKey())) {
							logger.logp(Level.WARNING, CLASSNAME, "updated", "DUPLICATE_ROLE_FOR_A_ELECTION", new Object[]{entry.getKey(), electionName});
						}
					}
				}
			} catch (IOException e) {
				FFDCFilter.processException(e, "com.ibm.maestro.agent.election.Election", "164", this, new Object []{ss, svs});
				logger.logp(Level.SEVERE, CLASSNAME, "updated", "ERROR_PARSING_DATA_FROM", sv.getServerName());
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASSNAME, "updated", "Old election: {0}", electedRoles);
		}
		logger.logp(Level.INFO, CLASSNAME, "updated", "CURRENTLY_ELECTED_FOR_ELECTION", new Object[]{electionName, newElected});

		// Compares the old and new sets for this node's name, so elected and unelected fire only
		// on a change, not on every update.
		boolean wasElected = isElected(electedRoles);
		boolean isElected = isElected(newElected);
		electedRoles = newElected;
		if (isElected) {
			if (!wasElected) {
				elected();
			}
		} else {
			if (wasElected) {
				unelected();
			}	
			// A node that is not elected retries its claim on every update, even if it never held
			// a seat.
			electMyself();		
		}
		postElection(isElected, roleInfos);
	}

	/**
	 * Hook run after each update; does nothing here.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void postElection(boolean isElected, JSONObject roleInfos) {
	}

	/**
	 * Claims a seat in the shared resource through a read-modify-write updater, then posts ELECTED
	 * if this node holds a seat. Example with quorumSize 2: the resource holds {a:{id:n1}} and no
	 * names are elected, so the sizes differ and n1 is described. If n1 is RUNNING, retry is set
	 * and a stays; b is added as {id:myId}, the resource is written, {b:ELECTED} is posted and a
	 * repost is scheduled.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void electMyself() {
		AgentImpl agent = AgentImpl.instance();
		RestClientx client = agent.getCommonService().getRestClient();
		final AtomicBoolean retry = new AtomicBoolean(false);
		final JSONObject roleInfo = new JSONObject();
		try {
			// When the resource does not exist yet, its meta document is posted after the write
			// below.
			boolean registerCollection = true;
			if (electionResource.getEntity(client) != null) {
				registerCollection = false;
			}

			electionResource.setEntity(client, new ContentUpdater() {
				private static final long serialVersionUID = -3512911028964210266L;

				@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
				@Override
				public JSONArtifact update(JSONArtifact entity) throws HttpException {
					// Clears the shared flags at entry so each run of the updater starts from a
					// clean state.
					retry.set(false);
					roleInfo.clear();
					JSONObject roles = (JSONObject)entity;
					if (roles == null) {
						roles = new JSONObject();
					}
					logger.logp(Level.FINE, CLASSNAME, "electMyself", "Current elected roles: {0}", roles);
					boolean dirty = false;
					// Stored roles match the board view only when the sizes match and every
					// elected name is a key; otherwise the stored owners are checked.
					boolean match = (electedRoles.size() == roles.size());
					if (match) {
						for (String roleName: electedRoles) {
							if (!roles.containsKey(roleName)) {
								match = false;
							}
						}
					} 
					if (!match) {
						// Maps each stored node id back to its role name, so described nodes can
						// be removed by name.
						HashMap<String, String> idMap = new HashMap(roles.size());
						JSONArray nodes = new JSONArray();
						for (Map.Entry<String, JSONObject> role : (Set<Map.Entry<String, JSONObject>>)roles.entrySet()) {
							String name = role.getKey();
							String id = role.getValue().get("id").toString();
							idMap.put(id, name);
							nodes.add(id);
						}

						if (!nodes.isEmpty()) {
							Deployment deployment = agent.getDeploymentDocument();
							String deploymentService = deployment.getDeploymentService();

							URI describe = UriBuilder.fromPath(deploymentService).segment("describenodes").build();
							// nodes is replaced by the service response, one object per node with
							// id and status.
							nodes = client.resource(describe).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).invoke("GET", JSONArray.class, nodes);
							Object[] nodesArray = nodes.toArray();
							for (int i = 0; i < nodesArray.length; i++) {
								JSONObject next = (JSONObject)nodesArray[i];
								Instance.State state = Instance.State.valueOf((String)next.get("status"));
								// An owner still launching, transferring, registering, starting or
								// running keeps its seat and causes a retry; any other status
								// frees the seat.
								if (Instance.State.LAUNCHING.equals(state) || Instance.State.TRANSFERRING.equals(state) || Instance.State.REGISTERING.equals(state) || Instance.State.STARTING.equals(state) || Instance.State.RUNNING.equals(state)) {
									retry.set(true);
								} else {
									roles.remove(idMap.get(next.get("id")));
									dirty = true;
								}
							}
							
						}
						// Logs the described owners, keyed by role name, with their states.
						if (!nodes.isEmpty()) {
							Object[] nodesArray = nodes.toArray();
							HashMap<String,Instance> roleState = new HashMap(idMap.size());
							for (int i = 0; i < nodesArray.length; i++) {
								Instance n = new Instance();
								n.setInstanceId((String)((JSONObject)nodesArray[i]).get("id"));
								n.setState(Instance.State.valueOf((String)((JSONObject)nodesArray[i]).get("status")));
								roleState.put(idMap.get(n.getInstanceId()), n);
							}
							logger.logp(Level.INFO, CLASSNAME, "electMyself", "MISSING_ROLE_FOR_ELECTION_ROLES", new Object[]{electionName, roleState});
						}
					}
					JSONObject nodeInfo = agent.getNodeInfo();
					Object myName = rosterEntry.getData(key);
					Object myId = nodeInfo.get("id");
					// A node already listed keeps its seat, and roleInfo is filled so the ELECTED
					// post follows.
					if (roles.get(myName) != null) {
						logger.logp(Level.INFO, CLASSNAME, "electMyself", "ALREADY_ELECTED_FOR", electionName);
						roleInfo.put("id", myId);
					} else {
						// A new seat is added only below quorumSize; otherwise roleInfo stays
						// empty and this node does not post ELECTED.
						if (roles.size() < quorumSize) {
							roleInfo.put("id", myId);
							roles.put(myName, roleInfo);
							dirty = true;
						}
					}
					// Returns null rather than the map when nothing was changed.
					if (!dirty) {
						roles = null;
					}
					return roles;
				}
			});
			if (registerCollection) {
				Resource resource = client.resource(electionResource.getUri()+"?meta");
				JSONObject collectionMeta = new JSONObject();
				collectionMeta.put("Collection", ".");
				resource.contentType(MediaType.APPLICATION_JSON).post(collectionMeta);
			}
		} catch (HttpException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.agent.election.Election", "324", this);
			// A failed request drops any claim and retries later.
			retry.set(true);
			roleInfo.clear();
		} finally {
			client.close();
		}

		// roleInfo is non-empty only when the updater found or added this node's seat.
		if (roleInfo.size() > 0) {
			JSONObject newPost = new JSONObject();
			newPost.put(rosterEntry.getData(key), ELECTED);
			postElectionInfo(newPost);
		}
		// Retry is set by an HTTP failure or by an owner still in a live state.
		if (retry.get()) {
			scheduleUpdate();
		}
	}

	/**
	 * Schedules at most one pending repost; a second call while one is pending does nothing.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private synchronized void scheduleUpdate() {
		if (scheduledUpdate == null) {
			scheduledUpdate = AgentImpl.instance().getSchduledExecutorService().schedule(repostElectionInfo, 30, TimeUnit.SECONDS);
			logger.logp(Level.INFO, CLASSNAME, "scheduleUpdate", "SCHEDULED_AN_ELECTION_UPDATE", new Object[]{electionName, scheduledUpdate.getDelay(TimeUnit.SECONDS)});
		}
	}

	/**
	 * Cancels without interrupting a run already in progress, which then finds the field null.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private synchronized void cancelUpdate() {
		if (scheduledUpdate != null) {
			scheduledUpdate.cancel(false);
			scheduledUpdate = null;
		}
	}

	/**
	 * Publishes newPostInfo, or the last post when given null; posting is skipped once the post is
	 * closed, and any failure is rethrown as a RuntimeException.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	
	protected void postElectionInfo(JSONObject newPostInfo) { 
		ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
		try {
			if (newPostInfo != null) {
				postInfo = newPostInfo;
			}
			postInfo.serialize(baos);
			if (post != null) {
				post.updatePost(baos.toByteArray());
			}
		} catch (Exception e) {
			FFDCFilter.processException(e, "com.ibm.maestro.agent.election.Election", "371", this, new Object[]{newPostInfo});
			throw new RuntimeException(e);
		}
	}

	/**
	 * Called by elected when this node joins the elected set.
	 */
	protected abstract void roleElected();

	/**
	 * Called by unelected when this node leaves the elected set.
	 */
	protected abstract void roleUnelected();

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unelected() {
		logger.logp(Level.FINE, CLASSNAME, "unelected", "Unelected");
		roleUnelected();
		logger.logp(Level.INFO, CLASSNAME, "unelected", "UNSELECTED_FOR", electionName);
		if (listener != null) {
			listener.unelected(this);
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void elected() {
		logger.logp(Level.INFO, CLASSNAME, "elected", "ELECTED_FOR", electionName);
		roleElected();
		if (listener != null) {
			listener.elected(this);
		}
	}

	/**
	 * Removes this node's role name from the shared resource and posts an empty claim. If the
	 * request fails, it schedules a repost and returns without changing the post.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void unelect() {
		AgentImpl agent = AgentImpl.instance();
		RestClientx client = agent.getCommonService().getRestClient();
		final Object name = rosterEntry.getData(key);
		try {
			electionResource.setEntity(client, new ContentUpdater() {
				private static final long serialVersionUID = -2450639672296980170L;

				@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
				@Override
				public JSONArtifact update(JSONArtifact entity) throws HttpException {
					// A missing resource or a missing entry is logged and yields null rather than
					// the map.
					JSONObject roles = (JSONObject)entity;
					if (roles == null) {
						logger.logp(Level.SEVERE, CLASSNAME, "unelect", "MISSING_ELECTION_INFO_IN", electionResource.getUri());
					} else {
						Object e = roles.remove(name);
						if (e == null) {
							logger.logp(Level.SEVERE, CLASSNAME, "unelect", "MISSING_ELECTION_INFO_FOR_IN", new Object[]{name, electionResource.getUri()});
							roles = null;
						}
					}
					return roles;
				}

			});
		} catch (HttpException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.agent.election.Election", "430", this);
			scheduleUpdate();
			return;
		} finally {
			client.close();
		}
		// Reached only after the update request succeeded.
		JSONObject newPost = new JSONObject();
		newPost.put(rosterEntry.getData(key), "");
		postElectionInfo(newPost);
		logger.logp(Level.INFO, CLASSNAME, "unelect", "UNSELECTED_FOR", electionName);
	}

	/**
	 * True when this node's role name is in the given set.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected boolean isElected(Set<String> roles) {
		return roles.contains(rosterEntry.getData(key));
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean isElected() {
		return isElected(electedRoles);
	}

	/**
	 * True when the last board update marked any role name ELECTED.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean hasElected() {
		if (electedRoles.size() > 0) {
			return true;
		}
		return false;
	}
}
