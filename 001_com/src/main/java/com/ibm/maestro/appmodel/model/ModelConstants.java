/*
 * Names the JSON keys the model code reads and writes in an application model, plus the namespace
 * separator.
 */
package com.ibm.maestro.appmodel.model;

/**
 * Predefined constants used while parsing and validating models.
 */
public interface ModelConstants {

	public static final String LAYERS = "layers";

	/**
	 * Same key as NODES, but read from a layer entry rather than the model.
	 */
	public static final String LAYER_NODES = "nodes";

	/**
	 * normalize stores the namespace under this key; removedReferencedModels drops the node list
	 * of any layer that has one.
	 */
	public static final String LAYER_REFERNCE_ID = "referenceID";

	public static final String MODEL = "model";

	public static final String PLUGINS = "plugins";

	public static final String PATTERN_TYPE = "patterntype";

	public static final String VERSION = "version";

	public static final String REFERENCES = "references";

	public static final String NAME = "name";

	public static final String DESCRIPTION = "description";

	public static final String APPLICATION_POLICIES = "applicationPolicies";

	public static final String GROUPS = "groups";

	public static final String ATTRIBUTES = "attributes";

	public static final String LINKS = "links";

	public static final String NODES = "nodes";

	public static final String TYPE = "type";

	public static final String ID = "id";

	public static final String LINK_SOURCE = "source";
	
	public static final String LINK_TARGET = "target";
	
	public static final String TOOLING = "tooling";

	/**
	 * removedReferencedModels deletes nodes, links and tooling nodes whose id contains this
	 * character.
	 */
	public static final char NS_SEPARATOR = ':';

	public static final String LOCKED = "locked";
}
