/*
 * Type names the parsers report, used by the factory as parser lookup keys.
 */
package com.ibm.maestro.appmodel.metadata;

public interface MetadataType {

	public static final String COMPONENT = "component";
	public static final String LINK = "link";
	public static final String POLICY = "policy";
	public static final String POLICY_LINK = "policyLink";
}
