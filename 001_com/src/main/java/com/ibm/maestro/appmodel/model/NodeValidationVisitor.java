/*
 * Validates nodes through the inherited ID, metadata and attribute checks. It records each node's
 * metadata type as the object type named in messages, and collects the IDs of nodes whose metadata
 * type is "policy".
 */
package com.ibm.maestro.appmodel.model;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Validation Visitor implementation for nodes in an Application Model.
 */
public class NodeValidationVisitor extends ValidationVisitor {
    private Set<String> policyNodes = new HashSet<String>();

    private String type;

    public NodeValidationVisitor(Level level) {
        super(level);
    }

    public String getObjectType() {
        return type;
    }

    public Map<String, Object> getNode(String id) {
        return map.get(id);
    }
    
    public boolean containsNode(String id) {
    	return map.containsKey(id);
    }

    @Override
    public void visit(Map<String, Object> object, Map<String, Object> metadata) {
        // Set before super.visit so that every message reported while this node is validated
        // carries its type; null metadata gives an empty type.
        type = (metadata == null) ? "" : (String) metadata.get("type");
        super.visit(object, metadata);
    }

    @Override
    protected void validate(Map<String, Object> object, Map<String, Object> metadata) {
        super.validate(object, metadata);

        if (metadata != null && "policy".equals(metadata.get("type"))) {
            policyNodes.add(currentObjectID);
        }
    }

    public Set<String> getPolicyNodes() {
        return policyNodes;
    }
}
