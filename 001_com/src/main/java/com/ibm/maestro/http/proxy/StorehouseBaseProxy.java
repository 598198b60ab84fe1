package com.ibm.maestro.http.proxy;

import com.ibm.maestro.http.client.PropagationTokenAuthenticationScheme;
import com.ibm.maestro.util.wrapper.ConfigUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import zero.core.fileserver.MimeUtils;
import zero.core.utils.FileUtils;

public abstract class StorehouseBaseProxy extends AbstractProxy
{
  public StorehouseBaseProxy(String baseURL) 
  {
    mapping = new Mapping();
    mapping.setURL(ConfigUtils.STOREHOUSE_URL + "/storehouse" + baseURL );
    mapping.setAuthScheme(PropagationTokenAuthenticationScheme.instance);
    
  }
  /**
   * Lets a subclass supply its own mapping, bypassing the storehouse URL built by the public
   * constructor.
   */
  protected StorehouseBaseProxy(Mapping mapping)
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
  protected void prepareResponseHeaders(String targetURL, int status, Map<String, List<String>> headerMap) 
  {
	  final String methodName = "prepareResponseHeaders";
	  	
	  super.prepareResponseHeaders(targetURL, status, headerMap);
	  headerMap.remove("Pragma");
	  // Any Cache-Control values sent by the target are overwritten, not merged.
	  headerMap.put("Cache-Control", new ArrayList<String>());
	  if (!headerMap.containsKey(CONTENT_TYPE))	  
	  {
	    try
		 {
	    	URL url = new URL(targetURL);
	    	String path = url.getPath();
	    	// For a target path ending in "report.json", that extension is looked up as a MIME
	    	// type, and a null result leaves Content-Type absent.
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
	      getLogger().log(Level.WARNING, methodName, e);
	     }
	  }
	
  }
}
