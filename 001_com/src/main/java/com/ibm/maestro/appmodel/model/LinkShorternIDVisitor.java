/*
 * Rewrites each link when a model is prepared for deployment: the link's own id is shortened
 * through a link-only mapping, and its source and target are replaced by the ids the node visitor
 * assigned. ModelHelper.visit walks every node before any link, so those node ids already exist.
 */
package com.ibm.maestro.appmodel.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Visitor to generate shortern IDs for source and target ids of links  
 *
 */
public class LinkShorternIDVisitor implements ModelVisitor {
	private NodeIDShorternVisitor nodeVistior;
	private Map<String, Object> json;
	/**
	 * One map serves every link in a pass, so ids stay consistent across links.
	 */
	private Map<String, String> mapping = new HashMap<String, String>();

	public LinkShorternIDVisitor(NodeIDShorternVisitor nodeVistior) {
		this.nodeVistior = nodeVistior;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.maestro.appmodel.model.ModelVisitor#initialize(java.util.Map)
	 */
	@Override
	public void initialize(Map<String, Object> json) {
		this.json = json;
	}

	/* (non-Javadoc)
	 * @see com.ibm.maestro.appmodel.model.ModelVisitor#visit(java.util.Map, java.util.Map)
	 */
	@Override
	public void visit(Map<String, Object> object, Map<String, Object> metadata) {
		ModelUtils.shorternID(object, mapping);
		object.put(ModelConstants.LINK_SOURCE, nodeVistior.getShorternID((String)object.get(ModelConstants.LINK_SOURCE)));
		object.put(ModelConstants.LINK_TARGET, nodeVistior.getShorternID((String)object.get(ModelConstants.LINK_TARGET)));		
	}
	
}
