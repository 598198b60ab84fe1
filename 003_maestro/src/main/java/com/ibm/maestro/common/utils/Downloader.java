/*
 * Fetches a resource named by a URI, either a local file: URI or an HTTP resource read through a
 * Wink RestClient, and either writes it to one file or feeds it to an expansion command for
 * .tar.gz and .tgz sources. The public methods first create the needed directory, then the private
 * download picks the mode, opens the source through getInputStream, wraps the chosen action in a
 * Command and runs it once with the stream and its last-modified time. The instance methods parse
 * their string arguments and reuse the client and log stream given to the constructor.
 */
package com.ibm.maestro.common.utils;

import com.ibm.ws.ffdc.FFDCFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.RestClient;

/**
 * Downloads files referenced by URL to local files.
 * 
 * 
 */
public class Downloader{
	/**
	 * Inner interface that defines a common ancestor for the command executors.
	 */
	private static interface Command {
		/**
		 * Implementations consume the stream but do not close it, since the caller does;
		 * lastModified is in epoch milliseconds.
		 */
		public void execute(InputStream is, long lastModified, OutputStream log) throws IOException;
	}	


    /**
     * An invalid source string throws URISyntaxException before any directory is created.
     */
    public void download(String source, String dest) throws IOException, URISyntaxException {
        download(client, new URI(source), new File(dest), log);
    }

    /**
     * Here dest names the directory the archive is expanded into, not a file.
     */
    public void downloadAndExpand(String source, String dest) throws IOException, URISyntaxException {
        downloadAndExpand(client, new URI(source), new File(dest), log);
    }

    /**
     * Stores the client and log used by the two instance methods; the static methods take their
     * own.
     */
    public Downloader(RestClient rc, OutputStream outputLog) {
    	this.client = rc;
    	this.log = outputLog;
    }
    
	public static void download(RestClient client, URI source, File dest, OutputStream log) throws IOException, URISyntaxException {		
		// Need to create the directory
		File apdir = dest.getParentFile();
		// Only the parent is created, since dest itself becomes a file; a bare file name has a
		// null parent and needs no directory.
		if (apdir != null && !apdir.exists() && !apdir.mkdirs()) {
			throw new IllegalArgumentException("Cannot create directory, " + apdir);
		}
		
		download(client, source, dest, false, log);		
	}
	
	/**
	 * Unlike download, dest itself is created as a directory because the expansion command is
	 * given it as its target.
	 */
	public static void downloadAndExpand(RestClient client, URI source, File dest, OutputStream log) throws IOException, URISyntaxException {
		// Need to create the directory
		if (!dest.exists() && !dest.mkdirs()) {
			throw new IllegalArgumentException("Cannot create directory, " + dest);
		}
		
		download(client, source, dest, true, log);
	}
	
	private static void download(RestClient client, URI source, final File dest, boolean doExpand, OutputStream log) throws IOException {
        logger.logp(Level.INFO, CLASS_NAME, "download", "DOWNLOADING", new Object[] { source, dest });
		// Pick the expansion command, if the download is to be expanded
		final List<String> commandArgs;

		// The mode follows the URI path's extension, not the content: /images/app.tgz selects
		// targz, while /images/app.zip or an unknown extension throws before any request is made.
		if (doExpand) {
			String sourcePath = source.getPath();
			if ( sourcePath.endsWith(".zip") || sourcePath.endsWith(".jar") ) {
				throw new IllegalArgumentException(".zip is not supported");
			} else if ( sourcePath.endsWith(".tar.gz") || sourcePath.endsWith(".tgz") ) {
				commandArgs = targz;
			} else {
				throw new IllegalArgumentException("Unknown extension for expansion, " + sourcePath);
			}
		} else {
			commandArgs = null;
		}
		
		// Retrieve the entity from the server or the local file.
		LastModifiedInputStream is = getInputStream(client, source);
		
		if (is != null) {
			
			try {
				Command cmd;
				if (commandArgs != null) {
					cmd = new Command() {
						static final long serialVersionUID = -4420289803954686209L;

						public void execute(InputStream is, long lastModified, OutputStream log) throws IOException {
					    	// A new invoker is built per run from the argument list and dest; the
					    	// command line goes to log first, and a nonzero exit code is logged as
					    	// SEVERE and raised as an IOException.
					    	CommandInvoker invoker = new CommandInvoker(commandArgs, dest);
							logCommand(commandArgs, log);
				    		int rc = invoker.execute(is, log);
				    		if (rc != 0) {
				    			logger.logp(Level.SEVERE, CLASS_NAME, "download", "EXPAND_FAILED", rc);
				    			throw new IOException(commandArgs + " failed");
				    		}
						}
					};
				} else {
					cmd = new Command() {
						static final long serialVersionUID = 8642846460811611943L;

						public void execute(InputStream is, long lastModified, OutputStream log) throws IOException {
							OutputStream os = new FileOutputStream(dest);
							try {
								copyStream(is, os);
							} finally {
								// close the output stream before we change the time stamp
								os.close();
							}
							// The copy takes the source's time: the file's own modified time for
							// file URIs, the Last-Modified header for HTTP, or the download time
							// when that is missing.
							dest.setLastModified(lastModified);
						}
					};
				}
				// The finally block closes the source stream whether or not the command succeeds.
				cmd.execute(is, is.getLastModified(), log);
			} finally {
				is.close();
			}
		}
	}
	

    /**
     * Joins the arguments with single spaces plus a newline, so [tar, xz] is written as "tar xz\n"
     * in the platform default charset.
     */
    private static void logCommand(List<String> commandArgs, OutputStream logStream) throws IOException {
        StringBuilder cmdBuilder = new StringBuilder();
        for(int i = 0; i < commandArgs.size(); i++) {
            if(i > 0) {
                cmdBuilder.append(" ");
            }

            cmdBuilder.append(commandArgs.get(i));
        }
        cmdBuilder.append("\n");
        logStream.write(cmdBuilder.toString().getBytes());
    }

	/**
	 * Copies in 8192-byte chunks until end of stream; neither stream is closed here.
	 */
	private static void copyStream(InputStream is, OutputStream os) throws IOException {
		int size;
		byte[] data = new byte[8192];
		while ((size = is.read(data)) != -1) {
			os.write(data, 0, size);
		}
	}

	private static final String CLASS_NAME = Downloader.class.getCanonicalName();
	private static final Logger logger = 
			Logger.getLogger(CLASS_NAME, "com.ibm.maestro.common.i18n.commonmessages");
	private static final List<String> targz = Arrays.asList("tar", "xz");
	private RestClient client = null;
	private OutputStream log = null;

	private static LastModifiedInputStream getInputStream(
			RestClient client, URI uri) throws IOException {
		
		// Local files bypass the RestClient; a missing file is logged and raised as an
		// IOException.
		if ( uri.getScheme().equals("file")) {
			File f = new File(uri);
			if (f.exists()) {
				return new LastModifiedInputStream( new FileInputStream(f), f.lastModified() );
			} 
			
		    logger.logp(Level.WARNING, CLASS_NAME, "getInputStream", "FILE_NOT_FOUND", uri);
			String msg = "File not found:  " + uri;
			throw new IOException(msg);
		}
		ClientResponse response = client.resource(uri).get(); 
		// Only status 200 is accepted; any other status is logged with the URI and raised as an
		// IOException.
		if ( response.getStatusCode() == 200 ) {
			String hdr = response.getHeaders().getFirst("Last-Modified");
			// Defaults to the current time, so a missing header, or one that fails to parse and is
			// reported to FFDC, still yields a timestamp.
			long date = System.currentTimeMillis();
			if (hdr != null) {
				try {
					date = org.apache.http.impl.cookie.DateUtils.parseDate(hdr).getTime();
				} catch (DateParseException e) {
					FFDCFilter.processException(e, "com.ibm.maestro.common.utils.Downloader", "192", null, new Object[] { client, uri });
				}
			} else {
				logger.logp(Level.INFO, CLASS_NAME, "getInputStream",   
					"MISSING_LAST_MODIFIED_HEADER", uri.toString());
			}
	    	
			InputStream is = response.getEntity(InputStream.class);
			return new LastModifiedInputStream(is, date);
		}
		
	    logger.logp(Level.WARNING, CLASS_NAME, "getInputStream", "DOWNLOAD_FAILED", new Object[] { response.getStatusCode(), uri });
		String msg = "Download failed; status == " + response.getStatusCode() + " from " + uri;
		throw new IOException(msg);
	}
	
	/**
	 * FilterInputStream that carries the last-modified time of the downloaded content.
	 */
	private static class  LastModifiedInputStream extends FilterInputStream {


		/**
		 * Epoch milliseconds from the source, used to stamp the written file.
		 */
		long date;

		public LastModifiedInputStream(InputStream as, long d) {
			super(as);
			date = d;
		}

		long getLastModified() {
			return date;
		}

		static final long serialVersionUID = 8246153501266747600L;
	}
	
}
