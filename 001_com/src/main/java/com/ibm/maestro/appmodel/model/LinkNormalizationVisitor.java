package com.ibm.maestro.appmodel.model;

import java.util.Map;

/**
 * The model visitor used to process links in a model and normalize ids inside the model.
 */
public class LinkNormalizationVisitor extends FileAttributeVisitor {

    private String namespace = null;

    /**
     * @param namespace - the namespace to use when normalizing 
     */
    public LinkNormalizationVisitor(String namespace, FileAttributeHandler handler) {
        super(handler);
        this.namespace = namespace;
    }    
    
    /**
     * @see com.ibm.maestro.appmodel.model.ModelVisitor#visit(java.util.Map, java.util.Map)
     */
    @Override
    public void visit(Map<String, Object> link, Map<String, Object> metadata) {
        // The id, source and target are normalized before file attributes are handled, so the
        // handler receives the link's normalized id.
        ModelUtils.normalizeField(link, ModelConstants.ID, namespace); 
        ModelUtils.normalizeField(link, ModelConstants.LINK_SOURCE, namespace);
        ModelUtils.normalizeField(link, ModelConstants.LINK_TARGET, namespace);
        super.visit(link, metadata);
    }
}
