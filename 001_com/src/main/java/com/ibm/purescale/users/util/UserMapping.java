package com.ibm.purescale.users.util;

import java.io.FileNotFoundException;

public class UserMapping extends AbstractMapping {
	
	UserMapping() {
		super("users", "username");

	}
	
	/**
	 * A stored uuid of "1" or a failed lookup triggers the environment fallback. For example,
	 * "/home/abc12" gives "abc". If the variable is unset or 3 characters or shorter, the result
	 * stays "1".
	 */
	public String getAdminUUID()
	{
		//Look up the admin UUID; if that yields nothing, fall back to the environment
		//variable CBADMIN_PATH, which ends with two trailing characters that are stripped off.
		String ret="1";
		try
		{
			ret = super.getUUIDById(1);
		}
		  catch (Exception e)
		{
		  //Ignored; the environment fallback below is used instead.
		}
		if ("1".equals(ret))
		{
			//Get the admin uuid via the environment
			String path = System.getenv("CBADMIN_PATH");
			if (path!=null)
			{
				if (path.length() > 3)
				{
				  //Strip off last two characters, and then grab everything after the last / to get the uuid.
				  ret = path.substring(path.lastIndexOf('/')+1,path.length()-2);
				}
			}
		}
        return ret;
	}
	
	/**
	 * Always 1, and getUUIDById(1) is routed through getAdminUUID to match.
	 */
	public int getAdminId()
	{
		return 1;
	}
	
	@Override
	public String getUUIDById(int id) throws FileNotFoundException, NoSuchMethodException {
		// Id 1 goes through getAdminUUID, which calls the superclass lookup directly so this
		// override does not recurse.
		if( id == 1) 
			return getAdminUUID();
		return super.getUUIDById(id);
	}

}
