/*
 * Proxies requests to the storehouse admin endpoint and forwards GET only for callers with the
 * appliance admin reader role. When the forwarded response has no Content-Type header, one is
 * inferred from the file extension of the target URL's path.
 */
package com.ibm.maestro.http.proxy;

import com.ibm.maestro.http.client.PropagationTokenAuthenticationScheme;
import com.ibm.maestro.util.wrapper.ConfigUtils;
import com.ibm.purescale.users.util.RoleHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import zero.core.fileserver.MimeUtils;
import zero.core.utils.FileUtils;

public class StorehouseAdminProxy extends AbstractProxy
{
  public StorehouseAdminProxy() 
  {
    mapping = new Mapping();
    mapping.setURL(ConfigUtils.STOREHOUSE_URL + "/shadmin");
    mapping.setAuthScheme(PropagationTokenAuthenticationScheme.instance);
    
  }
  /**
   * Lets a subclass supply its own mapping in place of the storehouse admin URL and token
   * authentication.
   */
  protected StorehouseAdminProxy(Mapping mapping)
  {
    this.mapping=mapping;
  }
  private Mapping mapping = null;
  
  private static final String CONTENT_TYPE = "Content-Type";

  @Override
  protected Mapping getMapping() 
  {
    return mapping;
  }
  
  @Override
  public void onGET() 
  {   
    // Callers without the reader role get a forbidden response, and the request is never
    // forwarded.
    if (RoleHelper.isApplianceAdminReader())
    {
      super.onGET();
    }
    else
    {
      renderAccessForbidden();
    }
  }

  @Override
  protected void prepareResponseHeaders(String targetURL, int status, Map<String, List<String>> headerMap) 
  {
	  final String methodName = "prepareResponseHeaders";
	  	
	  super.prepareResponseHeaders(targetURL,status, headerMap);
	  // A Content-Type sent by the target is kept, and only an absent header is filled in.
	  if (!headerMap.containsKey(CONTENT_TYPE))	  
	  {
	    try
		 {
	    	URL url = new URL(targetURL);
	    	String path = url.getPath();
	    	String extension = FileUtils.getFileExtension(path);
	    	String mime = MimeUtils.getContentTypeForFileExtension(extension);
	    	
	    	if (mime != null)
	    	{
	    	  List<String> list = new ArrayList<String>();
	    	  list.add(mime);
	    	  
	    	  headerMap.put(CONTENT_TYPE, list);
	    	}
		 }
	     catch(Exception e)
	     {
	      // A malformed URL or a failed lookup is logged as a warning, leaving the headers as the
	      // parent built them.
	      getLogger().log(Level.WARNING, methodName, e);
	     }
	  }
	
  }
}
