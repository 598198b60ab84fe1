/*
 * Proxies the storehouse root and gates each HTTP method by role. Reads need the admin reader role
 * unless the path is an open read path, while PUT, POST and DELETE need the admin writer role. A
 * denied request gets a forbidden response and is not forwarded.
 */
package com.ibm.maestro.http.proxy;

import com.ibm.purescale.users.util.RoleHelper;

import zero.core.context.GlobalContext;

public class StorehouseProxy extends StorehouseBaseProxy
{
  public StorehouseProxy() 
  {
    super("");
  }
  @Override
  public void onGET()
  {
	// A request with no path info is treated as the empty path, which matches no open prefix.
	String pathInfo = (String)GlobalContext.zget("/event/pathInfo");
	
	if (pathInfo == null)
	{
	  pathInfo = "";
	}
    
    if (RoleHelper.isApplianceAdminReader() || isOpenReadPath(pathInfo))
    {
      // Paths under /admin/files/ and /admin/plugins/ are readable without the appliance admin reader role
      super.onGET();
    }
    else
    {
      renderAccessForbidden();
    }
  }
  
  /**
   * Splits on both slash and backslash, so "/admin/files/a/../x" or "/admin/plugins/..\\x" yields
   * a ".." segment and is refused.
   */
  private static boolean isOpenReadPath(String pathInfo)
  {
    if (!(pathInfo.startsWith("/admin/files/") || pathInfo.startsWith("/admin/plugins/")))
    {
      return false;
    }
    for (String segment : pathInfo.split("[/\\\\]"))
    {
      if (segment.equals("..") || segment.equals("."))
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public void onDELETE()
  {  
    if (RoleHelper.isApplianceAdminWriter())
    {
      super.onDELETE();
    }
    else
    {
      renderAccessForbidden();
    }
  }

  @Override
  public void onPUT() 
  {
    if (RoleHelper.isApplianceAdminWriter())
    {
      super.onPUT();
    }
    else
    {
      renderAccessForbidden();
    }
  }

  @Override
  public void onPOST() 
  {
    if (RoleHelper.isApplianceAdminWriter())
    {
      super.onPOST();
    }
    else
    {
      renderAccessForbidden();
    }
  }
}
