/*
 * Prefixes each visited node's id with this visitor's namespace when the id has no colon, then
 * passes the node on to the superclass visit.
 */
package com.ibm.maestro.appmodel.model;

import java.util.Map;

public class NodeNormalizationVisitor extends FileAttributeVisitor {
	private String namespace = null;
	
	public NodeNormalizationVisitor(String namespace, FileAttributeHandler handler) {
		super(handler);
		this.namespace = namespace;
	}
	
	public void visit(Map<String, Object> node, Map<String, Object> metadata) {
		// Normalize the node ID.
		ModelUtils.normalizeField(node, "id", namespace);
		super.visit(node, metadata);
	}
}
