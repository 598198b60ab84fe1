/*
 * Holds string constants for logging and localized messages: a trace group name, the dotted base
 * name of a resource bundle, and a set of message keys. The value of each message key is the same
 * text as its field name, so the string a caller passes on matches the constant it referenced. The
 * class keeps no instance state and has no logic, and callers read every constant statically
 * through the class name.
 */
package com.ibm.maestro.iaas.wca.i18n;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

/**
 * IaaSWCA Adapter Constants.
 */
public class IaaSWCAMessageConstants
{
    /**
     * Trace group
     */
    public static final String TR_GROUP = "IaasWCA";
    
    /**
     * Resource Bundle
     */
    public static final String TR_RESOURCE_BUNDLE = "com.ibm.maestro.iaas.wca.i18n.iaaswcamessages";
    
    /** Message key */
    public static final String VS_NOT_RUNNING = "VS_NOT_RUNNING";
    /** Message key */
    public static final String ERROR_READING_CREATE_NODE_FILE = "ERROR_READING_CREATE_NODE_FILE";
    /** Message key */
    public static final String EXCEPTION = "EXCEPTION";
    /** Message key */
    public static final String ENDPOINT_REQUEST_FAILED = "ENDPOINT_REQUEST_FAILED";
    /** Message key */
    public static final String FAILED_TO_CREATE_VIRTUAL_SYSTEM = "FAILED_TO_CREATE_VIRTUAL_SYSTEM";
    /** Message key */
    public static final String MISSING_NAME = "MISSING_NAME";
    /** Message key */
    public static final String REQUEST_CONTENT = "REQUEST_CONTENT";
    /** Message key */
    public static final String RESULT_CONTENT = "RESULT_CONTENT";
    /** Message key */
    public static final String VM_NOT_FOUND = "VM_NOT_FOUND";
    /** Message key */
    public static final String FAILED_TO_GET_PART_FROM_IMAGE = "FAILED_TO_GET_PART_FROM_IMAGE";
    /** Message key */
    public static final String FAILED_TO_ADD_PART_TO_PATTERN = "FAILED_TO_ADD_PART_TO_PATTERN";
    /** Message key */
    public static final String FAILED_TO_ADD_VS_ID_TO_DEPLOYMENT = "FAILED_TO_ADD_VS_ID_TO_DEPLOYMENT";
    /** Message key */
    public static final String FAILED_TO_GET_VS_ID = "FAILED_TO_GET_VS_ID";
    /** Message key */
    public static final String VS_NOT_FOUND = "VS_NOT_FOUND";
    /** Message key */
    public static final String INVALID_RESOURCE_SETTING = "INVALID_RESOURCE_SETTING";
    /** Message key */
    public static final String INVALID_PLATFORM_SERVICE_SETTINGS = "INVALID_PLATFORM_SERVICE_SETTINGS";
    /** Message key */
    public static final String CLOUD_GROUP_NOT_FOUND = "CLOUD_GROUP_NOT_FOUND";


    static final long serialVersionUID = -2050058461888597471L;

    /**
     * The constructor body is empty and all fields are static, so an instance adds nothing to the
     * constants. The annotation only names a tracing adapter class as a string.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public IaaSWCAMessageConstants()
    {}
}
