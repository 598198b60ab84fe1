/*
 * Holds one shared UserMapping and one GroupMapping, both created when the class loads.
 */
package com.ibm.purescale.users.util;

public class MappingFactory {

	public final static UserMapping USER_MAPPING = new UserMapping();
	public final static GroupMapping GROUP_MAPPING = new GroupMapping();
	
}
