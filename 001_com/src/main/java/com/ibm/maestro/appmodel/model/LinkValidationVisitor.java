package com.ibm.maestro.appmodel.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * The model visitor used to process links in a model and validate their content
 */
public class LinkValidationVisitor extends ValidationVisitor {

    private NodeValidationVisitor nodeValidationVisitor = null;
    /**
     * Sources of every link that passed the duplicate check, including non-policy links.
     */
    private Set<String> sourceNodes = new HashSet<String>();
    /**
     * Maps a target node id to the policy types already linked to it.
     */
    private Map<String, Set<String>> policyMap = new HashMap<String, Set<String>>();
    
    /**
     * @param level
     */
    public LinkValidationVisitor(Level level, NodeValidationVisitor nodeValidationVisitor) {
        super(level);
        this.nodeValidationVisitor = nodeValidationVisitor;
    }
    
    /**
     * Validate the node endpoint as an end point of the link
     * @param endpoint - the endpoint to validate
     * @param node - the node associated with the specified endpoint
     * @return true if the node type is applicable for the endpoint
     */
    @SuppressWarnings("unchecked")
    protected boolean validateEndpoint(Map<String, Object> metadata, String endpoint, Map<String, Object> node) {
        // The metadata must hold a list of node types under the endpoint key ("source" or
        // "target"). Returns true only if the node's type is in that list.
        boolean result = false;
        List<String> applicableTypes = (List<String>)metadata.get(endpoint);
        String type = (String)node.get(ModelConstants.TYPE);
        for (String t : applicableTypes) {
            if (t.equals(type)) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * Meaningful only after all links are visited, because it relies on sourceNodes. Each policy
     * node that is never a link source produces a warning.
     */
    public void validateUnttachedPolicies() {
        for (String policyNode : nodeValidationVisitor.getPolicyNodes()) {
            if (!sourceNodes.contains(policyNode)) {
                reportWarning("UnattachedPolicy", policyNode);                
            }
        }
    }
    
    /**
     * Validate the policy association to ensure that a single policy type exists for each component
     * @param target
     * @param metadata
     * @return false if the policy type is already associated with the target
     */
    protected boolean validatePolicy(String target, Map<String, Object> metadata) {
        boolean result = true;
        Set<String> policies = policyMap.get(target);
        if (policies == null) {
            policies = new HashSet<String>();
            policyMap.put(target, policies);
        }
        // The link metadata's "id" is used as the policy type. A second link of the same type to
        // the same target returns false.
        String type = (String)metadata.get("id");
        if (policies.contains(type)) {
            result = false;
        }
        else {
            policies.add(type);
        }
        return result;
    }
    /**
     * @see com.ibm.maestro.appmodel.model.ValidationVisitor#validate(java.util.Map, java.util.Map)
     */
    @Override
    protected void validate(Map<String, Object> object, Map<String, Object> metadata) {
        super.validate(object, metadata);
        String source = (String)object.get(ModelConstants.LINK_SOURCE);
        String target = (String)object.get(ModelConstants.LINK_TARGET);
        String type = (String)metadata.get("type");
        // A policyLink whose source already appeared as the source of any earlier link is reported
        // and skips every later check.
        if ("policyLink".equals(type) && sourceNodes.contains(source)) {
            // duplicated link
            reportError("DuplicatedPolicy", source, target);
            return;
        }        
        // The source is recorded before the node lookups, so links with unknown endpoints still
        // count as sources.
        sourceNodes.add(source);
        Map<String, Object> sourceNode = nodeValidationVisitor.getNode(source);
        Map<String, Object> targetNode = nodeValidationVisitor.getNode(target);
        // Only the first failing check is reported for each link.
        if (sourceNode == null) {
            reportError("InvalidSource", source);            
        }
        else if (targetNode == null) {
            reportError("InvalidTarget", target);            
        }
        else if (!validateEndpoint(metadata, "source", sourceNode) ||
                 !validateEndpoint(metadata, "target", targetNode)) {
            reportError("UnsupportedLink", source, target);
        }
        else if ("policyLink".equals(type)) {
            if (!validatePolicy(target, metadata)) {
                reportError("DuplicatedPolicyType", source, target);                
            }
        }
    }

    /**
     * @see com.ibm.maestro.appmodel.model.ValidationVisitor#getObjectType()
     */
    @Override
    public String getObjectType() {
        return "link";
    }
}
