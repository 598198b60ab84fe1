/*
 * Serves files from a configured download folder, or defers to the inherited handler resolution
 * when no folder is configured. With a folder set, it maps the request path into that folder and
 * checks that the file exists and stays inside it. It then posts either a static file handler
 * carrying the file path or a not-found handler, and logs any failure as a warning.
 */
package com.ibm.purescale.handlers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.GlobalContextURIs;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.fileserver.FileNotFoundHandler;
import zero.core.fileserver.FileServerResolver;
import zero.core.logging.LogHelper;

public class OptimFileServerResolver extends FileServerResolver 
{
	private static final String CLASS_NAME = OptimFileServerResolver.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.core.fileserver.messages");

	private static final String OPTIM_PATH = "/dashboard/optim/";
	/**
	 * Read once when the class loads; null switches every request to the inherited behaviour.
	 */
	private static final String OPTIM_DONWLOAD_PATH = (String) GlobalContext.zget("/config/optim/download/path", null);
	
	static final String PATH = "path";

	public OptimFileServerResolver() {
		super();
		
	}

	@Override
	public void onResolveHandlers() {
		if(OPTIM_DONWLOAD_PATH == null) {
			// OPTIM not in use
			super.onResolveHandlers();
		} else {
			// OPTIM in use
			String originalPath = (String) GlobalContext.zget(GlobalContextURIs.Request.PATH, null);
			String strippedPath = stripTrailingSlash(originalPath);
			// The first OPTIM_PATH.length() (17) characters are dropped without checking that they
			// match: "/dashboard/optim/a/b.zip/" strips to "/dashboard/optim/a/b.zip" and yields
			// the download path plus "a/b.zip", while the shorter "/dashboard/optim" yields the
			// folder itself.
			String path = OPTIM_DONWLOAD_PATH + strippedPath.substring(Math.min(OPTIM_PATH.length(), strippedPath.length()));
			
			try 
			{
				HandlerData handlerData = null;
				
				File currentFile = new File(path);
				// The canonical comparison rejects paths that exist but leave the folder, for
				// example through "..", so they fall through to the not-found handler.
				if (currentFile.exists() && isWithinDownloadPath(currentFile)) {
					HandlerInfo info = getStaticFileHandlerInfo(path);
					handlerData = new HandlerData( info, null);
				}
					
				if (handlerData == null) {
					HandlerInfo info = new HandlerInfo();
					info.handler = FileNotFoundHandler.class.getName() + ".class";
					handlerData = new HandlerData(info, null);
				}
			    GlobalContext.zpost(GlobalContextURIs.Event.RESOLVED_HANDLERS, handlerData);
			    
			}catch (Exception e){
				LogHelper.log(
				logger, 
				Level.WARNING, 
				CLASS_NAME, 
				"getResolveHandler", 
				"UNABLE_TO_RESOLVE_HANDLERS",
				new Object[]{path,e.getMessage()}, 
				e);
			}
		}
	}
	/*
	 * strip any trailing '/' and ';' characters from url
	 */
	private static String stripTrailingSlash(String uri)
	{
		String retUri = uri;
		if (null != uri && uri.length() > 0) {
			int ix;
			// Walks back over trailing '/' and ';' characters: "a/;/" becomes "a", and a path made
			// only of those characters becomes empty.
			for (ix = uri.length()-1; ix >= 0
				&& (uri.charAt(ix)=='/' || uri.charAt(ix)==';'); ix--);

			retUri = uri.substring(0,ix+1);
		}
		return retUri;
	}
	
	/*
	 * check that the file resolves to a location inside the download folder
	 */
	private static boolean isWithinDownloadPath(File file) throws IOException
	{
		String base = new File(OPTIM_DONWLOAD_PATH).getCanonicalPath();
		String target = file.getCanonicalPath();
		// Adding the separator stops a sibling such as "/dl2" from matching base "/dl".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	private static HandlerInfo getStaticFileHandlerInfo(String path)
	{
		HandlerInfo info = new HandlerInfo();
		info.handler = "zero.core.fileserver.FileServer.class";
		info.instanceData = new HashMap<String, String>();
		info.instanceData.put(PATH,path);
		return info;
	}
}
