/*
 * Holds string constants for the agent: a trace group name, a resource bundle base name, and a
 * long run of message keys whose text is the same as the field name. The class has no behaviour
 * beyond a no-argument constructor, and every field is public static final, so callers read the
 * keys directly without creating an instance. Each key is a compile-time constant initialised from
 * a literal, so Java copies its value into each class that reads it. Changing a literal therefore
 * takes effect in a caller only after that caller is recompiled as well.
 */
package com.ibm.maestro.agent.i18n;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class AgentMessageConstants {
	/**
	 * Value "Agent". It is kept separate from the bundle name on the next line, so the group and
	 * the bundle can be changed independently.
	 */
	public static final String TR_GROUP						= "Agent"; //$NON-NLS-1$
	/**
	 * Dotted base-name form. If this is passed to ResourceBundle.getBundle, it resolves to
	 * properties resources under com/ibm/maestro/agent/i18n, with locale suffixes tried in turn.
	 */
	public static final String TR_RESOURCE_BUNDLE			= "com.ibm.maestro.agent.i18n.agentmessages"; //$NON-NLS-1$
	
	// messages.
	public static final String UNMOUNT_NOT_SUPPORTED = "UNMOUNT_NOT_SUPPORTED";
	/**
	 * From here on, each key's text is exactly its field name, and the text, not the identifier,
	 * is what a bundle entry must match character for character. Renaming a field alone leaves
	 * lookups unaffected, but editing a literal detaches it from its message. The keys follow no
	 * alphabetical or topical order, so search for a name before adding one, because two fields
	 * with the same text would silently share one message.
	 */
	public static final String COULD_NOT_DELETE_EXISTING_FILE = "COULD_NOT_DELETE_EXISTING_FILE"; //$NON-NLS-1$
	/**
	 * Differs by a single letter from CAN_NOT_TERMINATE_NOT_MASTER further down. They are two
	 * separate keys and must not be swapped.
	 */
	public static final String CAN_NOT_TERMINATE_NO_MASTER = "CAN_NOT_TERMINATE_NO_MASTER"; //$NON-NLS-1$
	public static final String FOUND_ACTIVENODE_TIMEOUT = "FOUND_ACTIVENODE_TIMEOUT"; //$NON-NLS-1$
	public static final String MERGE_TOPOLOGY_FROM_AND = "MERGE_TOPOLOGY_FROM_AND"; //$NON-NLS-1$
	public static final String PARAMS_DOC_INFO = "PARAMS_DOC_INFO"; //$NON-NLS-1$
	public static final String IP_SIZE_INFO = "IP_SIZE_INFO"; //$NON-NLS-1$
	public static final String INVOKING_SCRIPT = "INVOKING_SCRIPT"; //$NON-NLS-1$
	public static final String FALIED_ATTACH_VOLUME_FOR = "FALIED_ATTACH_VOLUME_FOR"; //$NON-NLS-1$
	public static final String MARKED_TERMINATED = "MARKED_TERMINATED"; //$NON-NLS-1$
	public static final String ATTACHING_VOLUME_AT = "ATTACHING_VOLUME_AT"; //$NON-NLS-1$
	public static final String ACTION_INFO = "ACTION_INFO"; //$NON-NLS-1$
	public static final String NOT_TERMINATING_IS_NOT_TERMINATED = "NOT_TERMINATING_IS_NOT_TERMINATED"; //$NON-NLS-1$
	public static final String EXTRACTED_FILES = "EXTRACTED_FILES"; //$NON-NLS-1$
	public static final String PARAM_NAME = "PARAM_NAME"; //$NON-NLS-1$
	public static final String UNSELECTED_FOR = "UNSELECTED_FOR"; //$NON-NLS-1$
	public static final String DESTROY_ALL_RESOURCES = "DESTROY_ALL_RESOURCES"; //$NON-NLS-1$
	public static final String CAN_NOT_FIND_LOG_FILE = "CAN_NOT_FIND_LOG_FILE"; //$NON-NLS-1$
	public static final String FAILED_DETACH_ADDRSS_FOR = "FAILED_DETACH_ADDRSS_FOR"; //$NON-NLS-1$
	public static final String FOUND_SCRIPTDIR = "FOUND_SCRIPTDIR"; //$NON-NLS-1$
	public static final String NOT_ALL_DESTROYED = "NOT_ALL_DESTROYED"; //$NON-NLS-1$
	/**
	 * A different key from NOT_CHANGING_DESIRED_STATE_FROM_TO_FOR further down. The two are not
	 * interchangeable, even though their text overlaps.
	 */
	public static final String NOT_CHANGING_DESIRED_STATE_TO = "NOT_CHANGING_DESIRED_STATE_TO"; //$NON-NLS-1$
	public static final String ENTER_ACTION_EXECUTION_MONITOR_THREAD = "ENTER_ACTION_EXECUTION_MONITOR_THREAD"; //$NON-NLS-1$
	/**
	 * ELECTED_FOR, CURRENTLY_ELECTED_FOR_ELECTION and ALREADY_ELECTED_FOR are three distinct keys,
	 * each with its own bundle entry.
	 */
	public static final String ELECTED_FOR = "ELECTED_FOR"; //$NON-NLS-1$
	public static final String CURRENTLY_ELECTED_FOR_ELECTION = "CURRENTLY_ELECTED_FOR_ELECTION"; //$NON-NLS-1$
	public static final String UNMOUNTING_VOLUME_AT = "UNMOUNTING_VOLUME_AT"; //$NON-NLS-1$
	public static final String DEFER_TERMINATION_WRONG_NODE = "DEFER_TERMINATION_WRONG_NODE"; //$NON-NLS-1$
	public static final String FOUND_TEMPDIR = "FOUND_TEMPDIR"; //$NON-NLS-1$
	/**
	 * SEND_STOP_COMMAND_STATUS_RESPONSE further down is a separate key, not a variant formed from
	 * this one at run time.
	 */
	public static final String SEND_STOP_COMMAND = "SEND_STOP_COMMAND"; //$NON-NLS-1$
	public static final String FOUND_DEPLOYMENTURL = "FOUND_DEPLOYMENTURL"; //$NON-NLS-1$
	public static final String UPDATE_INSTANCE_CONFIG_IN = "UPDATE_INSTANCE_CONFIG_IN"; //$NON-NLS-1$
	public static final String GET_TWEAK_SUBJECT = "GET_TWEAK_SUBJECT"; //$NON-NLS-1$
	public static final String PART_INSTALLATION_COMPLETE = "PART_INSTALLATION_COMPLETE"; //$NON-NLS-1$
	/**
	 * RECEIVE_LEADER_AGENT_QUERY_REQ, RECEIVE_LEADER_AGENT_SCHEDULE_REQ and
	 * RECEIVE_LEADER_AGENT_AGGREGATION_REQ share a prefix but are looked up independently. Adding
	 * a sibling means adding both a field and its bundle entry.
	 */
	public static final String RECEIVE_LEADER_AGENT_QUERY_REQ = "RECEIVE_LEADER_AGENT_QUERY_REQ"; //$NON-NLS-1$
	public static final String GET_BULLETIN_BOARD = "GET_BULLETIN_BOARD"; //$NON-NLS-1$
	public static final String DESIRED_STATE_SET_FOR = "DESIRED_STATE_SET_FOR"; //$NON-NLS-1$
	public static final String UPDATE_NODE_STATUS = "UPDATE_NODE_STATUS"; //$NON-NLS-1$
	public static final String RETRY_IN_SECONDS = "RETRY_IN_SECONDS"; //$NON-NLS-1$
	public static final String LOCAL_ROLE_DEPEND = "LOCAL_ROLE_DEPEND"; //$NON-NLS-1$
	public static final String EXECUTE_TWEAK = "EXECUTE_TWEAK"; //$NON-NLS-1$
	public static final String QUEUEDOC_INFO = "QUEUEDOC_INFO"; //$NON-NLS-1$
	/**
	 * Not the same key as COULD_NOT_DELETE_EXISTING_FILE at the top of the list. Each one needs
	 * its own entry.
	 */
	public static final String COULD_NOT_DELETE_FILE = "COULD_NOT_DELETE_FILE"; //$NON-NLS-1$
	public static final String RECEIVE_LEADER_AGENT_SCHEDULE_REQ = "RECEIVE_LEADER_AGENT_SCHEDULE_REQ"; //$NON-NLS-1$
	public static final String REGULAR_AGENT_INFO = "REGULAR_AGENT_INFO"; //$NON-NLS-1$
	public static final String RECEIVE_LEADER_AGENT_AGGREGATION_REQ = "RECEIVE_LEADER_AGENT_AGGREGATION_REQ"; //$NON-NLS-1$
	public static final String NO_FILE_EXTRACTED_FROM = "NO_FILE_EXTRACTED_FROM"; //$NON-NLS-1$
	public static final String VOLUME_IS = "VOLUME_IS"; //$NON-NLS-1$
	public static final String ATTACHING_ADDRESS_NOT_SUPPORTED = "ATTACHING_ADDRESS_NOT_SUPPORTED"; //$NON-NLS-1$
	public static final String ACTION_DOCUMENT_MONITOR_THREAD_ALIVE = "ACTION_DOCUMENT_MONITOR_THREAD_ALIVE"; //$NON-NLS-1$
	public static final String RECEIVE_UI_QUERY_REQ = "RECEIVE_UI_QUERY_REQ"; //$NON-NLS-1$
	public static final String SKIPPING_NODE_INSTALLL = "SKIPPING_NODE_INSTALLL"; //$NON-NLS-1$
	public static final String PLUGIN_ALREADY_CHANGED = "PLUGIN_ALREADY_CHANGED"; //$NON-NLS-1$
	/**
	 * Longer sibling of NOT_CHANGING_DESIRED_STATE_TO. Since the keys are matched exactly, the
	 * bundle needs an entry under this full text.
	 */
	public static final String NOT_CHANGING_DESIRED_STATE_FROM_TO_FOR = "NOT_CHANGING_DESIRED_STATE_FROM_TO_FOR"; //$NON-NLS-1$
	public static final String NOTIFY_PLUGIN_INSTALLED = "NOTIFY_PLUGIN_INSTALLED"; //$NON-NLS-1$
	public static final String STATUS_SET_TO = "STATUS_SET_TO"; //$NON-NLS-1$
	public static final String UPDATING_STATUS_FOR_TO = "UPDATING_STATUS_FOR_TO"; //$NON-NLS-1$
	public static final String DETACHING_VOLUME_AT = "DETACHING_VOLUME_AT"; //$NON-NLS-1$
	public static final String ENTERED_STATE = "ENTERED_STATE"; //$NON-NLS-1$
	public static final String REGISTER_TWEAK_WATCHER = "REGISTER_TWEAK_WATCHER"; //$NON-NLS-1$
	public static final String DESTROY_ALL_NODES_EXCEPT_MYSELF = "DESTROY_ALL_NODES_EXCEPT_MYSELF"; //$NON-NLS-1$
	public static final String SCHEDULED_AN_ELECTION_UPDATE = "SCHEDULED_AN_ELECTION_UPDATE"; //$NON-NLS-1$
	public static final String PLUGIN_RUNNING = "PLUGIN_RUNNING"; //$NON-NLS-1$
	public static final String ENTER_ACTION_EXECUTION_THREAD = "ENTER_ACTION_EXECUTION_THREAD"; //$NON-NLS-1$
	public static final String TYPE_INFO = "TYPE_INFO"; //$NON-NLS-1$
	public static final String CREATE_TWEAK_SUBJECT = "CREATE_TWEAK_SUBJECT"; //$NON-NLS-1$
	public static final String KILLING_THYSELF = "KILLING_THYSELF"; //$NON-NLS-1$
	public static final String SETTING_DESIRED_STATE = "SETTING_DESIRED_STATE"; //$NON-NLS-1$
	public static final String INSTALLING_PART_FROM = "INSTALLING_PART_FROM"; //$NON-NLS-1$
	public static final String INVOKED_SCRIPT = "INVOKED_SCRIPT"; //$NON-NLS-1$
	public static final String ROLE_DEPENDS = "ROLE_DEPENDS"; //$NON-NLS-1$
	public static final String GETTING_TOPOLOGY_FROM = "GETTING_TOPOLOGY_FROM"; //$NON-NLS-1$
	public static final String SCRIPT_INFO = "SCRIPT_INFO"; //$NON-NLS-1$
	public static final String FOUND_AGENT_TOKEN = "FOUND_AGENT_TOKEN"; //$NON-NLS-1$
	public static final String JSON_INFO = "JSON_INFO"; //$NON-NLS-1$
	public static final String DEFER_TERMINATION_GT_ONE_NODE = "DEFER_TERMINATION_GT_ONE_NODE"; //$NON-NLS-1$
	public static final String ATTEMPTING_SKIP_ROLE_INSTALL = "ATTEMPTING_SKIP_ROLE_INSTALL"; //$NON-NLS-1$
	public static final String LOCAL_ROLES = "LOCAL_ROLES"; //$NON-NLS-1$
	public static final String IS_RESOURCES_DESTROYED = "IS_RESOURCES_DESTROYED"; //$NON-NLS-1$
	public static final String DEVICE_NOT_EXIST_YET = "DEVICE_NOT_EXIST_YET"; //$NON-NLS-1$
	public static final String NODE_SCRIPTS = "NODE_SCRIPTS"; //$NON-NLS-1$
	public static final String RESPONSE_BODY_INFO = "RESPONSE_BODY_INFO"; //$NON-NLS-1$
	public static final String COULD_NOT_CLEAN_DIR = "COULD_NOT_CLEAN_DIR"; //$NON-NLS-1$
	public static final String FAILED_DETACH_VOLUME_FOR = "FAILED_DETACH_VOLUME_FOR"; //$NON-NLS-1$
	public static final String DOWNLOADING_PART_FROM = "DOWNLOADING_PART_FROM"; //$NON-NLS-1$
	public static final String ALREADY_ELECTED_FOR = "ALREADY_ELECTED_FOR"; //$NON-NLS-1$
	/**
	 * BEFORE_ and AFTER_EXECUTION_SCRIPT_PARAMS, and BEFORE_ and AFTER_AGGREGATION_SCRIPT_PARAMS
	 * further down, are four independent keys. Adding one does not imply the others exist.
	 */
	public static final String BEFORE_EXECUTION_SCRIPT_PARAMS = "BEFORE_EXECUTION_SCRIPT_PARAMS"; //$NON-NLS-1$
	public static final String LEAVING_STATE1_STATE2 = "LEAVING_STATE1_STATE2"; //$NON-NLS-1$
	public static final String SEND_ACTION_QUERY = "SEND_ACTION_QUERY"; //$NON-NLS-1$
	public static final String IS_NODES_DESTROYED = "IS_NODES_DESTROYED"; //$NON-NLS-1$
	public static final String SEND_POST_TO_BBSON = "SEND_POST_TO_BBSON"; //$NON-NLS-1$
	public static final String MISSING_ROLE_FOR_ELECTION_ROLES = "MISSING_ROLE_FOR_ELECTION_ROLES"; //$NON-NLS-1$
	public static final String LEADER_AGENT_INFO = "LEADER_AGENT_INFO"; //$NON-NLS-1$
	public static final String SKIPPING_ROLE_INSTALL = "SKIPPING_ROLE_INSTALL"; //$NON-NLS-1$
	public static final String MASTER_STARTED_WITH_STATUS_STATE = "MASTER_STARTED_WITH_STATUS_STATE"; //$NON-NLS-1$
	public static final String PARAMS_INFO = "PARAMS_INFO"; //$NON-NLS-1$
	public static final String FILE_NOT_EXIST_FILE_PATH = "FILE_NOT_EXIST_FILE_PATH"; //$NON-NLS-1$
	public static final String VALUE_INFO = "VALUE_INFO"; //$NON-NLS-1$
	public static final String INSTALLED_ALL_PARTS = "INSTALLED_ALL_PARTS"; //$NON-NLS-1$
	public static final String MOUNTING_VOLUME_AT = "MOUNTING_VOLUME_AT"; //$NON-NLS-1$
	public static final String DETACHING_ADDRESS = "DETACHING_ADDRESS"; //$NON-NLS-1$
	public static final String TERMINATING_DEPLOYMENT = "TERMINATING_DEPLOYMENT"; //$NON-NLS-1$
	public static final String RECEIVE_UI_SUBMIT_REQ = "RECEIVE_UI_SUBMIT_REQ"; //$NON-NLS-1$
	/**
	 * One letter away from CAN_NOT_TERMINATE_NO_MASTER near the top, so take care which of the two
	 * a caller passes.
	 */
	public static final String CAN_NOT_TERMINATE_NOT_MASTER = "CAN_NOT_TERMINATE_NOT_MASTER"; //$NON-NLS-1$
	public static final String DETACHING_ADDRESS_NOT_SUPPORTED = "DETACHING_ADDRESS_NOT_SUPPORTED"; //$NON-NLS-1$
	public static final String RECEIVE_UI_CONTROL_CMD = "RECEIVE_UI_CONTROL_CMD"; //$NON-NLS-1$
	public static final String LOCAL_ROLE = "LOCAL_ROLE"; //$NON-NLS-1$
	public static final String DEPLOYMENT_STILL_RUNNING = "DEPLOYMENT_STILL_RUNNING"; //$NON-NLS-1$
	public static final String AFTER_EXECUTION_SCRIPT_PARAMS = "AFTER_EXECUTION_SCRIPT_PARAMS"; //$NON-NLS-1$
	public static final String RECEIVE_AGENT_REPORT_RESULT_REQ = "RECEIVE_AGENT_REPORT_RESULT_REQ"; //$NON-NLS-1$
	public static final String FALIED_UPDATE = "FALIED_UPDATE"; //$NON-NLS-1$
	public static final String ATTACHING_ADDRESS = "ATTACHING_ADDRESS"; //$NON-NLS-1$
	public static final String SEND_STOP_COMMAND_STATUS_RESPONSE = "SEND_STOP_COMMAND_STATUS_RESPONSE"; //$NON-NLS-1$
	public static final String DELTA_INFO = "DELTA_INFO"; //$NON-NLS-1$
	public static final String START_BBSON = "START_BBSON"; //$NON-NLS-1$
	public static final String SETTING_BOOTHELPERS_TO = "SETTING_BOOTHELPERS_TO"; //$NON-NLS-1$
	public static final String PLUGIN_CONFIGURING = "PLUGIN_CONFIGURING"; //$NON-NLS-1$
	public static final String SCRIPT_RETURNED_INVALID_ROLE_STATUS = "SCRIPT_RETURNED_INVALID_ROLE_STATUS"; //$NON-NLS-1$
	public static final String SVS_LENGTH_INFO = "SVS_LENGTH_INFO"; //$NON-NLS-1$
	public static final String AFTER_AGGREGATION_SCRIPT_PARAMS = "AFTER_AGGREGATION_SCRIPT_PARAMS"; //$NON-NLS-1$
	public static final String PYTHONWORKAREA = "PYTHONWORKAREA"; //$NON-NLS-1$
	public static final String BEFORE_AGGREGATION_SCRIPT_PARAMS = "BEFORE_AGGREGATION_SCRIPT_PARAMS"; //$NON-NLS-1$
	/**
	 * Same pattern as the rest: the literal equals the field name, and that exact literal is what
	 * a bundle entry must carry.
	 */
	public static final String LOCAL_DELTA_DOC = "LOCAL_DELTA_DOC";//$NON-NLS-1$
	public static final String PARAM_VALUE = "PARAM_VALUE"; //$NON-NLS-1$
	public static final String PLUGIN_RESTARTING = "PLUGIN_RESTARTING"; //$NON-NLS-1$
	public static final String CREATED_DIRECTORY = "CREATED_DIRECTORY"; //$NON-NLS-1$
	public static final String NOT_SETTING_BOOTHELPERS_TO = "NOT_SETTING_BOOTHELPERS_TO"; //$NON-NLS-1$
	public static final String DUPLICATE_ROLE_FOR_A_ELECTION = "DUPLICATE_ROLE_FOR_A_ELECTION"; //$NON-NLS-1$
	public static final String EXCEEDED_TIME_DESTROY = "EXCEEDED_TIME_DESTROY"; //$NON-NLS-1$
	public static final String FAILED_UNPACK_PART_COMMAND_RC = "FAILED_UNPACK_PART_COMMAND_RC"; //$NON-NLS-1$
	public static final String NODE_IS = "NODE_IS"; //$NON-NLS-1$
	public static final String UNKNOWN_NODE_WITH_ID_IN = "UNKNOWN_NODE_WITH_ID_IN"; //$NON-NLS-1$
	public static final String CAN_NOT_DELETE_NODE = "CAN_NOT_DELETE_NODE"; //$NON-NLS-1$
	public static final String ACTION_PY_FILE_NOT_FOUND = "ACTION_PY_FILE_NOT_FOUND"; //$NON-NLS-1$
	/**
	 * Singular form. CANNOT_FIND_INSTANCES_IN further down is a different key with its own entry.
	 */
	public static final String CANNOT_FIND_INSTANCE_IN = "CANNOT_FIND_INSTANCE_IN"; //$NON-NLS-1$
	public static final String ERROR_OCCURRED_UPDATING = "ERROR_OCCURRED_UPDATING"; //$NON-NLS-1$
	/**
	 * MISSING_ELECTION_INFO_FOR_IN further down is a separate, longer key, not an alias for this
	 * one.
	 */
	public static final String MISSING_ELECTION_INFO_IN = "MISSING_ELECTION_INFO_IN"; //$NON-NLS-1$
	public static final String MISSING_NODE_IN = "MISSING_NODE_IN"; //$NON-NLS-1$
	public static final String STATUS_CODE_UPDATING = "STATUS_CODE_UPDATING"; //$NON-NLS-1$
	public static final String NODE_NOT_TERMINATED = "NODE_NOT_TERMINATED"; //$NON-NLS-1$
	public static final String ERROR_DURING_INSTALLING_PARTS = "ERROR_DURING_INSTALLING_PARTS"; //$NON-NLS-1$
	public static final String UNHANDLED_EXCEPTION = "UNHANDLED_EXCEPTION"; //$NON-NLS-1$
	public static final String ROSTER_LISTENER_EXCEPTION = "ROSTER_LISTENER_EXCEPTION"; //$NON-NLS-1$
	public static final String ERROR_PARSING_DATA_FROM = "ERROR_PARSING_DATA_FROM"; //$NON-NLS-1$
	public static final String NOT_ALL_NODES_ARE_RUNNING = "NOT_ALL_NODES_ARE_RUNNING"; //$NON-NLS-1$
	public static final String UPDATE_DEPLOYMENT_DOCUMENT_FAILED = "UPDATE_DEPLOYMENT_DOCUMENT_FAILED"; //$NON-NLS-1$
	public static final String UNKNOWN_EXTENSION_FOR_PART = "UNKNOWN_EXTENSION_FOR_PART"; //$NON-NLS-1$
	public static final String MISSING_ELECTION_INFO_FOR_IN = "MISSING_ELECTION_INFO_FOR_IN"; //$NON-NLS-1$
	public static final String CALLABLE_FAILED = "CALLABLE_FAILED"; //$NON-NLS-1$
	public static final String DEPLOYMENT_NOT_TERMINATED = "DEPLOYMENT_NOT_TERMINATED"; //$NON-NLS-1$
	public static final String NODE_NOT_DESTROYED = "NODE_NOT_DESTROYED"; //$NON-NLS-1$
	public static final String CANNOT_FIND_INSTANCES_IN = "CANNOT_FIND_INSTANCES_IN"; //$NON-NLS-1$
	public static final String HTTP_ERROR = "HTTP_ERROR"; //$NON-NLS-1$
	public static final String GENERAL_ERROR = "GENERAL_ERROR"; //$NON-NLS-1$
	public static final String IAAS_ERROR = "IAAS_ERROR"; //$NON-NLS-1$
	public static final String ERROR_WHILE_RETRIEVING_IAAS_UPDATES = "ERROR_WHILE_RETRIEVING_IAAS_UPDATES"; //$NON-NLS-1$
	/**
	 * The last few keys are padded with tabs before the equals sign. That whitespace is outside
	 * the literal, so it does not affect the key text.
	 */
	public static final String FAILED_MOUNT	= "FAILED_MOUNT";	//$NON-NLS-1$
	public static final String STOP_DEPLOYMENT_FAILED	= "STOP_DEPLOYMENT_FAILED";	//$NON-NLS-1$
	public static final String CONFIG_MASTER_FAILED	= "CONFIG_MASTER_FAILED";	//$NON-NLS-1$
	public static final String FAILED_UNMOUNT	= "FAILED_UNMOUNT"; //$NON-NLS-1$
	public static final String FAILED_ATTACH_ADDRESS_TO	= "FAILED_ATTACH_ADDRESS_TO"; //$NON-NLS-1$

	static final long serialVersionUID = -2479921110696161355L;

	/**
	 * Instances hold no state, since every member is static, so constructing one is never required
	 * to read a key.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AgentMessageConstants() {
		// Explicitly calls Object's no-argument constructor. Removing it changes nothing, because
		// Java inserts the same call when it is absent.
		super();
	}

}
