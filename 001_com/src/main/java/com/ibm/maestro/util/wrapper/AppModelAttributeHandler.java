/*
 * Uploads the local files behind a model's file attributes into the application's temporary area,
 * leaving http and https values as they are. For each attribute, handle takes the last path
 * segment, which is the encoded file name, and getServiceSideFileInputStream finds the
 * namePathPair key whose encoded form matches it and opens the local file at that key's path. The
 * file is uploaded under the unencoded key name. setNamePathPair and setAppId must be called
 * before handle. After the first file-not-found, I/O or URI error is recorded, every later call
 * returns at once.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.appmodel.model.FileAttributeHandler;
import com.ibm.maestro.util.InletEncoder;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.i18n.UtilMessages;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Attributes holding an http(s) url are left as they are. For other file
 * attributes, the file is first read (as input stream), then written into the
 * temporary area of the application.
 *
 * @see com.ibm.maestro.appmodel.model.FileAttributeHandler
 *
 */
public class AppModelAttributeHandler implements FileAttributeHandler {

	final static String FILE_PREFIX = "file:/";

	final static String HTTP_PREFIX = "http://";

	final static String HTTPS_PREFIX = "https://";

	final static String SLASH = "/";

	/**
	 * Because handle returns early once this list has any entry, it holds at most one error, the
	 * first one.
	 */
	List<String> exceptionList = new ArrayList<String>();

	/**
	 * Maps an unencoded file name to the local filesystem path the file is read from.
	 */
	Map<String, String> namePathPair = null;

	String appId = null;

	public Map<String, String> getNamePathPair() {
		return this.namePathPair;
	}

	public void setNamePathPair(Map<String, String> namepathPair) {
		this.namePathPair = namepathPair;
	}

	private static final String CLASS_NAME = AppModelAttributeHandler.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	private static final MessageFormatter msgFormatter = UtilMessages.utilMessageFormatter;

	@Override
	public void handle(String nodeId, String attributeName, Map<String, Object> attributes) {

		if (exceptionList.size() != 0) {// meaning exception thrown in previous
										// handler,return.
			return;
		}

		String file = (String) attributes.get(attributeName);
		// An empty value is skipped, so the attribute keeps it and nothing is uploaded.
		if (!file.isEmpty()) {
			if (!(file.startsWith(HTTP_PREFIX) || file.startsWith(HTTPS_PREFIX))) {
				InputStream inputStream = null;
				try {
					// The text after the last slash, so "a/b/c.zip" gives "c.zip"; a value with no
					// slash is used whole.
					String inletEncodedFileName = file.substring(file.lastIndexOf(SLASH) + 1);
					inputStream = getServiceSideFileInputStream(inletEncodedFileName);
					// Null when no key matches or no map was set, and in that case the attribute
					// is skipped quietly.
					if (null == inputStream)
						return;
					String filename = inletEncodedFileName;
					// Finds the unencoded name for the upload, ignoring case; if no key matches,
					// the encoded name is used as is.
					for (Map.Entry<String, String> pair : this.namePathPair.entrySet()) {
						if (InletEncoder.encodePath(pair.getKey()).equalsIgnoreCase(inletEncodedFileName)) {
							filename = pair.getKey();
							break;
						}
					}

					boolean result = ArtifactManager.uploadArtifactToTemp(this.appId, filename, inputStream);
					if (!result) {
						// This RuntimeException is not caught by the catches below, so it reaches
						// the caller and exceptionList stays empty.
						throw new RuntimeException(msgFormatter.getLogMessage("APPMODELATTRIBUTEHANDLER_HANDLE_FAILED", new Object[] { file }));
					}

					LogHelper.log(logger, Level.FINE, CLASS_NAME, "uploadAllArtifacts", filename);
				} catch (FileNotFoundException fileNotFound) {
					exceptionList.add("FileNotFound : " + file);
					return;
				} catch (IOException e) {
					exceptionList.add("IOException : " + file);
					return;
				} catch (URISyntaxException e) {
					exceptionList.add("URISyntaxException : " + file);
					return;
				} finally {
					// The stream is closed on every path, and a failure to close is only logged.
					try {
						if (inputStream != null)
							inputStream.close();
					} catch (IOException ignore) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME, "uploadAllArtifacts", "InputStream close failed");
					}
				}
			}
		}
	}

	private InputStream getServiceSideFileInputStream(String encodedFileName) throws FileNotFoundException,
			URISyntaxException {
		InputStream inputStream = null;
		if (null != namePathPair) {
			for (String fileNameKey : namePathPair.keySet()) {
				String inletEncodedKey = InletEncoder.encodePath(fileNameKey);
				// Equal length together with endsWith means exact, case-sensitive equality of the
				// encoded names.
				if ((encodedFileName.length() == inletEncodedKey.length()) && inletEncodedKey.endsWith(encodedFileName)) {
					inputStream = new FileInputStream(namePathPair.get(fileNameKey));
					break;
				}
			}
		} else {
			return inputStream;
		}
		return inputStream;
	}

	public void setAppId(String appModelId) {
		this.appId = appModelId;

	}
}
