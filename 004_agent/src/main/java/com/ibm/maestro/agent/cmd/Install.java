package com.ibm.maestro.agent.cmd;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.common.utils.CommandInvoker;
import com.ibm.maestro.common.utils.Downloader;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.wink.client.RestClient;

/**
 * Installs a list of parts
 */
public class Install {
	private static final String CLASS_NAME = Install.class.getCanonicalName();
	private static final Logger		logger	= Logger.getLogger(CLASS_NAME, "com.ibm.maestro.agent.i18n.agentmessages");
	/** The installation directory */
    private File installDir;
	/** The directory for the log file used by scripts */
    private File logDir;
	/** Return the serialVersionUID for this class */
	static final long serialVersionUID = -3682774208078683216L;


	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Install(File installDir, File logDir) {
        this.installDir = installDir;
        this.logDir = logDir;
    }

    /**
     * Installs a set of parts
     *
     * @param restClient The REST client
     * @param parts The parts to install
     * @throws Exception Throws an exception if the installation failed
     */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void install(RestClient restClient, JSONArray parts) throws Exception {
		logger.logp(Level.FINE, CLASS_NAME, "install", "Installing parts");
    	// The whole install directory is emptied first, so no part survives from an earlier run.
    	AgentImpl.instance().clearingDir(installDir);
        for (int i = 0; i < parts.size(); i++) {
            // Each part gets a directory named by its index, e.g. the third part goes to
            // installDir/2. uninstall rebuilds the same paths, so it must get the parts in the
            // same order.
            File partInstallDir = new File(installDir, String.valueOf(i));
            JSONObject part = (JSONObject) parts.get(i);
            String partURL = (String) part.get("part");
            logger.logp(Level.INFO, CLASS_NAME, "install", "DOWNLOADING_PART_FROM", partURL);
            downloadAndExpand(restClient, partURL, partInstallDir);
            logger.logp(Level.INFO, CLASS_NAME, "install", "INSTALLING_PART_FROM", partURL);
            // Parts install one at a time. An exception stops the loop and leaves earlier parts
            // installed.
            runInstaller(part, "install.py", partInstallDir);
        }
        logger.logp(Level.INFO, CLASS_NAME, "install", "PART_INSTALLATION_COMPLETE");
    }

    /**
     * Uninstalls a set of parts
     *
     * @param restClient The REST client
     * @param parts The parts to uninstall
     * @throws Exception Throws an exception if the uninstallation failed
     */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void uninstall(RestClient restClient, JSONArray parts) throws Exception {
		logger.logp(Level.FINE, CLASS_NAME, "uninstall", "Uninstalling parts");

		//Uninstall parts
    	for (int i = parts.size()-1; i >= 0; i--) {
            File partInstallDir = new File(installDir, String.valueOf(i));
            JSONObject part = (JSONObject) parts.get(i);
            String partURL = (String) part.get("part");

	        File scriptFile = new File(partInstallDir, "uninstall.py");
	        // uninstall.py is optional. A part without it is skipped, not treated as an error.
	        if (!scriptFile.isFile()) {
	            if (logger.isLoggable(Level.FINE)) {
	                logger.logp(Level.FINE, CLASS_NAME, "runScript", "Optional script not found: " + scriptFile.getAbsolutePath());
	            }
	        }
	        else {
		        logger.logp(Level.INFO, CLASS_NAME, "uninstall", "Uninstalling part from {0}", partURL);
		        runInstaller(part, "uninstall.py", partInstallDir);
	        }
		}
		logger.logp(Level.INFO, CLASS_NAME, "uninstall", "Completed uninstalling parts");
    }

    /**
     * Download a part and extracts it
     *
     * @param restClient The REST client
     * @param partURL The URL to the part
     * @param partInstallDir The installation directory to download the part
     * @throws IOException Throws an IOException if the download failed
     */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void downloadAndExpand(RestClient restClient, String partURL, File partInstallDir) throws IOException {
        File destFile = null;


        // Only tarball URLs get a local file and are unpacked here. Other URLs go straight to
        // Downloader.downloadAndExpand.
        if (partURL.endsWith(".tgz") || partURL.endsWith(".tar.gz")) {
            int idx = partURL.lastIndexOf('/');
            // partURL must contain '/'. With no '/', idx is -1 and substring throws. The result
            // keeps the leading '/': ".../x/app.tgz" gives "/app.tgz", which File(parent, child)
            // still places under partInstallDir.
            String partName = partURL.substring(idx);
            destFile = new File(partInstallDir, partName);

            // A stale tarball from an earlier download is removed first. If it cannot be deleted,
            // the part fails.
            if ( destFile.exists() && !destFile.delete() ) {
            	String msg = "Could not delete existing file, " + destFile;
        		logger.logp(Level.INFO, CLASS_NAME, "downloadAndExpand", "COULD_NOT_DELETE_EXISTING_FILE", destFile);
            	throw new IOException(msg);
            }
        }

        PythonScript.addLogEntries(PythonScript.LOG_DEBUG, logDir, "Start downloading part " + partURL);
        // Collects download and tar output. The finally block copies it to the script log even
        // when the download fails.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {

	        if (destFile != null) {
	            Downloader.download(restClient, new URI(partURL), destFile, baos);
	            //Assume tarball
                unpack(destFile, baos, partInstallDir);

                //remove tarball after unpacked
                if ( !destFile.delete() ) {
        			String msg = "Could not delete file, " + destFile;
        			logger.logp(Level.INFO, CLASS_NAME, "downloadAndExpand", "COULD_NOT_DELETE_FILE", destFile);
        			throw new IOException(msg);
         		}
	        }
	        else {
	            Downloader.downloadAndExpand(restClient, new URI(partURL), partInstallDir, baos);
	        }
        	File[] unpackedFiles = partInstallDir.listFiles();
            // listFiles returns null when partInstallDir does not exist or is not a directory,
            // i.e. nothing was extracted.
            if ( unpackedFiles == null ) {
            	logger.logp(Level.INFO, CLASS_NAME, "downloadAndExpand", "NO_FILE_EXTRACTED_FROM", partURL);
            } else {
            	StringBuilder sb = new StringBuilder("");
            	listAllFiles(partInstallDir, sb);
            	logger.logp(Level.INFO, CLASS_NAME, "downloadAndExpand", "EXTRACTED_FILES", sb.toString());
            }
		} catch (URISyntaxException e) {
			// A malformed part URL is reported as an IOException to fit this method's signature.
			FFDCFilter.processException(e, "com.ibm.maestro.agent.cmd.Install", "140", this, new Object[] { restClient, partURL, partInstallDir });
			throw new IOException(e);
		} finally {
			PythonScript.addLogEntries(PythonScript.LOG_DEBUG, logDir, baos.toString(), "Done downloading part " + partURL );
			baos.close();
		}
    }

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void listAllFiles(File d, StringBuilder sb) {
		sb.append(d.getAbsolutePath()+", ");
		if ( d.isDirectory() ) {
			File[] children = d.listFiles();
			if ( children != null ) {
				for ( File f : children) {
					listAllFiles(f, sb);
				}
			}
		}
	}
	/**
	 * Unpacks the file to the staging directory
	 *
	 * @param part The part to unpack
	 * @param logStream The stream to log any messages
	 * @param partInstallDir The directory to unpack the part into
	 * @throws IOException Throws an IOException if the unpacking fails
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void unpack(File part, OutputStream logStream, File partInstallDir)
			throws IOException {

		File tempFile = null;
		String fileName = part.getPath();

		/*
		 * Check the file ends with tar.gz or tgz
		 */
		if (!(fileName.endsWith(".tgz") || fileName.endsWith(".tar.gz"))) {
			String msg = "Supported extension for parts are .tgz or .tar.gz.  Unknown extension for part, " + part.getAbsolutePath();
			logger.logp(Level.SEVERE, CLASS_NAME, "unpack",	"UNKNOWN_EXTENSION_FOR_PART", part.getAbsolutePath());
			throw new IOException(msg);
		}

		List<String> command;
		// On AIX the archive is first gunzipped in Java to temp.tar beside the tarball, which is
		// inside partInstallDir. It is then untarred with plain -xvf.
		if ("AIX".equals(System.getProperty("os.name"))) {
			// On AIX, decompress to a temp tar file first and then untar it.
			logger.logp(Level.FINE, CLASS_NAME, "unpack",
					"AIX platform detected, writing temp tar file");

			FileInputStream is = null;
			tempFile = new File(part.getParent(), "temp.tar");

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "unpack",
						"temp unpacked file is " + tempFile.getAbsolutePath());
			}

			OutputStream out = null;
			GZIPInputStream gzipInputStream = null;

			try {

                // copy to gzipInputStream
                is = new FileInputStream(part);
                gzipInputStream = new GZIPInputStream(is);
                out = new FileOutputStream(tempFile);

                // Copies the decompressed bytes in 8 KB chunks until read returns -1 at end of
                // stream.
                byte[] buf = new byte[8192];
                int len;
                while ((len = gzipInputStream.read(buf)) != -1) {
                	out.write(buf, 0, len);
                }
                out.flush();

			} finally {

				if (is != null)
					is.close();
				if (out != null)
					out.close();
                if (gzipInputStream != null) {
                	gzipInputStream.close();
                }
			}
			// No -C here. Extraction lands in the directory the command runs in, which is why
			// partInstallDir is passed to CommandInvoker.
			command = Arrays.asList("tar", "-xvf", tempFile.getAbsolutePath());
		} else {
			command = Arrays.asList("tar", "-zxvf", part.getAbsolutePath(),
					"-C", partInstallDir.getAbsolutePath());
		}

		CommandInvoker invoker = new CommandInvoker(command, partInstallDir);
		logCommand(command, logStream);

		try {

			int rc = invoker.execute(logStream);
			// A non-zero tar exit code is logged and fails the part.
			if (rc != 0) {
				// Failed to unpack part {0} with command {1}. Return code {2}
				logger.logp(Level.WARNING, CLASS_NAME, "unpack",
						"FAILED_UNPACK_PART_COMMAND_RC", new Object[] { part,
								command, rc });
				throw new IOException("Failed to unpack part " + part + " with command " + command + ". Return code " + rc);
			}

        }
        finally {
        	// Closes the caller's stream. downloadAndExpand still reads baos afterwards, which
        	// works because closing a ByteArrayOutputStream has no effect.
        	logStream.close();
        	// temp.tar is removed whether tar succeeded or not. A failed delete is ignored.
        	if ( tempFile != null )
        		tempFile.delete();
		}
	}


	/**
	 * Logs the command to the output stream
	 *
	 * @param command The command to run
	 * @param logStream The stream to log the command
	 * @throws IOException
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void logCommand(List<String> command, OutputStream logStream) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < command.size(); i++){
			if (i > 0){
				sb.append(" ");
			}
			sb.append(command.get(i));
		}
		sb.append("\n");
		// getBytes uses the platform default charset.
		logStream.write(sb.toString().getBytes());
	}

	/**
	 * Invokes the script from the part to install or uninstall
	 *
	 * @param part The part containing the script
	 * @param scriptName The name of the script to run
	 * @param partInstallDir The installation directory where the script is run
	 * @throws IOException Throws an IOException if the script could not be run or its results saved
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void runInstaller(JSONObject part,String scriptName, File partInstallDir) throws IOException {

		File script = new File(partInstallDir,scriptName);

        JSONObject pars = new JSONObject();
        //Add part info
        String parturl = (String) part.get("part");
        pars.put("parturl",parturl);
        //Add base URL for getting files
        URI deploymentURL;
        try {
	        deploymentURL = new URI(AgentImpl.instance().getDeploymentURL());
        }
        catch (URISyntaxException e) {
            FFDCFilter.processException(e, "com.ibm.maestro.agent.cmd.Install", "253", this, new Object[] { part, scriptName, partInstallDir});
            throw new IOException(e);
        }
        URI filesURL = deploymentURL.resolve("../../admin/files/");
        pars.put("filesurl",filesURL.toString());
        //Add node information
        JSONObject node = AgentImpl.instance().getNodeInfo();
        pars.put("node",node);
        //Add the part "parms"
        JSONObject partParms = (JSONObject) part.get("parms");
        // The script always receives a "parms" object, empty when the part has none.
        if (partParms == null) {
            pars.put("parms", new JSONObject());
        }
        else {
        	pars.put("parms",partParms);
        }
        //Add the returned "node"
        JSONArray returns = new JSONArray();
        // "returns" names the keys the script is asked to hand back. Only "node" is requested.
        returns.add("node");
        pars.put("returns",returns);

        //Run the installer script
        PythonScript.invoke(script, pars, logDir, "installer");

        //Get the updated node information
        JSONObject returnedNode = (JSONObject) pars.get("node");
        //Only the "parts" information is taken from the returned node.
        JSONObject returnedParts = (JSONObject) returnedNode.get("parts");
        // Only "parts" is merged into the node info. Other changes the script made to the node are
        // dropped. returnedParts must be non-null, or the serialize call below fails.
        node.put("parts", returnedParts);
        //Save the updated part information
        File f = new File(AgentImpl.instance().getStateDir(), AgentImpl.PARTS_JSON);
        // PARTS_JSON is rewritten after every part, so it reflects the state after the latest one.
        FileOutputStream fos = new FileOutputStream(f);
        try {
            returnedParts.serialize(fos);
        }
        finally {
            fos.close();
        }
    }
}
