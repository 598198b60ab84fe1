package com.ibm.maestro.appmodel.model;

import java.util.Map;

/**
 * Handler used to process file attributes while visiting the model. 
 */
public interface FileAttributeHandler {
    
    /**
     * Handle any processing of the specified attribute of the specified object
     * in the model.
     * @param objectId - the id of the object owning the attribute
     * @param attributeID - the id of the attribute
     * @param attributes - the attributes of the object
     */
    public void handle(String objectId, String attributeID, Map<String,Object> attributes);
}
