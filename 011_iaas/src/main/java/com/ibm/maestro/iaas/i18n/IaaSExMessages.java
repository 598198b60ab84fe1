/*
 * Holds the message keys for HTTP exception text in the IaaS component and looks them up in the
 * iaasmessages resource bundle. Callers pass one of the key constants with its arguments to bind,
 * which hands the bundle base name and a class loader to the inherited HttpNLS bind.
 */
package com.ibm.maestro.iaas.i18n;

import com.ibm.maestro.common.http.HttpNLS;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

/**
 * HttpException messages
 */
public class IaaSExMessages extends HttpNLS {

    /** Resource bundle base name. */
    private static final String BUNDLE_NAME = "com.ibm.maestro.iaas.i18n.iaasmessages";
    
    /**
     * Each key's value equals its identifier and is used as the exact lookup key in the bundle, so
     * changing a string here needs the same change in the bundle file.
     */
    public static final String REGISTRY_FAILED_PUT = "REGISTRY_FAILED_PUT";
    public static final String REGISTRY_FAILED_GET = "REGISTRY_FAILED_GET";
    public static final String REGISTRY_FAILED_DELETE = "REGISTRY_FAILED_DELETE";
    
    
    public static final String FAILED_UPDATE_ACCESS_RIGHT = "FAILED_UPDATE_ACCESS_RIGHT";
    public static final String FAILED_GET_SH_DOC = "FAILED_GET_SH_DOC";
    
    /**
     * These keys are passed to bind like the others; the bundle must hold an entry for each one,
     * or the lookup finds no text.
     */
    public static final String REGISTRY_GET_FAILED_NOT_COMPLETE_POSTPROVISIONER_NOT_FOUND = "REGISTRY_GET_FAILED_NOT_COMPLETE_POSTPROVISIONER_NOT_FOUND";
    public static final String REGISTRY_GET_FAILED_NOT_COMPLETE_TOPOLOGY_NOT_FOUND = "REGISTRY_GET_FAILED_NOT_COMPLETE_TOPOLOGY_NOT_FOUND";
    public static final String REGISTRY_GET_FAILED_NOT_COMPLETE_DEPLOYMENTDOC_NOT_FOUND = "REGISTRY_GET_FAILED_NOT_COMPLETE_DEPLOYMENTDOC_NOT_FOUND";
    public static final String PLUGIN_NOT_COMPLETE_POSTPROVISIONER = "PLUGIN_NOT_COMPLETE_POSTPROVISIONER";
    static final long serialVersionUID = 480548997399776753L;
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public IaaSExMessages() {

    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static String bind(String key, Object... objs) {
        // The loader is taken from IaaSMessageConstants, which sits in the same package and names
        // the same bundle as TR_RESOURCE_BUNDLE, so both classes read their text from one bundle.
        ClassLoader cl = IaaSMessageConstants.class.getClassLoader();
        return bind(BUNDLE_NAME, cl, key, objs);
    }

}
