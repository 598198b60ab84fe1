package com.ibm.maestro.appmodel.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Visitor to generate shortern IDs for nodes. It remembers each original id with the short id it
 * got, so links can be pointed at the shortened nodes.
 */
public class NodeIDShorternVisitor implements ModelVisitor {
	/**
	 * Short id to original id, as ModelUtils.shorternID keeps it.
	 */
	private Map<String, String> mapping = new HashMap<String, String>();
	/**
	 * Original id to short id.
	 */
	private Map<String, String> shortIDs = new HashMap<String, String>();

	@Override
	public void initialize(Map<String, Object> json) {
	}

	@Override
	public void visit(Map<String, Object> node, Map<String, Object> metadata) {
		String originalID = (String) node.get("id");
		shortIDs.put(originalID, ModelUtils.shorternID(node, mapping));
	}

	/**
	 * The short id given to the node of that original id; an id of no visited node is returned as
	 * it is.
	 */
	public String getShorternID(String originalID) {
		String id = shortIDs.get(originalID);
		return id != null ? id : originalID;
	}
}
