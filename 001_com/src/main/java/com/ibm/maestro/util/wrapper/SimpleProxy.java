/*
 * Base for GET handlers that serve a file from the cache. Subclasses supply getCachedFile. onGET
 * computes that file's ETag, checks it against If-Match and If-None-Match through ETagUtil, sets
 * the response status and ETag header, and streams the file only when the status is 200. Request
 * and response values pass through GlobalContext. A FileNotFoundException becomes 404, and any
 * other exception is logged as a warning and becomes 500.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.util.ETagUtil;
import com.ibm.maestro.util.MessageFormatter;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.GlobalContextURIs;
import zero.core.fileserver.MimeUtils;
import zero.core.utils.FileUtils;

public abstract class SimpleProxy
{
	private static final String CLASS_NAME = SimpleProxy.class.getCanonicalName();
    protected static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.util.i18n.messages.appmessages");
    protected static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.util.i18n.messages.appmessages");  
	
	/**
	 * Must return a path CacheManager can read; throwing FileNotFoundException makes onGET answer
	 * 404.
	 */
	public abstract String getCachedFile() throws FileNotFoundException;
	
	public void onGET() throws FileNotFoundException
	{	// Calculate the etag and check against ifMatch and ifNoneMatch then determine the correct status
        InputStream is = null;
        try
        {
        	String cachePath=getCachedFile();
            String eTag = CacheManager.getETag(cachePath);
            String mTag=(String)GlobalContext.zget(GlobalContextURIs.Request.Headers.IN_IFMATCH,null);
            String nTag=(String)GlobalContext.zget(GlobalContextURIs.Request.Headers.IN_IFNONEMATCH,null);
            // The status is set before any body is written, and only a 200 result leads to the
            // copy below.
            int status=ETagUtil.checkETag(eTag, mTag, nTag, true);
            GlobalContext.zput(GlobalContextURIs.Request.STATUS, status);
        	
            // The ETag header is sent with every status except 412.
            if(status!=HttpURLConnection.HTTP_PRECON_FAILED)
            	GlobalContext.zput(GlobalContextURIs.Request.Headers.OUT_ETAG, eTag);
        	
        	if(status==HttpURLConnection.HTTP_OK)
        	{
        		String extension = FileUtils.getFileExtension(cachePath);
	            String mimeType = MimeUtils.getContentTypeForFileExtension(extension);
	            
	            // When the extension has no known type, no content type header is set.
	            if(mimeType!=null)
	            {
	            	GlobalContext.zput(GlobalContextURIs.Request.Headers.OUT_CONTENT_TYPE, mimeType);
	            }

                OutputStream os = (OutputStream) GlobalContext.zget("/request/outputStream");
				
                is = CacheManager.readCache(cachePath);
                // Copies in 4096-byte chunks until read returns -1; a zero-length read writes
                // nothing and the loop continues.
                byte[] buffer = new byte[4096];
                int len=0;
                do
                {
                    len = is.read(buffer);
                    if (len > 0){
                        os.write(buffer, 0, len);
                    }
                } while (len >= 0);
        	}
        }
        catch(FileNotFoundException ex)
        {
        	GlobalContext.zput(GlobalContextURIs.Request.STATUS, HttpURLConnection.HTTP_NOT_FOUND);
        }
        catch (Exception ex) 
        {
        	logger.log(Level.WARNING, "onGET", ex);
        	// Replaces any status set earlier with 500.
        	GlobalContext.zput(GlobalContextURIs.Request.STATUS, HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        finally {
            // The input stream is closed on every path, and errors from close are ignored.
            try {
                if (is != null) is.close();
            } catch (Exception ex) {}
        }
	}

}
