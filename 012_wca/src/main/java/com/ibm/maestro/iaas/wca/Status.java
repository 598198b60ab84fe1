package com.ibm.maestro.iaas.wca;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

/**
 * Holds status codes as string constants, each "RM" followed by five digits. No two constants
 * share a value, and any new code must keep it that way, or a caller comparing values could not
 * tell the two statuses apart. The declarations are not in numeric order: ARCHIVED (RM01058)
 * follows SNAPSHOT (RM01020), and WARNING (RM01059) follows CAPTURE_STARTED (RM01060). No constant
 * uses RM01021 or RM01063 through RM01068. Each field is a static final String set from a literal,
 * so Java copies its value into every class that reads it when that class is compiled. Changing a
 * value therefore reaches a caller only after the caller is recompiled; until then the caller
 * keeps using the old string. Renaming a field, by contrast, shows up as a compile error in its
 * callers.
 */
public class Status
{

    /** RM01000: Agent is being contacted. */
    public final static String INITIALIZING = "RM01000";

    /** RM01001: Created database entity, nothing else done. */
    public final static String DEFINED = "RM01001";

    /** RM01002: Agent is processing assets, but not transfering. */
    public final static String PROCESSING = "RM01002";

    /** RM01003: Agent is transfering assets. */
    public final static String TRANSFERING = "RM01003";

    /** RM01004: All heartbeat interval update files are available in file store. */
    public final static String TRANSFERED = "RM01004";

    /** RM01005: Agent is starting services. */
    public final static String STARTING = "RM01005";

    /** RM01006: Agent has started services. */
    public final static String STARTED = "RM01006";

    /** RM01007: Agent is paused, suspended from running. */
    public final static String PAUSED = "RM01007";

    /** RM01008: Agent services are quiescing. */
    public final static String QUIESCING = "RM01008";

    /** RM01009: Agent services have quiesced. */
    public final static String QUIESCED = "RM01009";

    /** RM01010: Agent services are stopping. */
    public final static String STOPPING = "RM01010";

    /** RM01011: Agent services have stopped. */
    public final static String STOPPED = "RM01011";

    /** RM01012: Agent processing completed. */
    public final static String COMPLETED = "RM01012";

    /** RM01013: Agent processing failed. */
    public final static String FAILED = "RM01013";

    /** RM01014: Agent asset transfer failed. */
    public final static String TRANSFER_FAILED = "RM01014";

    /** RM01015: Agent processing timed out. */
    public final static String TIMEOUT_FAILED = "RM01015";

    /** RM01016: Active for observation / monitoring. */
    public final static String ACTIVE = "RM01016";

    /** RM01017: Inactive for observation / monitoring. */
    public final static String INACTIVE = "RM01017";

    /** RM01018: Resources are being packaged. */
    public final static String PACKAGING = "RM01018";

    /** RM01019: Resources are being unpackaged. */
    public final static String UNPACKAGING = "RM01019";

    /**
     * RM01020: Snapshot status
     */
    public final static String SNAPSHOT = "RM01020";

    /** RM01058: Snapshot archived. */
    public final static String ARCHIVED = "RM01058";

    /** RM01022: Operation completed. */
    public final static String REGISTERED = "RM01022";

    /** RM01023: Operation completed. */
    public final static String UNREGISTERED = "RM01023";

    /** RM01024: Asyc delete service running on a resource object */
    public final static String DELETING = "RM01024";

    /** RM01025: Agent is in maintenance mode. */
    public final static String MAINTENANCE = "RM01025";

    /** RM01026: Resources are being exported. */
    public final static String EXPORTING = "RM01026";

    /** RM01027: Draft pattern. */
    public final static String DRAFT = "RM01027";

    /** RM01028: Published pattern. */
    public final static String PUBLISHED = "RM01028";

    /** RM01029: Agent is capturing an imageset. */
    public final static String CAPTURING = "RM01029";

    /** RM01030: Agent capture of an imageset has completed. */
    public final static String CAPTURED = "RM01030";

    /** RM01031: Agent is pausing services. */
    public final static String PAUSING = "RM01031";

    /** RM01032: Agent is resuming services. */
    public final static String RESUMING = "RM01032";

    /** RM01033: Agent is resetting to initial deployment image. */
    public final static String RESETTING = "RM01033";

    /** RM01034: Agent has reset to initial deployment image. */
    public final static String RESET = "RM01034";

    /** RM01035: Agent has received a request and is in a queue for processing. */
    public final static String QUEUEING = "RM01035";

    /** RM01036: Agent request has been queued for processing. */
    public final static String QUEUED = "RM01036";

    /** RM01037: Deployment is in progress. */
    public final static String DEPLOYING = "RM01037";

    /** RM01038: Deployment has completed. */
    public final static String DEPLOYED = "RM01038";

    /** RM01039: Service action in progress. */
    public final static String SERVICING = "RM01039";

    /** RM01040: Service action completed. */
    public final static String SERVICED = "RM01040";

    /** RM01041: Agent transfer completed. */
    public final static String TRANSFERED_SERVICE = "RM01041";

    /** RM01042: Agent transfering assets. */
    public final static String TRANSFERING_SERVICE = "RM01042";

    /** RM01043: Agent apply completed. */
    public final static String APPLIED_SERVICE = "RM01043";

    /** RM01044: Agent applying assets. */
    public final static String APPLYING_SERVICE = "RM01044";

    /** RM01045: Agent transfer and apply of assets in progress. */
    public final static String TRANSFER_APPLY_SERVICE = "RM01045";

    /** RM01046: Agent rollback of assets completed. */
    public final static String ROLLEDBACK_SERVICE = "RM01046";

    /** RM01047: Agent rolling back assets */
    public final static String ROLLINGBACK_SERVICE = "RM01047";

    /** RM01048: Agent commit of assets completed */
    public final static String COMMIT_SERVICE = "RM01048";

    /** RM01049: Agent commiting assets in progress. */
    public final static String COMMITTING_SERVICE = "RM01049";

    /** RM01050: Commited */
    public final static String COMMITTED = "RM01050";

    /** RM01051: Dormant */
    public final static String DORMANT = "RM01051";

    /** RM01052: Executing Scripts */
    public final static String EXECUTING_SCRIPTS = "RM01052";

    /** RM01053: Transfering and Applying */
    public final static String TRANSFERING_APPLYING_SERVICE = "RM01053";

    /** RM01054: Snapshot restore. */
    public final static String SNAPSHOT_RESTORE = "RM01054";

    /** RM01055: Snapshot delete. */
    public final static String SNAPSHOT_DELETE = "RM01055";

    /** RM01056: Service failed. */
    public final static String SERVICE_FAILED = "RM01056";

    /** RM01057: License not accepted. */
    public final static String LICENSE_NOT_ACCEPTED = "RM01057";

    /** RM01060: Capture started. */
    public final static String CAPTURE_STARTED = "RM01060";

    /** RM01059: Warning. */
    public final static String WARNING = "RM01059";

    /** RM01061: Logged in. */
    public final static String LOGGED_IN = "RM01061";

    /** RM01062: Logged out. */
    public final static String LOGGED_OUT = "RM01062";

    /** RM01069: Delete succeeded. */
    public final static String DELETED = "RM01069";

    /**
     * RM01070: Partially Started.
     * If a number of nodes are injected, some/all of which may have failed to start
     */
    public final static String PARTIAL_START = "RM01070";

    /**
     * RM01071: Detached.
     * Used when 'inserting' a node (VS or VM) into a deployment.
     * If a deployment has a further VM 'attached' after it is deployed, then it is in the
     * detached state. Once it gets start()ed then it is started.
     **/
    public final static String DETACHED = "RM01071";

    /**
     * RM01072: Created.
     **/
    public final static String CREATED = "RM01072";

    static final long serialVersionUID = -8003901276936783313L;

    /**
     * Every member is static, so an instance holds no state and no member needs one.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Status()
    {

    }

}
