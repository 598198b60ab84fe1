package com.ibm.maestro.deployment;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

/**
 * Volume representation
 *
 */
public class Volume {
    /** InstanceId in the deployment */
    private String instanceId;

    /** Volume object underlying representation */
    private JSONObject volume;

    /**
     * Volume status
     */
    public enum State {
        /**
         * The constant names are the exact strings stored under "status" and read back by valueOf.
         * Renaming one breaks volumes already stored.
         */
        CREATING,
        AVAILABLE,
        ATTACHING,
        ATTACHED,
        DETACHING,
        DELETING,
        DELETED,
        ERROR;
    }

    /**
     * Constants
     */
    public enum VolumeConstants {
        /**
         * These strings are the JSON keys used by get, put and remove, taken from toString.
         */
        ID("id"),
        MOUNT_POINT("mount-point"),
        REF("ref"),
        STATUS("status");

        private String name;

        VolumeConstants(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Constructor w/o args
     */
    public Volume() {
        // instanceId stays null for volumes built this way.
        volume = new JSONObject();
    }

    /**
     * Constructor
     *
     * @param volume volume json
     * @param instanceId instance id
     */
    protected Volume(JSONObject volume, String instanceId) {
        // The JSON is wrapped, not copied, so updates made through this object change the caller's
        // JSON.
        this.volume = volume;
        this.instanceId = instanceId;

    }

    /**
     * Set the volume-id into the volume
     *
     * @param id volume id
     * @return the previous volume-id or null when not set
     */
    public String setVolumeId(String id) {
        return (String)put(VolumeConstants.ID, id);
    }

    /**
     * Currently configured volume-id
     *
     * @return volume-id or null when not configured
     */
    public String getVolumeId() {
        return (String)get(VolumeConstants.ID);
    }

    /**
     * Get the current volume state
     *
     * @return Volume.State or null if not set
     */
    public Volume.State getState() {
        String status = (String)get(VolumeConstants.STATUS);
        // A status string that matches no State name makes valueOf throw IllegalArgumentException.
        return ((status == null || status.length() == 0) ? null : State.valueOf(status));
    }


    /**
     * Set the volume state
     *
     * @param state new state
     * @return previous state
     */
    public Volume.State setState(final Volume.State state) {
        // The state must not be null. The previous status goes through the same conversion as
        // getState.
        String status = (String)put(VolumeConstants.STATUS, state.name());
        return ((status == null || status.length() == 0) ? null : State.valueOf(status));
    }

    /**
     * @return instance id where the volume is configured
     */
    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Retrieve an attribute
     *
     * @param key attribute name
     * @return attribute value
     *
     */
    public Object get(VolumeConstants key) {
        return volume.get(key.toString());
    }

    /**
     * Update the volume with a new attribute value
     *
     * @param key attribute name to update
     * @param value attribute value to set
     * @return previous value or null
     */
    public Object put(VolumeConstants key, Object value) {
        return volume.put(key.toString(), value);
    }

    /**
     * Remove an attribute
     *
     * @param key attribute name to remove
     * @return old value or null
     */
    public Object remove(VolumeConstants key) {
        return volume.remove(key.toString());
    }

    /**
     * Retrieve the volume json
     *
     * @return json representation of the volume
     */
    public JSONObject getVolume() {
        // This is the live backing object, not a copy.
        return volume;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("instanceId: ").append(instanceId);
        builder.append(", volume: ").append(volume.toString());

        return builder.toString();
    }
}
