/*
 * Maps groups by the name column of the groups table and answers the built-in Everyone group
 * without a query: id 1 or the name "Everyone" gives uuid "g-0", and the name "Everyone" gives id
 * 1. All other lookups, including the name for id 1 and any uuid lookup, query the table.
 */
package com.ibm.purescale.users.util;

import java.io.FileNotFoundException;

public class GroupMapping extends AbstractMapping {

	 GroupMapping() {
		super("groups", "name");
	}

	public String getEveryOneGroupUUID() {
		return "g-0";
	}
	
	public int getEveryOneGroupId() {
		return 1;
	}
	
	@Override
	public String getUUIDById(int id) throws FileNotFoundException, NoSuchMethodException {
		if( id == 1) 
			return getEveryOneGroupUUID();
		return super.getUUIDById(id);
	}

	@Override
	public String getUUIDByName(String name) throws FileNotFoundException, NoSuchMethodException {
		if( "Everyone".equals(name) )
			return getEveryOneGroupUUID();
		return super.getUUIDByName(name);
	}

	@Override
	public int getIdByName(String name) throws FileNotFoundException, NoSuchMethodException {
		if( "Everyone".equals(name) )
			return getEveryOneGroupId();
		return super.getIdByName(name);
	}

}
