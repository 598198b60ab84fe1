package com.ibm.maestro.appmodel.model;

import com.ibm.maestro.appmodel.metadata.DataType;
import com.ibm.maestro.appmodel.metadata.MetadataUtils;

import java.util.List;
import java.util.Map;

/**
 * Visitor used to scan for file attributes in the model and call a handler associated
 * with these attributes.
 */
public class FileAttributeVisitor implements ModelVisitor {

    private FileAttributeHandler handler;
    private Map<String, Object> json;
    
    /**
     * @param handler - the handler associated with any file attributes in the model
     */
    public FileAttributeVisitor(FileAttributeHandler handler) {
        this.handler = handler;
    }


    /**
     * The string form of DataType.FILE is compared with the "type" entry of each attribute's
     * metadata.
     */
    private static String FILE_DATA_TYPE = DataType.FILE.toString();

    /**
     * @see com.ibm.maestro.appmodel.model.ModelVisitor#visit(java.util.Map, java.util.Map)
     */
    @Override
    public void visit(Map<String, Object> object, Map<String, Object> metadata) {
        // The handler gets the object's own attributes map, so its changes apply to the model in
        // place. If there is no attribute metadata list or no attributes map, the handler is not
        // called.
        String id = (String)object.get(ModelConstants.ID);
        Map<String,Object> attributes = ModelUtils.getAttributes(object);
        List<Map<String,Object>> attributeMetadataList = MetadataUtils.getAttributes(metadata);
        if (attributeMetadataList != null) {
            // visit any attributes that are file attribute types
            for (Map<String,Object> attributeMetadata : attributeMetadataList) {
                String attributeID = (String)attributeMetadata.get("id");
                // The check uses containsKey, so an attribute that is present with a null value
                // still reaches the handler.
                if (FILE_DATA_TYPE.equals(attributeMetadata.get("type")) && attributes != null && attributes.containsKey(attributeID)) {
                    handler.handle(id, attributeID, attributes);
                }
            }
        }
    }

    /**
     * @see com.ibm.maestro.appmodel.model.ModelVisitor#initialize(java.util.Map)
     */
    @Override
    public void initialize(Map<String, Object> json) {
        this.json = json;
    }
}
