package com.ibm.maestro.appmodel.model;

import java.util.Map;

/**
 * The ModelVisitor defines a simple processing framework for an Application Model.
 * It guides an AM scanner going through each model element and applying a
 * visitor to the element. A visitor could be for a specific model element type
 * or a set of elements.
 */
public interface ModelVisitor {

	/***
	 * Perform initialization, like setting instance variables before starting to scan on a new AM, for a visitor here.
	 * The visitor is used to specifically process one type of model element. A helper method can be used to get the wanted model element.
	 * @param json the json model
	 */
	void initialize(Map<String, Object> json);

	/**
	 * Use the visitor on the object.
	 * @param node the model element as a json node
	 * @param metadata the metadata associated with the node
	 */
	void visit(Map<String, Object> node, Map<String, Object> metadata);

}
