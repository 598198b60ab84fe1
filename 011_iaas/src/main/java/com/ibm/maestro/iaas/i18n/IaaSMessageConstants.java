/*
 * Lists the trace group, the resource bundle name and the message keys for the IaaS component.
 * Every member is a static string constant whose value is the same as its identifier. Callers pass
 * these keys to code that looks up localized text in the iaasmessages bundle, so each value must
 * match a key in that bundle exactly. Nothing in this class reads the constants; it only gives
 * them shared names so that callers do not repeat string literals.
 */
package com.ibm.maestro.iaas.i18n;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class IaaSMessageConstants {

    // resource bundle for trace messages
    public final static String TR_GROUP = "IAAS";
    /**
     * Same base name as the bundle used by IaaSExMessages, so trace messages and exception
     * messages take their text from one properties file.
     */
    public final static String TR_RESOURCE_BUNDLE = "com.ibm.maestro.iaas.i18n.iaasmessages";


    /**
     * Keys for informational messages. Each is a separate bundle entry, and any placeholders in
     * the text are filled from the arguments the caller supplies when it formats the message.
     */
    public static final String ADDED_NEW_NODE = "ADDED_NEW_NODE";
    public static final String ADDRESS_ATTACHED = "ADDRESS_ATTACHED";
    public static final String ADDRESS_AVAILABLE = "ADDRESS_AVAILABLE";
    public static final String ADDRESS_CREATED = "ADDRESS_CREATED";
    public static final String ADDRESS_DELETED = "ADDRESS_DELETED";
    public static final String ADDRESS_IS = "ADDRESS_IS";
    public static final String ALL_RESOURCES_NOT_AVAILABLE = "ALL_RESOURCES_NOT_AVAILABLE";
    public static final String ALREADY_MARKED_FOR_DELETION = "ALREADY_MARKED_FOR_DELETION";
    public static final String CREATED = "CREATED";
    public static final String DELETED_NODE = "DELETED_NODE";
    public static final String MARKED_FOR_REMOVAL = "MARKED_FOR_REMOVAL";
    public static final String NEW_NODES_WILL_BE_STARTED = "NEW_NODES_WILL_BE_STARTED";
    public static final String NODE_LAUNCHING = "NODE_LAUNCHING";
    public static final String NODES_WILL_BE_REMOVED = "NODES_WILL_BE_REMOVED";
    public static final String RESTARTING_TERMINATED_NODE = "RESTARTING_TERMINATED_NODE";
    public static final String SENDING_STOP_COMMAND = "SENDING_STOP_COMMAND";
    public static final String STOP_RESPONSE = "STOP_RESPONSE";
    public static final String TIMEOUT_RESOURCE_DEPLOYMENT = "TIMEOUT_RESOURCE_DEPLOYMENT";
    public static final String VOLUME_AVAILABLE = "VOLUME_AVAILABLE";
    public static final String VOLUME_CREATED = "VOLUME_CREATED";
    public static final String VOLUME_DELETED = "VOLUME_DELETED";
    public static final String VOLUME_IS = "VOLUME_IS";
    public static final String VOLUME_MOUNTED = "VOLUME_MOUNTED";
    public static final String WAITING_FOR_ADDRESS = "WAITING_FOR_ADDRESS";
    public static final String WAITING_FOR_VOLUMES = "WAITING_FOR_VOLUMES";
    
    /**
     * A further block of keys that follows the same rule: the value is the lookup key, so it must
     * not change unless the bundle changes too.
     */
    public static final String REBOOT_ATTEMPT = "REBOOT_ATTEMPT";
    public static final String LAUNCHING_REPLACEMENT_NODE = "LAUNCHING_REPLACEMENT_NODE";
    public static final String CANNOT_LAUNCH_REPLACEMENT = "CANNOT_LAUNCH_REPLACEMENT";
    public static final String CREATE_SERVICE = "CREATE_SERVICE";
    public static final String SERVICE_DELETED = "SERVICE_DELETED";
    public static final String INVOKING_DELETE_SERVICE = "INVOKING_DELETE_SERVICE";
    public static final String CANNOT_FIND_POST_PROVISIONER = "CANNOT_FIND_POST_PROVISIONER";
    public static final String REGISTRY_PROVIDER_NOT_FOUND = "REGISTRY_PROVIDER_NOT_FOUND";
    public static final String ADD_RIGHTS_ON_RESOURCE = "ADD_RIGHTS_ON_RESOURCE";
    public static final String SUCCESSFUL_REGISTRY_SET = "SUCCESSFUL_REGISTRY_SET";
    public static final String SUCCESSFUL_REGISTRY_DELETE = "SUCCESSFUL_REGISTRY_DELETE";
    
    /**
     * A pair of keys that each need their own bundle entry.
     */
    public static final String UNBOUND_REGISTRY_PROVIDER = "UNBOUND_REGISTRY_PROVIDER";
    public static final String BOUND_REGISTRY_PROVIDER = "BOUND_REGISTRY_PROVIDER";

    public static final String RESOURCES_URL_ADD_RIGHTS = "RESOURCES_URL_ADD_RIGHTS";
    public static final String UNSUPPORTED_CLIENT_VERSION = "UNSUPPORTED_CLIENT_VERSION";
    
    /**
     * Keys used as lookup strings like the others; the constant only supplies the name, and any
     * severity comes from whatever code formats the message.
     */
    public static final String NODE_NOT_FOUND = "NODE_NOT_FOUND";
    public static final String SERVICE_REF_NOT_FOUND = "SERVICE_REF_NOT_FOUND";
    public static final String DELETE_SERVICE = "DELETE_SERVICE";
    public static final String DELETE_ERROR = "DELETE_ERROR";
    public static final String DEPLOYMENT_ERROR = "DEPLOYMENT_ERROR";

    /**
     * The strings are matched exactly when the bundle is read, so they must not be reformatted or
     * corrected here unless the bundle entry changes the same way.
     */
    public static final String ERROR_DESTROYING_INSTANCES_FOR_DD = "ERROR_DESTROYING_INSTANCES_FOR_DD";
    public static final String ERROR_UPDATING = "ERROR_UPDATING";
    public static final String EXCEEDED_NUMBER_OF_INSTANCES = "EXCEEDED_NUMBER_OF_INSTANCES";
    public static final String FAILED_TO_CREATE_ADDRESS = "FAILED_TO_CREATE_ADDRESS";
    public static final String FAILED_TO_CREATE_INSTANCE = "FAILED_TO_CREATE_INSTANCE";
    public static final String FAILED_TO_CREATE_STORAGE = "FAILED_TO_CREATE_STORAGE";
    public static final String FAILED_TO_DESTROY_IP_ADDRESS = "FAILED_TO_DESTROY_IP_ADDRESS";
    public static final String FAILED_TO_DESTROY_VOLUME = "FAILED_TO_DESTROY_VOLUME";
    public static final String INVALID_MOUNT_POINT = "INVALID_MOUNT_POINT";
    public static final String INVALID_STATE = "INVALID_STATE";
    public static final String MISSING_DEPLOYMENT_DOCUMENT = "MISSING_DEPLOYMENT_DOCUMENT";
    public static final String NO_TEMPLATE_FOUND = "NO_TEMPLATE_FOUND";
    public static final String TOO_FEW_INSTANCES = "TOO_FEW_INSTANCES";
    public static final String UNABLE_TO_FIND_IMAGE = "UNABLE_TO_FIND_IMAGE";
    public static final String UNABLE_TO_FIND_IP_ADDRESS_TEMPLATE = "UNABLE_TO_FIND_IP_ADDRESS_TEMPLATE";
    public static final String UNABLE_TO_FIND_STORAGE_TEMPLATE = "UNABLE_TO_FIND_STORAGE_TEMPLATE";
    
    /**
     * More keys added to the same bundle; each new constant needs a matching properties entry
     * before it can resolve to text.
     */
    public static final String DEPLOYMENT_NOT_RUNNING = "DEPLOYMENT_NOT_RUNNING";
    public static final String START_FAILED = "START_FAILED";
    public static final String FAILED_TO_UPDATE_STATUS = "FAILED_TO_UPDATE_STATUS";

    /**
     * Two separate keys, one for each suffix, each with its own bundle entry.
     */
    public static final String DEPLOYMENT_NOT_UPDATED_NEW = "DEPLOYMENT_NOT_UPDATED_NEW";
    public static final String DEPLOYMENT_NOT_UPDATED_DELETE = "DEPLOYMENT_NOT_UPDATED_DELETE";
    
    public static final String BAD_IP_ADDRESS = "BAD_IP_ADDRESS";
    public static final String FAILED_CONTACTING_INSTANCE = "FAILED_CONTACTING_INSTANCE";
    
    /**
     * The value is checked character by character against the bundle key, so any edit needs the
     * same edit in the bundle.
     */
    public static final String INVALID_SCALING_PARAMTERS = "INVALID_SCALING_PARAMTERS";

    /**
     * Keys for missing or too few address ids and volume ids; each is an independent entry.
     */
    public static final String MISSING_ADDRESS_IDS = "MISSING_ADDRESS_IDS";
    public static final String NOT_ENOUGH_ADDRESS_IDS = "NOT_ENOUGH_ADDRESS_IDS";
    public static final String MISSING_VOLUME_IDS = "MISSING_VOLUME_IDS";
    public static final String NOT_ENOUGH_VOLUME_IDS = "NOT_ENOUGH_VOLUME_IDS";

    /**
     * Several keys in this block differ from earlier ones only by the _EXC suffix, such as
     * UNABLE_TO_FIND_IMAGE and UNABLE_TO_FIND_IMAGE_EXC. They are distinct strings, so each needs
     * its own bundle entry, and a caller must choose the one whose text it wants.
     */
    public static final String CREATE_SERVICE_EXC = "CREATE_SERVICE_EXC";
    public static final String DEPLOYMENT_NOT_RUNNING_EXC = "DEPLOYMENT_NOT_RUNNING_EXC";
    public static final String UNABLE_TO_FIND_IMAGE_EXC = "UNABLE_TO_FIND_IMAGE_EXC";
    public static final String UNABLE_TO_FIND_ADDRESS_TEMPLATE_EXC = "UNABLE_TO_FIND_ADDRESS_TEMPLATE_EXC";
    public static final String UNABLE_TO_FIND_STORAGE_TEMPLATE_EXC = "UNABLE_TO_FIND_STORAGE_TEMPLATE_EXC";

    /**
     * Mixed keys with and without the _EXC suffix; the suffix is part of the lookup string itself.
     */
    public static final String MISSING_MOUNT_POINT = "MISSING_MOUNT_POINT";
    public static final String FAILED_TO_CREATE_ADDRESS_EXC = "FAILED_TO_CREATE_ADDRESS_EXC";
    public static final String FAILED_TO_CREATE_STORAGE_EXC = "FAILED_TO_CREATE_STORAGE_EXC";
    public static final String MISSING_SERVICE_TEMPLATE = "MISSING_SERVICE_TEMPLATE";
    public static final String CANNOT_FIND_SERVICE_PROVISIONER = "CANNOT_FIND_SERVICE_PROVISIONER";
    public static final String MISSING_DEPLOYMENT_DOCUMENT_EXC = "MISSING_DEPLOYMENT_DOCUMENT_EXC";

    /**
     * Last block of keys; new constants added after it follow the same rule that the value equals
     * the bundle key.
     */
    public static final String DEPLOYMENT_IS_TERMINATED = "DEPLOYMENT_IS_TERMINATED";
    public static final String EXCEEDED_DESTROY_TIMEOUT = "EXCEEDED_DESTROY_TIMEOUT";
    public static final String EXCEEDING_MAX_EXCEPTIONS_EXC = "EXCEEDING_MAX_EXCEPTIONS_EXC";
    public static final String TOO_FEW_INSTANCES_EXC = "TOO_FEW_INSTANCES_EXC";
    
    static final long serialVersionUID = -55575869190887936L;

    /**
     * Every member is static, so an instance carries no state and callers use the constants
     * through the class name.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public IaaSMessageConstants() {
        // empty
    }
}
